package pelveDor;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Drives the programmer over a serial port: each command ends in "\r", replies arrive as chunks on
 * the serial event thread, and a QueueReader collects them until the ">" prompt or, for a dump,
 * until the expected byte count is reached; a device silent for REPLY_TIME_OUT ms fails the command.
 */
public class PelveDor implements SerialPortEventListener {

	/**
	 * CARD SLOT SIZE
	 */
	public static final int CARD_SLOT_SIZE_512KB = 524288;
	public static final int CARD_SLOT_SIZE_1MB = 1048576;
	public static final int CARD_SLOT_SIZE_2MB = 2097152;

	/**
	 * Private Global Vars
	 */
	private boolean isDump;
	private int dumpLength;
	private int baudRate;

	private String portName;
	private String appName;
	private SerialPort serialPort = null;

	private boolean connected;
	private volatile boolean running;
	private BlockingQueue<byte[]> inputQueue;

	/**
	 * logging Callback
	 */
	private PelveDorLoggingCallBack loggingCallBack;

	/**
	 * private const
	 */
	private static final int TIME_OUT = 2000;
	private static final int REPLY_TIME_OUT = 60000;

	/**
	 * constructors
	 */
	public PelveDor() {
		appName = this.getClass().getName();
		inputQueue = new ArrayBlockingQueue<byte[]>(1000);
	}

	public PelveDor(PelveDorLoggingCallBack loggingCallBack) {
		this();
		this.loggingCallBack = loggingCallBack;
	}

	private void logTraceMessage(String logMessage) {
		if (loggingCallBack != null) {
			loggingCallBack.logTraceMessage(logMessage);
		}
	}

	private void logErrorMessage(String logMessage) {
		if (loggingCallBack != null) {
			loggingCallBack.logErrorMessage(logMessage);
		}
	}

	/**
	 * Open port
	 * 
	 * @param portName
	 * @param baudRate
	 * @throws Exception
	 */
	public void connect(String portName, int baudRate) throws Exception {

		this.portName = portName;
		this.baudRate = baudRate;

		CommPortIdentifier portId = null;
		Enumeration<?> portEnum = CommPortIdentifier.getPortIdentifiers();

		logTraceMessage("     -- Opening " + portName + " at " + baudRate);

		// Enumerate system ports and open the one matching the requested name
		logTraceMessage("     -- Enumerating COM Ports...");
		while (portId == null && portEnum.hasMoreElements()) {
			// Iterate through your host computer's serial port IDs
			CommPortIdentifier currPortId = (CommPortIdentifier) portEnum.nextElement();
			logTraceMessage("        -- The current Port is " + currPortId.getName());

			// An exact name or any port whose name starts with the given text matches; the loop
			// stops at the first match because portId is then set.
			if (currPortId.getName().equals(portName) || currPortId.getName().startsWith(portName)) {
				// Open serial port
				serialPort = (SerialPort) currPortId.open(appName, TIME_OUT);
				portId = currPortId;
				logTraceMessage("        -- Connected on Port " + currPortId.getName());
				connected = true;

				//-- short pause after opening the port
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}

			}
		}

		if (!connected) {
			logErrorMessage("        ** Port Not Found");
			throw new Exception("Port Not Found");
		}

		logTraceMessage("        -- Setting Serial Port Parameters:  BAUD " + baudRate + ", 8 Data Bits, 1 Stop Bit, Odd Parity");

