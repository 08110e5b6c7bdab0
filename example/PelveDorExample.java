import pelveDor.PelveDor;
import pelveDor.PelveDorCardSlot;

/**
 * Uses the library as a calling program would: connects to the port and data rate given as its
 * arguments, checks the programmer, prints the card table and blank checks slot 1.
 */
public class PelveDorExample {

	public static void main(String[] args) throws Exception {

		PelveDor pelveDor = new PelveDor(new PelveDor.PelveDorLoggingCallBack() {
			public void logTraceMessage(String logMessage) {
				System.out.println(logMessage);
			}

			public void logErrorMessage(String logMessage) {
				System.err.println(logMessage);
			}
		});

		pelveDor.connect(args[0], Integer.parseInt(args[1]));
		try {
			System.out.println("Ready: " + pelveDor.isReady());
			System.out.println("PelveDor installed: " + pelveDor.isPelveDorInstalled());
			for (PelveDorCardSlot slot : pelveDor.cardAll()) {
				System.out.println(slot);
			}
			System.out.println("Slot 1 blank: " + pelveDor.blankCheck(0));
		} finally {
			pelveDor.disconnect();
		}

	}

}
