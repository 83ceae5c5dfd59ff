package privodor.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Gives the stack trace of a throwable as text, for logging.
 */
public final class StackTraceToString {

	private StackTraceToString() {
	}

	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
