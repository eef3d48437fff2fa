/*
 * Static logger that sends messages to Android's Log and, when storage is on, also appends them
 * with a timestamp to a private app file. Every public call funnels into a two- or three-argument
 * v, i, d, w or e method. That method checks the enabled switch, compares logLevel with the
 * message's level, and builds a tag from the caller's class, method and line through callerTag. It
 * then writes to Logcat and through writeToLogFile. init opens the file and close releases it, but
 * lines reach disk only while the stream is open and enableLogStorage has been called.
 */
package com.dorvilor.utils;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

public class ArtisanDebug {

	/**
	 * Levels run from VERBOSE 0 to ERROR 4, and a message passes when logLevel is at most its
	 * level. INFO sits below DEBUG here, so logLevel DEBUG drops i() calls but keeps d(), w() and
	 * e().
	 */
	public static final int VERBOSE = 0;
	public static final int INFO = 1;
	public static final int DEBUG = 2;
	public static final int WARN = 3;
	public static final int ERROR = 4;

	/**
	 * Used only for the message init logs when the file cannot be opened; log calls take their tag
	 * from callerTag or from the caller.
	 */
	private static String tag = "ARTISAN"; // Log Tag
	/**
	 * init and every logging method check this first, so while it is false nothing reaches Logcat
	 * or the file.
	 */
	private static boolean enabled = true; // Whether Enabled
	/**
	 * Off by default, so writeToLogFile writes nothing until enableLogStorage is called, even when
	 * a stream is open.
	 */
	private static boolean logStorageEnabled = false;
	/**
	 * Public and also set through setLogLevel; any value above ERROR, such as 5, silences every
	 * level.
	 */
	public static int logLevel = VERBOSE; // Log-level. Default is VERBOSE,
											// which logs everything.

	private static PrintStream logStream;

	/**
	 * Open the Log File in append mode. Does nothing if logging is disabled
	 * or a log file is already open.
	 * 
	 * @param appContext
	 *            Application Context
	 * @param fileName
	 *            Name of the Log File.
	 */
	public static void init(Context appContext, String fileName) {

		if (enabled != true) {
			// if Artisan Logging is not enabled don't initialize it
			return;
		}
		// Only the first successful init opens a stream; later calls keep that stream until close
		// resets it to null.
		if (logStream == null) {

			try {
				// MODE_APPEND keeps the lines from earlier runs and adds new ones at the end of
				// the file.
				FileOutputStream fos = appContext.openFileOutput(fileName,
						Context.MODE_APPEND);
				logStream = new PrintStream(fos);

			} catch (Exception e) {
				// On failure logStream stays null, so later writeToLogFile calls skip the file
				// while Logcat output continues.
				Log.e(tag, "Error in creating Log File: " + e.getMessage());
			} finally {
				// The header line is written only if storage was enabled before init, because
				// writeToLogFile also checks logStorageEnabled.
				if (logStream != null)
					ArtisanDebug.writeToLogFile("New Log file created...");
			}
		}
	}


	/**
	 * Output a very important debug log message with the debug log level.
	 * 
	 * @param msg
	 *            The message you would like to log. The class and method from
	 *            which you call this method will be logged at this log level.
	 */
	public static void important(String msg) {
		// The caller's tag is computed here, in the frame the user called. d then calls callerTag
		// again, which lands inside ArtisanDebug and adds nothing.
		d(callerTag(), "******* " + msg + " *******");
	}

	/**
	 * Output a info log line with the info log level.
	 * 
	 * @param msg
	 *            The message you would like to log. The class and method from
	 *            which you call this method will be logged at this log level.
	 */
	public static void i(String msg) {
		// callerTag here resolves to the user's frame, for example "Foo#bar():12". Inside
		// i(String, String) the second callerTag sees this method as the caller and returns "", so
		// the tag is not doubled.
		i(callerTag(), msg);
	}

	/**
	 * Output a info log line with the info log level.
	 * 
	 * @param msg
	 *            The message you would like to log. The class and method from
	 *            which you call this method will be logged at this log level.
	 * @param tr
	 *            The throwable you would like logged along with your message.
	 */
	public static void i(String msg, Throwable tr) {
		i(callerTag(), msg, tr);
	}

