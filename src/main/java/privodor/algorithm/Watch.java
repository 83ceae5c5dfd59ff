package privodor.algorithm;

/**
 * Stopwatch for the log lines of an algorithm run. GetElapsed gives the milliseconds since start
 * or Reset, frozen once stop is called.
 */
public class Watch {
	private long l_Start;
	private long l_Stop;
	private boolean b_Running;

	public void start() {
		l_Start = System.currentTimeMillis();
		b_Running = true;
	}

	public void stop() {
		l_Stop = System.currentTimeMillis();
		b_Running = false;
	}

	/**
	 * Zeroes the elapsed time and keeps the watch running.
	 */
	public void Reset() {
		start();
	}

	public long GetElapsed() {
		return (b_Running ? System.currentTimeMillis() : l_Stop) - l_Start;
	}
}
