/*
 * Runs every PelveDor call against a programmer process that socat attaches to a pseudo-terminal
 * link, so the serial traffic is real. One PelveDor stays connected for the whole class and its
 * slots keep their contents between tests. Tests that disconnect reconnect before they end, and
 * tests that program data mostly use slots of their own.
 */
package pelveDor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * One test a job of PelveDor, run against the stand-in programmer (stubs/PelveDorProgrammer.java)
 * under socat, on the first port link that the pom names in gnu.io.rxtx.SerialPorts.
 */
public class PelveDorTest {

	/**
	 * The property holds colon-separated links; the first serves the programmer and the second the
	 * device that never answers, and a missing property fails class loading.
	 */
	private static final String PORT = System.getProperty("gnu.io.rxtx.SerialPorts").split(":")[0];
	private static final String SILENT_PORT = System.getProperty("gnu.io.rxtx.SerialPorts").split(":")[1];

	private static Process programmer;
	private static PelveDor pelveDor = new PelveDor();

	//-- a reply that never comes fails the test instead of blocking the run
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	@BeforeClass
	public static void startProgrammer() throws Exception {

		// raw,echo=0 keeps socat from altering or echoing bytes, and inheritIO lets the
		// programmer's error output show in the test log.
		programmer = new ProcessBuilder("socat", "pty,link=" + PORT + ",raw,echo=0",
				"EXEC:" + System.getProperty("java.home") + "/bin/java stubs/PelveDorProgrammer.java").inheritIO().start();
		waitForLink(PORT);
		// Data rate index 1 is 115200, as portsAndDataRates asserts.
		pelveDor.connect(PORT, PelveDor.getDataRate(1));

	}