	/**
	 * Output a info log line with the info log level.
	 * 
	 * @param tag
	 *            Specify your own log tag.
	 * @param msg
	 *            The message you would like to log. The class and method from
	 *            which you call this method will be logged at this log level.
	 */
	public static void i(String tag, String msg) {
		if (enabled != true) {
			// if Artisan Logging is not enabled don't log
			return;
		}
		// Passes only for logLevel VERBOSE or INFO.
		if (logLevel <= INFO) {
			// When user code calls this directly, the caller's tag is appended to the given one
			// with no separator, so "NET" becomes "NETFoo#bar():12". When a one-argument overload
			// reaches this method, the suffix is empty.
			String newTag = tag + callerTag();
			Log.i(newTag, msg);
			writeToLogFile(newTag + " " + msg);
		}

	}

	/**
	 * Output a info log line with the info log level.
	 * 
	 * @param tag
	 *            Specify your own log tag.
	 * @param msg
	 *            The message you would like to log. The class and method from
	 *            which you call this method will be logged at this log level.
	 * @param tr
	 *            The throwable you would like logged along with your message.
	 */
	public static void i(String tag, String msg, Throwable tr) {
		if (enabled != true) {
			// if Artisan Logging is not enabled don't log
			return;
		}
		if (logLevel <= INFO) {
			String newTag = tag + callerTag();
			Log.i(newTag, msg, tr);
			// The file copy puts the throwable's stack trace on the line after the message.
			writeToLogFile(newTag + " " + msg + "\n" + Log.getStackTraceString(tr));
		}

	}

	/**
	 * Output a verbose log line with the verbose log level.
	 * 
	 * @param msg
	 *            The message you would like to log. The class and method from
	 *            which you call this method will be logged at this log level.
	 */
	public static void v(String msg) {
		v(callerTag(), msg);
	}

	/**
	 * Output a verbose log line with the verbose log level.
	 * 
	 * @param msg
	 *            The message you would like to log. The class and method from
	 *            which you call this method will be logged at this log level.
	 * @param tr
	 *            The throwable you would like logged along with your message.
	 */
	public static void v(String msg, Throwable tr) {
		v(callerTag(), msg, tr);
	}

	/**
	 * Output a verbose log line with the verbose log level.
	 * 
	 * @param tag
	 *            Specify your own log tag.
	 * @param msg
	 *            The message you would like to log. The class and method from
	 *            which you call this method will be logged at this log level.
	 */
	public static void v(String tag, String msg) {
		if (enabled != true) {
			// if Artisan Logging is not enabled don't log
			return;
		}
		// VERBOSE is the lowest level, so this passes for any logLevel of 0 or less.
		if (logLevel <= VERBOSE) {

			String newTag = tag + callerTag();
			Log.v(newTag, msg);
			writeToLogFile(newTag + " " + msg);
		}

	}

	/**
	 * Output a verbose log line with the verbose log level.
	 * 
	 * @param tag
	 *            Specify your own log tag.
	 * @param msg
	 *            The message you would like to log. The class and method from
	 *            which you call this method will be logged at this log level.
	 * @param tr
	 *            The throwable you would like logged along with your message.
	 */
	public static void v(String tag, String msg, Throwable tr) {

		if (enabled != true) {
			// if Artisan Logging is not enabled don't log
			return;
		}
		if (logLevel <= VERBOSE) {
			String newTag = tag + callerTag();
			Log.v(newTag, msg, tr);
			writeToLogFile(newTag + " " + msg + "\n" + Log.getStackTraceString(tr));
		}

	}

	/**
	 * Output a debug log line with the debug log level.
	 * 
	 * @param msg
	 *            The message you would like to log. The class and method from
	 *            which you call this method will be logged at this log level.
	 */
	public static void d(String msg) {
		d(callerTag(), msg);
	}

	/**
	 * Output a debug log line with the debug log level.
	 * 
	 * @param msg
	 *            The message you would like to log. The class and method from
	 *            which you call this method will be logged at this log level.
	 * @param tr
	 *            The throwable you would like logged along with your message.
	 */
	public static void d(String msg, Throwable tr) {
		d(callerTag(), msg, tr);
	}

