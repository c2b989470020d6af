/**
 * Measures the time of one conversion: start() marks the beginning, result() gives the
 * milliseconds since then.
 */
public class Timer {
	private static long started;

	public static void start() {
		started = System.currentTimeMillis();
	}

	public static long result() {
		return System.currentTimeMillis() - started;
	}
}
