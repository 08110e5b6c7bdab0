package pelveDor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Reading one slot's line of the card table.
 */
public class PelveDorCardSlotTest {

	private static final String LINE = "    Slot B:  <ABCDEFGHIJ>    ID: 00042     Waveforms: 07     Memory: 0512K";

	/**
	 * The numbers are read as values and printed back zero-padded.
	 */
	@Test
	public void readsFieldsFromTheirColumns() {
		PelveDorCardSlot slot = new PelveDorCardSlot(LINE);
		assertEquals("B", slot.getSlotId());
		assertEquals("ABCDEFGHIJ", slot.getSlotName());
		assertEquals(LINE, slot.toString());
	}

	@Test(expected = StringIndexOutOfBoundsException.class)
	public void shortLineThrows() {
		new PelveDorCardSlot(LINE.substring(0, 72));
	}

	@Test(expected = NumberFormatException.class)
	public void nonDigitsThrow() {
		new PelveDorCardSlot(LINE.replace("0512", "05X2"));
	}

}
