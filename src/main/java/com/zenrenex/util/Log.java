package com.zenrenex.util;

/**
 * Static logger. Messages at or above the level given to {@link #init(int, Logger)} are written
 * through android.util.Log and handed to the Logger set there. Levels are Android's priorities,
 * VERBOSE (2) to ASSERT (7).
 * <p>
 * A message is formatted with String.format only when arguments are given, so plain messages may
 * hold any text. The Logger gets the message unformatted together with its arguments.
 */
public final class Log {

	/**
	 * Receives every message that passes the level.
	 */
	public interface Logger {
		/**
		 * @param stackTrace the stack of the logged Throwable, or null when none was logged.
		 * @param formatArg the logged Throwable as text, or null when none was logged.
		 * @param msg the message before formatting; String.format(msg, args) gives the text.
		 */
		void propagate(int level, String tag, StackTraceElement[] stackTrace, String formatArg,
				String msg, Object... args);
	}

	private static final String TAG = Log.class.getName();
	private static final String THROWABLE_FMT = "%s";

	private static volatile int sLevel = android.util.Log.VERBOSE;
	private static volatile Logger sLogger = null;

	/**
	 * Set while this thread is inside the Logger, so that logging from the Logger itself goes only
	 * to android.util.Log instead of back into the Logger.
	 */
	private static final ThreadLocal<Boolean> sInLogger = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return Boolean.FALSE;
		}
	};

	private Log() {
	}

	/**
	 * @param level the lowest level that gets logged.
	 * @param logger also receives what gets logged; may be null.
	 */
	public static void init(int level, Logger logger) {
		sLevel = level;
		sLogger = logger;
	}

	public static void v(String tag, String fmt, Object... args) {
		log(android.util.Log.VERBOSE, tag, null, fmt, args);
	}

	public static void i(String tag, String fmt, Object... args) {
		log(android.util.Log.INFO, tag, null, fmt, args);
	}

	public static void i(String tag, Throwable t) {
		log(android.util.Log.INFO, tag, t, THROWABLE_FMT, t);
	}

	public static void w(String tag, String fmt, Object... args) {
		log(android.util.Log.WARN, tag, null, fmt, args);
	}

	public static void e(String tag, String fmt, Object... args) {
		log(android.util.Log.ERROR, tag, null, fmt, args);
	}

	public static void e(String tag, Throwable t) {
		log(android.util.Log.ERROR, tag, t, THROWABLE_FMT, t);
	}

	public static void e(String tag, Throwable t, String fmt, Object... args) {
		log(android.util.Log.ERROR, tag, t, fmt, args);
	}

	/**
	 * Logs at ASSERT level and returns normally.
	 */
	public static void a(String tag, String fmt, Object... args) {
		log(android.util.Log.ASSERT, tag, null, fmt, args);
	}

	/**
	 * One stack frame per line.
	 */
	public static String stringifyStack(StackTraceElement[] stack) {
		final StringBuilder sb = new StringBuilder();
		for (final StackTraceElement el : stack) {
			sb.append(el).append('\n');
		}
		return sb.toString();
	}

	private static void log(int level, String tag, Throwable t, String fmt, Object... args) {
		if (level < sLevel) {
			return;
		}
		final String msg = String.valueOf(fmt);
		String text = args.length > 0 ? String.format(msg, args) : msg;
		if (t != null) {
			text = text + '\n' + android.util.Log.getStackTraceString(t);
		}
		android.util.Log.println(level, tag, text);

		final Logger logger = sLogger;
		if (logger == null || sInLogger.get()) {
			return;
		}
		sInLogger.set(Boolean.TRUE);
		try {
			logger.propagate(level, tag, t == null ? null : t.getStackTrace(),
					t == null ? null : t.toString(), msg, args);
		} catch (RuntimeException e) {
			// A failing Logger must not break the code that logs.
			android.util.Log.println(android.util.Log.WARN, TAG,
					"Logger failed: " + android.util.Log.getStackTraceString(e));
		} finally {
			sInLogger.set(Boolean.FALSE);
		}
	}
}