	/**
	 * Output a debug log line with the debug log level.
	 * 
	 * @param tag
	 *            Specify your own log tag.
	 * @param msg
	 *            The message you would like to log. The class and method from
	 *            which you call this method will be logged at this log level.
	 */
	public static void d(String tag, String msg) {
		if (enabled != true) {
			// if Artisan Logging is not enabled don't log
			return;
		}
		// Passes for logLevel up to DEBUG, which includes INFO because INFO is numbered below
		// DEBUG.
		if (logLevel <= DEBUG) {
			String newTag = tag + callerTag();
			Log.d(newTag, msg);
			writeToLogFile(newTag + " " + msg);
		}

	}

	/**
	 * Output a debug log line with the debug log level.
	 * 
	 * @param tag
	 *            Specify your own log tag.
	 * @param msg
	 *            The message you would like to log. The class and method from
	 *            which you call this method will be logged at this log level.
	 * @param tr
	 *            The throwable you would like logged along with your message.
	 */
	public static void d(String tag, String msg, Throwable tr) {
		if (enabled != true) {
			// if Artisan Logging is not enabled don't log
			return;
		}
		if (logLevel <= DEBUG) {
			String newTag = tag + callerTag();
			Log.d(newTag, msg, tr);
			writeToLogFile(newTag + " " + msg + "\n" + Log.getStackTraceString(tr));
		}

	}

	/**
	 * Output a warning log line with the warning log level.
	 * 
	 * @param msg
	 *            The message you would like to log. The class and method from
	 *            which you call this method will be logged at this log level.
	 */
	public static void w(String msg) {
		w(callerTag(), msg);
	}

	/**
	 * Output a warning log line with the warning log level.
	 * 
	 * @param msg
	 *            The message you would like to log. The class and method from
	 *            which you call this method will be logged at this log level.
	 * @param tr
	 *            The throwable you would like logged along with your message.
	 */
	public static void w(String msg, Throwable tr) {
		w(callerTag(), msg, tr);
	}

	/**
	 * Output a warning log line with the warning log level.
	 * 
	 * @param tag
	 *            Specify your own log tag.
	 * @param msg
	 *            The message you would like to log. The class and method from
	 *            which you call this method will be logged at this log level.
	 */
	public static void w(String tag, String msg) {
		if (enabled != true) {
			// if Artisan Logging is not enabled don't log
			return;
		}
		// Passes unless logLevel is ERROR or above.
		if (logLevel <= WARN) {
			String newTag = tag + callerTag();
			Log.w(newTag, msg);
			writeToLogFile(newTag + " " + msg);
		}

	}

	/**
	 * Output a warning log line with the warning log level.
	 * 
	 * @param tag
	 *            Specify your own log tag.
	 * @param msg
	 *            The message you would like to log. The class and method from
	 *            which you call this method will be logged at this log level.
	 * @param tr
	 *            The throwable you would like logged along with your message.
	 */
	public static void w(String tag, String msg, Throwable tr) {
		if (enabled != true) {
			// if Artisan Logging is not enabled don't log
			return;
		}
		if (logLevel <= WARN) {
			String newTag = tag + callerTag();
			Log.w(newTag, msg, tr);
			writeToLogFile(newTag + " " + msg + "\n" + Log.getStackTraceString(tr));
		}

	}

	/**
	 * Output a error log line with the error log level.
	 * 
	 * @param msg
	 *            The message you would like to log. The class and method from
	 *            which you call this method will be logged at this log level.
	 */

	public static void e(String msg) {
		e(callerTag(), msg);
	}

	/**
	 * Output a error log line with the error log level.
	 * 
	 * @param msg
	 *            The message you would like to log. The class and method from
	 *            which you call this method will be logged at this log level.
	 * @param tr
	 *            The throwable you would like logged along with your message.
	 */
	public static void e(String msg, Throwable tr) {
		e(callerTag(), msg, tr);
	}

	/**
	 * Output a error log line with the error log level.
	 * 
	 * @param tag
	 *            Specify your own log tag.
	 * @param msg
	 *            The message you would like to log. The class and method from
	 *            which you call this method will be logged at this log level.
	 */
	public static void e(String tag, String msg) {
		if (enabled != true) {
			// if Artisan Logging is not enabled don't log
			return;
		}
		// Blocked only when logLevel is set above ERROR.
		if (logLevel <= ERROR) {
			String newTag = tag + callerTag();
			Log.e(newTag, msg);

			writeToLogFile(newTag + " " + msg);
		}

	}