		// set port parameters
		serialPort.setSerialPortParams(baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_ODD);
		logTraceMessage("        -- Adding event listener");
		// add event listeners
		serialPort.addEventListener(this);
		// From here on, serialEvent runs on the serial library's thread whenever bytes arrive.
		serialPort.notifyOnDataAvailable(true);

	}

	public boolean isConnected() {
		return connected;
	}

	public void disconnect() {

		if (connected) {
			if (serialPort != null) {
				serialPort.removeEventListener();
				serialPort.close();
			}
			connected = false;
		}

		//-- short pause after closing the port
		try {
			// This pause runs even when no port was open.
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}

	}

	/**
	 * 
	 * @param command
	 * @throws IOException
	 */
	private void sendCommand(String command) throws IOException {

		OutputStream output = serialPort.getOutputStream();
		byte[] buffer = command.getBytes();

		for (int i = 0; i < buffer.length; i++) {
			output.write(buffer[i]);

			//-- send the command one byte at a time with a short pause after each byte
			try {
				// At 50 ms per byte, a 10-character command takes about half a second to send.
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}

		}

	}

	/**
	 * 
	 * @param data
	 * @param callBack
	 * @throws IOException
	 */
	private void sendData(byte[] data, PelveDorUploadCallBack callBack) throws IOException {

		OutputStream output = serialPort.getOutputStream();

		for (int i = 0; i < data.length; i++) {
			output.write(data[i]);
			//-- report progress every 10000 bytes
			if (i % 10000 == 0) {
				if (callBack != null) {
					callBack.dataBytesTransferred(i);					
				}
			}
		}

	}

	/**
	 * 
	 * <p>
	 * Queue data received on the serial bus.
	 * </p>
	 */
	public void serialEvent(SerialPortEvent event) {

		switch (event.getEventType()) {

		case SerialPortEvent.DATA_AVAILABLE:
			try {
				// Each event queues only what is available at that moment, so one reply may arrive
				// as many chunks. If the 1000-entry queue is full, add throws, the error is
				// printed and the chunk is lost.
				int available = serialPort.getInputStream().available();
				byte[] buffer = new byte[available];

				serialPort.getInputStream().read(buffer);
				inputQueue.add(buffer);
			} catch (Exception e) {
				System.err.println(e.toString());
			}

			break;

		}

	}

	private ByteArrayOutputStream sendCommandAndGetData(String command) throws IOException {

		return sendCommandAndGetData(command, null);

	}

	private ByteArrayOutputStream sendCommandAndGetData(String command, PelveDorUploadCallBack callback) throws IOException {

		// Stale chunks are dropped so this reply is not mixed with earlier output.
		inputQueue.clear();

		// Only the QueueReader sets running to false. The check runs once a second, so every call
		// takes at least about one second and blocks until an end condition or the time-out is met.
		running = true;
		QueueReader consumer = new QueueReader();

		if (callback != null) {
			consumer.setCallback(callback);
		}

		Thread consumerThread = new Thread(consumer);
		consumerThread.start();
		sendCommand(command);

		while (running) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}

		consumerThread.interrupt();
		inputQueue.clear();

		if (consumer.timedOut) {
			throw new IOException("No reply from the PelveDor Programmer within " + REPLY_TIME_OUT + " ms");
		}

		return consumer.getOutStream();

	}

	/**
	 * Handling the blocking queue management
	 * 
	 */
	class QueueReader implements Runnable {

		private ByteArrayOutputStream os;
		private boolean receiving;
		private PelveDorUploadCallBack callback = null;
		private long lastDataTime = System.currentTimeMillis();
		private boolean timedOut = false;

		public void run() {

			// The 4 MB starting capacity exceeds the largest dump of 2097164 bytes.
			os = new ByteArrayOutputStream(4194304); // 4MB - big enough to hold a full dump
			receiving = false;

			while (running) {

				try {

					// The 100 ms poll timeout lets the loop see running change.
					byte[] data = inputQueue.poll(100, TimeUnit.MILLISECONDS);

					if (data != null) {
						lastDataTime = System.currentTimeMillis();
						receiving = true;
						try {
							os.write(data);
						} catch (IOException e) {
							e.printStackTrace();
						}

						//-- the callback returns false to cancel the transfer
						if (callback != null && !callback.dataBytesTransferred(os.size())) {
							running = false;
						}

						// End checks run only after a 100 ms poll with no data, so a reply counts
						// as finished only after that quiet gap.
						continue;
					}

					if (os.toString().endsWith(">")) {
						if (receiving == true) {
							receiving = false;
							running = false;
							callback = null;
						} else {
							continue;
						}
					}

					//-- a dump is finished once the expected number of bytes has been received
					if (isDump) {
						if (os.size() == dumpLength) {
							if (receiving == true) {
								receiving = false;
								running = false;
								callback = null;
							} else {
								continue;
							}
						}
					}

					//-- give up once the device has sent nothing for REPLY_TIME_OUT ms
					if (System.currentTimeMillis() - lastDataTime > REPLY_TIME_OUT) {
						timedOut = true;
						running = false;
					}

				} catch (InterruptedException e) {
					// The interrupt from sendCommandAndGetData lands here; the loop then exits
					// because running is already false.
					System.out.println("** Consumer Shutting Down");
				}

			}

		}

		public void setCallback(PelveDorUploadCallBack callBack) {
			this.callback = callBack;
		}

		public ByteArrayOutputStream getOutStream() {
			return os;
		}

	}

	/**
	 * 
	 * Supported PelveDor Commands
	 * 
	 */

	public PelveDorCardSlot[] cardAll() throws IOException {

		// Twelve slots: indexes 0 to 7 are slots 1 to 8, indexes 8 to 11 are slots A to D.
		PelveDorCardSlot[] cardSlots = new PelveDorCardSlot[12];

		ByteArrayOutputStream os = sendCommandAndGetData("CARD ALL\r");
		Scanner scanner = new Scanner(os.toString());

		// The reply has a fixed layout: four header lines, eight slot lines, one separator line,
		// then four slot lines. A shorter reply makes nextLine throw NoSuchElementException.
		scanner.nextLine();
		scanner.nextLine();
		scanner.nextLine();
		scanner.nextLine();

		// Slots 1 to 8
		String line;
		for (int i = 0; i < 8; i++) {
			line = scanner.nextLine();
			cardSlots[i] = new PelveDorCardSlot(line);
		}
		scanner.nextLine();

		// Slots A to D
		for (int i = 8; i < 12; i++) {
			line = scanner.nextLine();
			cardSlots[i] = new PelveDorCardSlot(line);
		}

		scanner.close();

		return cardSlots;
	}

	public PelveDorCardSlot[] initialiseSlots() throws IOException {

		PelveDorCardSlot[] cardSlots = new PelveDorCardSlot[12];

		// no serial port communication here - just a predefined array of empty PelveDorCardSlot objects
		for (int i = 0; i < cardSlots.length; i++) {
			cardSlots[i] = new PelveDorCardSlot(i);
		}

		return cardSlots;
	}

	public PelveDorCardSlot card(int slotId) throws IOException {

		ByteArrayOutputStream os = sendCommandAndGetData("CARD " + getSlotName(slotId) + "\r");
		Scanner scanner = new Scanner(os.toString());

		scanner.nextLine();
		scanner.nextLine();
		String line = scanner.nextLine();
		scanner.close();

		return new PelveDorCardSlot(line);
	}

	public String checksum(int slotId) throws IOException {

		return this.checksum(slotId, false);

	}

	public String checksum(int slotId, boolean smallSlot) throws IOException {

		//-- ping first to clear the queue
		this.ping();
		String slotName = getSlotName(slotId);

		if (smallSlot) {
			// The "S" suffix selects the small-slot variant, as program does for 512 KB data.
			slotName = slotName + "S";
		}

		ByteArrayOutputStream os = sendCommandAndGetData("CHECKSUM " + slotName + "\r");

		Scanner scanner = new Scanner(os.toString());

		scanner.nextLine();
		String line = scanner.nextLine();
		scanner.close();

		return line;

	}

	public String downloadDelay(int delay) throws IOException {

		ping();
		ByteArrayOutputStream os = sendCommandAndGetData("DELAY " + delay + "\r");

		Scanner scanner = new Scanner(os.toString());

		scanner.nextLine();
		String line = scanner.nextLine();

		scanner.close();

		return line;

	}

	public boolean blankCheck(int slotId) throws IOException {

		logTraceMessage("  -- Blank Check of Slot " + getSlotName(slotId));
		String checksum = this.checksum(slotId);

		// Slots 1 to 8 and slots A to D are each compared against their own blank checksum value.
		if (slotId < 8) {

			if (checksum.equals("0x0FF00000")) {
				logTraceMessage("     -- Slot " + getSlotName(slotId) + " is blank");
				return true;
			}

		} else {

			if (checksum.equals("0x1FE00000")) {
				logTraceMessage("     -- Slot " + getSlotName(slotId) + " is blank");
				return true;
			}

		}

		logTraceMessage("     -- Slot " + getSlotName(slotId) + " is not blank");
		return false;

	}

	public byte[] dump(int slotId, PelveDorUploadCallBack callBack) throws IOException {

		// QueueReader reads isDump and dumpLength, so both must be set before the command is sent.
		isDump = true;

		//-- set the expected dump length in bytes, including the leading and trailing framing bytes
		if (slotId < 8) {
			dumpLength = 1048588;
		} else {
			dumpLength = 2097164;
		}

		//-- ping to clear anything left in the communications buffer
		ping();

		inputQueue.clear();

		ByteArrayOutputStream os = sendCommandAndGetData("DUMP " + getSlotName(slotId) + "\r", callBack);

		//-- clear anything left on the queue after the dump
		inputQueue.clear();
		ping();
		isDump = false;

		// The dump is framed by 8 leading and 4 trailing bytes: 1048588 - 12 = 1048576
		// (CARD_SLOT_SIZE_1MB) and 2097164 - 12 = 2097152 (CARD_SLOT_SIZE_2MB). Any other length
		// returns null.
		if (os.size() == 1048588) {
			return Arrays.copyOfRange(os.toByteArray(), 8, 1048584);
		} else if (os.size() == 2097164) {
			return Arrays.copyOfRange(os.toByteArray(), 8, 2097160);
		} else {
			logErrorMessage("     ** User Cancel or invalid dump length " + os.size());
			return null;
		}

	}

	public void program(int slotId, byte[] data, PelveDorUploadCallBack callBack) throws IOException {

		String slotName = getSlotName(slotId);

		// Only data of exactly 524288 bytes uses the "S" name; every other length is sent with the
		// plain slot name.
		if (data.length == CARD_SLOT_SIZE_512KB) {
			slotName = slotName + "S";
		}

		// No reader runs during programming, so the reply bytes stay queued until the ping below
		// clears the queue.
		sendCommand("PROGRAM " + slotName + "\r");

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}

		sendData(data, callBack);

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}

		this.ping();

	}

	public void eraseAll() throws IOException {

		sendCommandAndGetData("ERASE ALL\r");

	}

	public void erase(int slotId) throws IOException {

		sendCommandAndGetData("ERASE " + getSlotName(slotId) + "\r");

	}

	public interface PelveDorUploadCallBack {
		public boolean dataBytesTransferred(int bytesTransferred);
	}

	public interface PelveDorLoggingCallBack {
		public void logTraceMessage(String logMessage);

		public void logErrorMessage(String logMessage);
	}

	public String ping() throws IOException {

		ByteArrayOutputStream os = sendCommandAndGetData("\r");
		return os.toString();

	}

	public boolean isReady() throws IOException {

		ByteArrayOutputStream os = sendCommandAndGetData("\r");
		byte[] data = os.toByteArray();

		if (data.length == 3) {
			// The only reply accepted is exactly CR, LF, ">".
			if (data[0] == 0x0D && data[1] == 0x0A && data[2] == 0x3E) {
				return true;
			}
		}

		return false;

	}

	public boolean setQuietMode() throws Exception {

		ByteArrayOutputStream os = sendCommandAndGetData("QUIET\r");
		byte[] data = os.toByteArray();

		//-- expect 8 bytes ending in "\r\n>"
		if (data.length == 8) {
			if (data[5] == 0x0D && data[6] == 0x0A && data[7] == 0x3E) {
				return true;
			}
		}

		return false;

	}

	public boolean setVerboseMode() throws IOException {

		ByteArrayOutputStream os = sendCommandAndGetData("VERBOSE\r");
		String result = os.toString();

		if (result.contains("** VERBOSE MODE ON - FULL RESPONSES RESTORED **")) {
			return true;
		}

		return false;

	}

	public boolean isPelveDorInstalled() throws IOException {

		logTraceMessage("     -- Checking to see if a PelveDor is installed on the PelveDor Programmer... ");
		ByteArrayOutputStream os = sendCommandAndGetData("BLADE\r");
		byte[] data = os.toByteArray();

		//-- an 11 byte response with '1' at index 7 means a blade is installed
		if (data.length == 11) {
			if (data[7] == 0x31) {
				logTraceMessage("        -- A PelveDor is installed on the PelveDor Programmer");
				return true;
			}
		}

		logTraceMessage("        -- A PelveDor is not installed on the PelveDor Programmer");
		return false;

	}

	/**
	 * 
	 * Utility Methods
	 * 
	 */
	public static String[] getPortNames() {

		Enumeration<?> portEnum = CommPortIdentifier.getPortIdentifiers();
		Vector<String> portNames = new Vector<String>();

		//-- Enumerate system ports
		while (portEnum.hasMoreElements()) {
			// Iterate through your host computer's serial port IDs
			CommPortIdentifier currPortId = (CommPortIdentifier) portEnum.nextElement();
			portNames.add(currPortId.getName());
		}

		return portNames.toArray(new String[portNames.size()]);
	}

	public static int getPortIndex(String portName) {

		// Returns 0 when the name is not found. If a name appears twice, the last index wins.
		int portIndex = 0; // default to the 1st element

		String[] portNames = getPortNames();

		for (int i = 0; i < portNames.length; i++) {
			if (portName.equals(portNames[i])) {
				portIndex = i;
			}
		}

		return portIndex;

	}

	private static int[] dataRates = { 38400, 115200, 280400, 333333, 400000, 460800, 500000 };

	public static int getDataRate(int index) {
		// The index is not checked, so a value outside 0 to 6 throws
		// ArrayIndexOutOfBoundsException.
		return dataRates[index];
	}

	// slot names indexed by slot id
	private static String[] slotNames = { "1", "2", "3", "4", "5", "6", "7", "8", "A", "B", "C", "D" };

	public String getSlotName(int slotId) throws IndexOutOfBoundsException {
		// A negative slotId passes this check, but the array access then throws
		// ArrayIndexOutOfBoundsException, which is a subclass of IndexOutOfBoundsException.
		if (slotId < slotNames.length) {
			return slotNames[slotId];
		}
		throw new IndexOutOfBoundsException();
	}

	public int getSlotId(String slotName) throws IndexOutOfBoundsException {
		for (int i = 0; i < slotNames.length; i++) {
			// The match is case-sensitive, so "a" is not accepted for slot A.
			if (slotName.equals(slotNames[i])) {
				return i;
			}
		}
		throw new IndexOutOfBoundsException();
	}
}
