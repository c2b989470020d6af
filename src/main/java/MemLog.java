/**
 * Prints a label with the memory the program uses at that moment.
 */
public class MemLog {
	public static void log(String label) {
		Runtime rt = Runtime.getRuntime();
		long used = (rt.totalMemory() - rt.freeMemory()) / 1024;
		System.out.println(label + ": " + used + " KB in use");
	}
}