	/**
	 * Output a error log line with the error log level.
	 * 
	 * @param tag
	 *            Specify your own log tag.
	 * @param msg
	 *            The message you would like to log. The class and method from
	 *            which you call this method will be logged at this log level.
	 * @param tr
	 *            The throwable you would like logged along with your message.
	 */
	public static void e(String tag, String msg, Throwable tr) {
		if (enabled != true) {
			// if Artisan Logging is not enabled don't log
			return;
		}
		if (logLevel <= ERROR) {
			String newTag = tag + callerTag();
			Log.e(newTag, msg, tr);
			writeToLogFile(newTag + " " + msg + "\n" + Log.getStackTraceString(tr));
		}

	}

	/** Same as {@link #d(String)}; the name the viewmanagement classes import statically. */
	public static void debug(String msg) {
		// callerTag is taken in this frame so the tag names the code that called debug, not debug
		// itself.
		d(callerTag(), msg);
	}

	public static void debug(String msg, Throwable tr) {
		// Works like debug(String) with a throwable; its stack trace reaches both Logcat and the
		// file.
		d(callerTag(), msg, tr);
	}

	/** Same as {@link #e(String)}; the name the viewmanagement classes import statically. */
	public static void error(String msg) {
		e(callerTag(), msg);
	}

	public static void error(String msg, Throwable tr) {
		// Routes to e with the throwable, so its stack trace is logged at the ERROR level.
		e(callerTag(), msg, tr);
	}

	private static void writeToLogFile(String log) {
		// Both are required: a stream opened by init and storage switched on.
		if (logStream != null && logStorageEnabled == true) {
			// Each line starts with Date.toString() of the current time. Flushing after every line
			// keeps the file complete even if close is never called.
			logStream.println(new Date(System.currentTimeMillis()).toString()
					+ " :  " + log);
			logStream.flush();
		}
	}

	public static void close() {
		if (logStream != null)
			logStream.close();
		// Reset to null so a later init can open the file again; any writes in between skip the
		// file.
		logStream = null;
	}

	/**
	 * Get the calling class and method name. This is used for the default log
	 * tag, optionally specified by the user.
	 * 
	 * @return The name of the class and method in which you call the log
	 *         statement.
	 */
	private static String callerTag() {
		// Frame 4 is read as the caller of the logging method that invoked callerTag, so every
		// path must reach callerTag at the same depth. An extra wrapper layer would change which
		// frame is named.
		StackTraceElement[] stElements = Thread.currentThread().getStackTrace();

		String callerClassName = stElements[4].getClassName();
		String methodName = stElements[4].getMethodName();
		int lineNumber = stElements[4].getLineNumber();

		// Strips the package, so "com.x.Foo" becomes "Foo". A name with no dot is kept whole,
		// since lastIndexOf returns -1.
		callerClassName = callerClassName.substring(callerClassName
				.lastIndexOf(".") + 1);

		// An empty result means the call came through another ArtisanDebug method, which has
		// already supplied the caller's tag.
		if (callerClassName.equals("ArtisanDebug"))
			return "";

		// event handlers are tagged with the line number only
		if (stElements[4].toString().contains("EventHandler_"))
			return callerClassName + " @ line: " + lineNumber ;

		// This is the default form, such as "Foo#bar():12"; frames whose text contains
		// "EventHandler_" take the shorter line-only form above.
		return callerClassName + "#" + methodName + "():" + lineNumber;

	}

	public static boolean isEnableLog() {
		return enabled;
	}

	public static void enableArtisanLog() {
		ArtisanDebug.enabled = true;

	}

	/**
	 * Stops only new output; an open log file stays open until close.
	 */
	public static void disableArtisanLog() {
		ArtisanDebug.enabled = false;
	}

	public static void disableLogStorage() {
		ArtisanDebug.logStorageEnabled = false;
	}

	public static void enableLogStorage() {
		ArtisanDebug.logStorageEnabled = true;
	}
	
	/**
	 * There is no range check: values below VERBOSE let everything through, and values above ERROR
	 * block everything.
	 */
	public static void setLogLevel(int logLevel) {
		ArtisanDebug.logLevel = logLevel;
	}
	
}