	//-- the serial library tries the named ports when it lists them, so the link must exist first
	private static void waitForLink(String port) throws InterruptedException {
		// It waits at most 100 times 100 ms, about ten seconds, and then returns quietly, leaving
		// connect to fail.
		for (int i = 0; i < 100 && !new File(port).exists(); i++) {
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stopProgrammer() {
		pelveDor.disconnect();
		// Ending socat also ends the programmer it started, and the slots it held are lost.
		programmer.destroy();
	}

	/**
	 * Random data of the given size, with a card name, ID and waveform count in its first bytes.
	 */
	private static byte[] cardData(int size) {
		byte[] data = new byte[size];
		// Seeding with the size gives the same bytes on every run for a given size.
		new Random(size).nextBytes(data);
		System.arraycopy("WAVE-TEST1".getBytes(), 0, data, 0, 10);
		// 0x12 and 0x34 form card ID 0x1234, which is 4660 and is printed as "04660".
		data[10] = 0x12;
		data[11] = 0x34;
		// 142 is shown as 42 because the card table prints the waveform count modulo 100.
		data[12] = (byte) 142;
		return data;
	}

	private static String sum(byte[] data, int blankBytes) {
		// Bytes past the data are read back as 0xFF, so each blank byte adds 255.
		long sum = 255L * blankBytes;
		for (byte b : data) {
			sum += b & 0xFF;
		}
		return String.format("0x%08X", sum);
	}

	/**
	 * The serial library lists no port that is open, so this one is closed for the look-up.
	 */
	@Test
	public void portsAndDataRates() throws Exception {
		pelveDor.disconnect();
		List<String> names = Arrays.asList(PelveDor.getPortNames());
		assertTrue(names.contains(PORT));
		assertEquals(names.indexOf(PORT), PelveDor.getPortIndex(PORT));
		assertEquals(115200, PelveDor.getDataRate(1));
		pelveDor.connect(PORT, PelveDor.getDataRate(1));
	}

	@Test
	public void slotNamesAndIds() {
		// Indexes 0 to 7 are named "1" to "8" and 8 to 11 are named "A" to "D", so index 12 and
		// name "E" are out of range.
		assertEquals("1", pelveDor.getSlotName(0));
		assertEquals("A", pelveDor.getSlotName(8));
		assertEquals(11, pelveDor.getSlotId("D"));
		try {
			pelveDor.getSlotName(12);
			fail();
		} catch (IndexOutOfBoundsException e) {
		}
		try {
			pelveDor.getSlotId("E");
			fail();
		} catch (IndexOutOfBoundsException e) {
		}
	}

	@Test
	public void connectAndDisconnect() throws Exception {
		assertTrue(pelveDor.isConnected());
		pelveDor.disconnect();
		assertFalse(pelveDor.isConnected());
		pelveDor.connect(PORT, PelveDor.getDataRate(1));
		assertTrue(pelveDor.isConnected() && pelveDor.isReady());
		try {
			new PelveDor().connect("/dev/ttyNOPE", 115200);
			fail();
		} catch (Exception e) {
			assertEquals("Port Not Found", e.getMessage());
		}
	}

	/**
	 * A device that reads and never answers fails the call once it has been silent for a minute.
	 */
	@Test
	public void pingAndIsReady() throws Exception {
		assertEquals("\r\n>", pelveDor.ping());
		assertTrue(pelveDor.isReady());
		Process silent = new ProcessBuilder("socat", "-u", "pty,link=" + SILENT_PORT + ",raw,echo=0", "OPEN:/dev/null").start();
		PelveDor silentPelveDor = new PelveDor();
		try {
			waitForLink(SILENT_PORT);
			silentPelveDor.connect(SILENT_PORT, PelveDor.getDataRate(1));
			silentPelveDor.ping();
			fail();
		} catch (IOException e) {
		} finally {
			silentPelveDor.disconnect();
			silent.destroy();
		}
	}

	@Test
	public void quietAndVerboseMode() throws Exception {
		assertTrue(pelveDor.setQuietMode());
		assertTrue(pelveDor.setVerboseMode());
	}

	@Test
	public void bladeDetection() throws Exception {
		assertTrue(pelveDor.isPelveDorInstalled());
	}

	@Test
	public void cardTable() throws Exception {
		PelveDorCardSlot[] slots = pelveDor.cardAll();
		assertEquals(12, slots.length);
		for (int i = 0; i < slots.length; i++) {
			assertEquals(pelveDor.getSlotName(i), slots[i].getSlotId());
		}
		slots = pelveDor.initialiseSlots();
		assertEquals(12, slots.length);
		// initialiseSlots numbers the slots, giving "11" for index 11, where the card table gives
		// "D".
		assertEquals("11", slots[11].getSlotId());
	}

	@Test
	public void cardShowsWhatTheSlotHolds() throws Exception {
		byte[] data = cardData(PelveDor.CARD_SLOT_SIZE_512KB);
		Arrays.fill(data, 13, data.length, (byte) 0xFF);
		// The last byte that isn't 0xFF is at index 300000. Memory used is (300001 + 1023) / 1024,
		// which is 293K, shown as "0293".
		data[300000] = 0;
		pelveDor.program(1, data, null);
		PelveDorCardSlot slot = pelveDor.card(1);
		assertEquals("2", slot.getSlotId());
		assertEquals("WAVE-TEST1", slot.getSlotName());
		assertEquals("04660", slot.getCardId());
		assertEquals("42", slot.getNumberOfWaveForms());
		assertEquals("0293", slot.getMemoryUsed());
	}

	/**
	 * 524288 bytes go to the small-slot form, which leaves the rest of the slot blank.
	 */
	@Test
	public void checksumOfSlotAndSmallSlot() throws Exception {
		byte[] data = cardData(PelveDor.CARD_SLOT_SIZE_512KB);
		pelveDor.program(3, data, null);
		// The small-slot form sums only the 524288 programmed bytes. The full form sums the whole
		// 1 MB slot, so it adds 524288 blank bytes.
		assertEquals(sum(data, 0), pelveDor.checksum(3, true));
		assertEquals(sum(data, PelveDor.CARD_SLOT_SIZE_512KB), pelveDor.checksum(3));
	}

	@Test
	public void blankCheck() throws Exception {
		// Slots 4 and 9 start blank, and only this test programs them.
		assertTrue(pelveDor.blankCheck(4));
		assertTrue(pelveDor.blankCheck(9));
		pelveDor.program(4, cardData(PelveDor.CARD_SLOT_SIZE_512KB), null);
		assertFalse(pelveDor.blankCheck(4));
	}

	@Test
	public void downloadDelay() throws Exception {
		assertTrue(pelveDor.downloadDelay(25).contains("25"));
	}

	@Test
	public void programAndDump() throws Exception {
		for (int slotId : new int[] { 5, 10 }) {
			// Index 5 is a 1 MB slot and index 10 a 2 MB slot, so each is filled to its full size.
			byte[] data = cardData(slotId < 8 ? PelveDor.CARD_SLOT_SIZE_1MB : PelveDor.CARD_SLOT_SIZE_2MB);
			Vector<Integer> uploaded = new Vector<Integer>();
			Vector<Integer> dumped = new Vector<Integer>();
			pelveDor.program(slotId, data, uploaded::add);
			assertArrayEquals(data, pelveDor.dump(slotId, dumped::add));
			assertFalse(uploaded.isEmpty() || dumped.isEmpty());
		}
		//-- a callback that answers false cancels the dump
		assertNull(pelveDor.dump(5, bytesTransferred -> false));
		// After the cancelled dump, the programmer still answers.
		assertTrue(pelveDor.isReady());
	}

	@Test
	public void eraseSlotAndAll() throws Exception {
		pelveDor.program(6, cardData(PelveDor.CARD_SLOT_SIZE_512KB), null);
		pelveDor.program(7, cardData(PelveDor.CARD_SLOT_SIZE_512KB), null);
		pelveDor.erase(6);
		// Erasing slot 6 leaves slot 7 as it was, and only eraseAll blanks it.
		assertTrue(pelveDor.blankCheck(6));
		assertFalse(pelveDor.blankCheck(7));
		pelveDor.eraseAll();
		assertTrue(pelveDor.blankCheck(7));
	}

}
