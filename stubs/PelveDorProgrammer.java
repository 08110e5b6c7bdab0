import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Stand-in for the PelveDor programmer device, which can't be had here: not the device itself.
 * It reads the serial line's bytes on standard input and writes the programmer's replies on
 * standard output, and keeps 12 slots in memory for as long as it runs. socat puts it on a
 * pseudo-terminal that the driver opens as a serial port:
 *
 *   socat pty,link=/tmp/ttyPELVE,raw,echo=0 EXEC:"java stubs/PelveDorProgrammer.java"
 *
 * Started with --no-blade it answers that no PelveDor is installed.
 */
public class PelveDorProgrammer {

	private static final String SLOT_NAMES = "12345678ABCD";
	private static final int SMALL_SLOT_SIZE = 524288;
	private static final String COLUMNS = "    SLOT     NAME          CARD ID     WAVEFORMS          MEMORY";
	private static final String RULE = "    ------------------------------------------------------------";

	private static final byte[][] slots = new byte[12][];
	private static boolean blade;
	private static boolean quiet;
	private static int delay;

	private static DataInputStream in;
	private static OutputStream out;

	public static void main(String[] args) throws IOException {

		blade = !Arrays.asList(args).contains("--no-blade");
		for (int i = 0; i < slots.length; i++) {
			slots[i] = new byte[i < 8 ? 1048576 : 2097152];
			Arrays.fill(slots[i], (byte) 0xFF);
		}

		in = new DataInputStream(new BufferedInputStream(System.in));
		out = new BufferedOutputStream(new FileOutputStream(FileDescriptor.out), 65536);

		String command;
		while ((command = readCommand()) != null) {
			reply(command);
			out.flush();
		}

	}

	/**
	 * One command, up to its CR; null at the end of the input.
	 */
	private static String readCommand() throws IOException {

		StringBuilder command = new StringBuilder();
		int b;
		while ((b = in.read()) != '\r') {
			if (b < 0) {
				return null;
			}
			if (b != '\n') {
				command.append((char) b);
			}
		}
		return command.toString();

	}

	/**
	 * The echo, the reply's lines and the prompt.
	 */
	private static void reply(String command) throws IOException {

		line(command);
		String[] words = command.trim().split(" +");
		String argument = words.length == 2 ? words[1] : "";
		boolean small = argument.length() == 2 && argument.endsWith("S");
		int slot = argument.length() == (small ? 2 : 1) ? SLOT_NAMES.indexOf(argument.charAt(0)) : -1;

		switch (words.length > 2 ? "?" : words[0]) {
		case "":
			break;
		case "QUIET":
			quiet = true;
			break;
		case "VERBOSE":
			quiet = false;
			line("** VERBOSE MODE ON - FULL RESPONSES RESTORED **");
			break;
		case "BLADE":
			line(blade ? "1" : "0");
			break;
		case "CARD":
			if (argument.equals("ALL")) {
				line("PELVEDOR CARD TABLE");
				line(COLUMNS);
				line(RULE);
				for (int i = 0; i < slots.length; i++) {
					line(slotLine(i));
					if (i == 7) {
						line(RULE);
					}
				}
			} else if (slot >= 0 && !small) {
				line(COLUMNS);
				line(slotLine(slot));
			} else {
				error();
			}
			break;
		case "CHECKSUM":
			if (slot >= 0) {
				long sum = 0;
				for (int i = 0; i < (small ? SMALL_SLOT_SIZE : slots[slot].length); i++) {
					sum += slots[slot][i] & 0xFF;
				}
				line(String.format("0x%08X", sum & 0xFFFFFFFFL));
			} else {
				error();
			}
			break;
		case "DELAY":
			try {
				delay = Integer.parseInt(argument);
				line("DOWNLOAD DELAY SET TO " + delay);
			} catch (NumberFormatException e) {
				error();
			}
			break;
		case "DUMP":
			if (slot >= 0 && !small) {
				//-- the raw bytes, closed by LF before the usual CR LF and prompt: 4 bytes
				out.write(slots[slot]);
				out.write('\n');
				line("");
			} else {
				error();
			}
			break;
		case "PROGRAM":
			if (slot >= 0) {
				byte[] data = new byte[small ? SMALL_SLOT_SIZE : slots[slot].length];
				in.readFully(data);
				Arrays.fill(slots[slot], (byte) 0xFF);
				System.arraycopy(data, 0, slots[slot], 0, data.length);
				confirm("SLOT " + SLOT_NAMES.charAt(slot) + " PROGRAMMED");
			} else {
				error();
			}
			break;
		case "ERASE":
			if (argument.equals("ALL")) {
				for (byte[] each : slots) {
					Arrays.fill(each, (byte) 0xFF);
				}
				confirm("ALL SLOTS ERASED");
			} else if (slot >= 0 && !small) {
				Arrays.fill(slots[slot], (byte) 0xFF);
				confirm("SLOT " + SLOT_NAMES.charAt(slot) + " ERASED");
			} else {
				error();
			}
			break;
		default:
			error();
		}
		out.write('>');

	}

	/**
	 * A slot's line of the card table, read from what the slot holds.
	 */
	private static String slotLine(int slot) {

		byte[] data = slots[slot];
		int last = data.length - 1;
		while (last >= 0 && data[last] == (byte) 0xFF) {
			last--;
		}

		StringBuilder name = new StringBuilder();
		int cardId = 0;
		int waveForms = 0;
		if (last >= 0) {
			for (int i = 0; i < 10; i++) {
				name.append(data[i] >= 0x20 && data[i] < 0x7F ? (char) data[i] : '.');
			}
			cardId = (data[10] & 0xFF) << 8 | data[11] & 0xFF;
			waveForms = (data[12] & 0xFF) % 100;
		}

		return String.format("    Slot %c:  <%-10s>    ID: %05d     Waveforms: %02d     Memory: %04dK",
				SLOT_NAMES.charAt(slot), name, cardId, waveForms, (last + 1 + 1023) / 1024);

	}

	private static void confirm(String text) throws IOException {
		if (!quiet) {
			line(text);
		}
	}

	private static void error() throws IOException {
		line("** ERROR - UNKNOWN COMMAND OR SLOT");
	}

	private static void line(String text) throws IOException {
		out.write((text + "\r\n").getBytes("ISO-8859-1"));
	}

}
