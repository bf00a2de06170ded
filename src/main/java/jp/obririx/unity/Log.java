/*
 * Forwards each call to android.util.Log with the same tag and message. printStackTrace logs the
 * full stack trace as an error under a fixed tag.
 */
package jp.obririx.unity;

/**
 * Logging used by the plug-in classes; writes through android.util.Log.
 */
public class Log {
	public static void e(String tag, String message) {
		android.util.Log.e(tag, message);
	}

	public static void i(String tag, String message) {
		android.util.Log.i(tag, message);
	}

	public static void d(String tag, String message) {
		android.util.Log.d(tag, message);
	}

	public static void printStackTrace(Throwable e) {
		android.util.Log.e("Unity Native", android.util.Log.getStackTraceString(e));
	}
}
