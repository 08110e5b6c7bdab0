/*
 * Holds the data for one card slot, either parsed from a fixed-column line of terminal text or
 * built empty from a slot index; the numeric fields are stored as ints and returned as zero-padded
 * strings.
 */
package pelveDor;

import java.text.DecimalFormat;

/**
 * Encapsulates the data relating to a single PelveDor Slot.
 * 
 */
public class PelveDorCardSlot {
	
	private String slotId;
	private String slotName;
	private int cardId;
	private int numberOfWaveForms;
	private int memoryUsed;
	
	/**
	 * Fields are cut at fixed character positions, so the line must be at least 73 characters
	 * long, and the numeric columns must hold digits only, since Integer.valueOf does not trim
	 * spaces.
	 */
	public PelveDorCardSlot(String terminalData) {
		this.slotId = terminalData.substring(9,10);
		this.slotName = terminalData.substring(14,24);
		this.cardId = Integer.valueOf(terminalData.substring(33,38));
		this.numberOfWaveForms = Integer.valueOf(terminalData.substring(54,56));
		this.memoryUsed = Integer.valueOf(terminalData.substring(69,73));
	}
	
	/**
	 * The id is the index as decimal text, so index 8 yields "8".
	 */
	public PelveDorCardSlot(int slotId) {
		this.slotId = Integer.toString(slotId);
		this.slotName = "";
		this.cardId = 0;
		this.numberOfWaveForms = 0;
		this.memoryUsed = 0;
	}
	
	public String toString() {
		return "    Slot " + slotId + ":  " + "<" + slotName + ">    " + "ID: " + getCardId() + "     "
								+ "Waveforms: " + getNumberOfWaveForms() + "     " + "Memory: " + getMemoryUsed() + "K";
	}
	
	private String customFormat(String pattern, int value) {
		return new DecimalFormat(pattern).format(value);
	}
	
	/**
	 * Getters
	 */
	public String getSlotId() {
		return slotId;
	}

	public String getSlotName() {
		return slotName;
	}

	/**
	 * Pads to five digits, e.g. cardId 42 gives "00042".
	 */
	public String getCardId() {
		return customFormat("00000", cardId);
	}

	public String getNumberOfWaveForms() {
		return customFormat("00", numberOfWaveForms);
	}

	public String getMemoryUsed() {
		return customFormat("0000", memoryUsed);
	}

}
