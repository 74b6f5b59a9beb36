/*
 * Sends messages, exceptions and view hierarchies to android.util.Log through one lazily created
 * shared instance. The plain calls and the view dump run only when enabled is true, while the
 * Verbose and IfVerbose variants check verbose alone. The tag is the base tag plus the class name
 * in angle brackets when a class is given and includeClassName is set, and otherwise the base tag
 * plus "_5.005". Each method catches its own failures and logs them under the bare tag.
 */
package com.rentanix.adnext.download;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class AdLogger {
	private static AdLogger instance;
	private String tag = "ADLIB_SDK";
	private boolean enabled = false;
	private boolean verbose = false;
	private boolean includeClassName = false;

	public static AdLogger getInstance() {
		if (instance == null) instance = new AdLogger();

		return instance;
	}

	/**
	 * Builds one line per frame, each ending in a newline; a null array adds no frames to the
	 * logged exception.
	 */
	private static String formatStackTrace(final StackTraceElement[] stackTrace) {
		if (stackTrace == null) return "";

		StringBuilder sb = new StringBuilder();
		for (StackTraceElement ste : stackTrace) {
			sb.append(ste.toString());
			sb.append("\n");
		}

		return sb.toString();
	}

	/**
	 * Walks the tree depth first, logging each child and then descending into it. Every line
	 * repeats its parent's whole line as a prefix, so the second of three children under "root"
	 * logs "root | [1/2] LinearLayout 7". Views without an id show -1. An exception, such as a
	 * null vg, ends the walk at that level.
	 */
	public final void dumpViewTree(final ViewGroup vg, final String parents) {
		if (!enabled) return;

		try {
			for (int i = 0; i < vg.getChildCount(); i++) {
				View v = vg.getChildAt(i);
				String line = parents + " | [" + i + "/" + (vg.getChildCount() - 1) + "] " + v.getClass().getSimpleName() + " " + v.getId();
				Log.v(tag, line);

				if (v instanceof ViewGroup) dumpViewTree((ViewGroup) v, line);
			}
		} catch (Exception e) {
			Log.e(tag, "error : " + e.getMessage());
		}
	}

	public final void logException(final Class<?> cls, final Exception e) {
		if (!enabled) return;

		try {
			// The class-tagged form logs toString and the message, while the other form appends
			// the full stack trace instead of the message.
			if (cls != null && includeClassName)
				Log.e(tag + "<" + cls.getName() + ">", "e:" + e.toString() + ", msg:" + e.getMessage());
			else
				Log.e(tag + "_5.005", "e:" + e.toString() + "\n" + formatStackTrace(e.getStackTrace()));
		} catch (Exception err) {
			Log.e(tag, "error : " + err.getMessage());
		}
	}

	public final void logInfo(final Class<?> cls, final String message) {
		if (!enabled) return;

		try {
			// String.valueOf logs a null message as the text "null" instead of throwing.
			if (cls != null && includeClassName)
				Log.i(tag + "<" + cls.getName() + ">", String.valueOf(message));
			else
				Log.i(tag + "_5.005", String.valueOf(message));
		} catch (Exception err) {
			Log.e(tag, "error : " + err.getMessage());
		}
	}

	/**
	 * Checks verbose only, so it logs even while enabled is false; the two Verbose methods below
	 * behave the same way.
	 */
	public final void logExceptionIfVerbose(final Class<?> cls, final Exception e) {
		if (this.verbose) {
			try {
				if (cls != null && includeClassName)
					Log.e(tag + "<" + cls.getName() + ">", "e:" + e.toString() + ", msg:" + e.getMessage());
				else
					Log.e(tag + "_5.005", "e:" + e.toString() + "\n" + formatStackTrace(e.getStackTrace()));
			} catch (Exception err) {
				Log.e(tag, "error : " + err.getMessage());
			}
		}
	}

	public final void logDebug(final Class<?> cls, final String message) {
		if (!enabled) return;

		try {
			if (cls != null && includeClassName)
				Log.d(tag + "<" + cls.getName() + ">", String.valueOf(message));
			else
				Log.d(tag + "_5.005", String.valueOf(message));
		} catch (Exception err) {
			Log.e(tag, "error : " + err.getMessage());
		}
	}

	public final void logError(final Class<?> cls, final String message) {
		if (!enabled) return;

		try {
			if (cls != null && includeClassName)
				Log.e(tag + "<" + cls.getName() + ">", String.valueOf(message));
			else
				Log.e(tag + "_5.005", String.valueOf(message));
		} catch (Exception err) {
			Log.e(tag, "error : " + err.getMessage());
		}
	}

	public final void logDebugVerbose(final Class<?> cls, final String message) {
		if (this.verbose) {
			try {
				if (cls != null && includeClassName)
					Log.d(tag + "<" + cls.getName() + ">", String.valueOf(message));
				else
					Log.d(tag + "_5.005", String.valueOf(message));
			} catch (Exception err) {
				Log.e(tag, "error : " + err.getMessage());
			}
		}
	}

	public final void logErrorVerbose(final Class<?> cls, final String message) {
		if (this.verbose) {
			try {
				if (cls != null && includeClassName)
					Log.e(tag + "<" + cls.getName() + ">", String.valueOf(message));
				else
					Log.e(tag + "_5.005", String.valueOf(message));
			} catch (Exception err) {
				Log.e(tag, "error : " + err.getMessage());
			}
		}
	}
}
