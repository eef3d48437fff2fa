package com.dorvilor.utils;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

/**
 * Static logger that sends each message to logcat and, when storage is on and init opened a
 * stream, also to an app-private log file.
 */
public class ArtisanDebug {

    /**
     * Levels are ordered. A message is emitted only when logLevel is at or below its level, so a
     * lower logLevel gives more output. With DEBUG (2), d, w and e pass while v and i are dropped.
     */
    public static final int VERBOSE = 0;
    public static final int INFO = 1;
    public static final int DEBUG = 2;
    public static final int WARN = 3;
    public static final int ERROR = 4;


    private static String logTag = "ARTISAN";
    private static boolean enabled = true ; // enable/disable entire logging.
    private static boolean storeLogs = false;

    /** Log level indicator, default value DEBUG */
    public static int logLevel = ArtisanDebug.DEBUG;

    /** Stream of the log file to store logs */
    private static PrintStream logStream;

    /**
     * Init method to intialize the log file.
     *
     * @param context reference to application context
     * @param fileName name of log file.
     */
    public static void init(Context context, String fileName){

        // The file is opened at most once. Repeat calls while a stream is open are ignored, and
        // nothing is opened while logging is disabled.
        if( enabled && logStream == null) {
            try {
                // MODE_APPEND keeps entries from earlier runs in the same file.
                FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_APPEND);
                logStream = new PrintStream(fos);

            } catch (Exception exception) {
                // On failure logStream stays null, so writeToFile later writes nothing.
                Log.e(logTag, "Error in creating Log File: " + exception.getMessage());
            } finally {
                // The header line reaches the file only if storeLogs is already true at this
                // point.
                if (logStream != null)
                    writeToFile("New Log file created...");
            }
        }
    }

    /**
     * This goes through d, so it is dropped whenever logLevel is above DEBUG.
     */
    public static void important(String message) {
        d(ArtisanDebug.callerTag(), "******* " + message + " *******");
    }

    public static void i(String message) {
        i(ArtisanDebug.callerTag(), message);
    }


    public static void i(String message, Throwable tr) {
        i(ArtisanDebug.callerTag(), message, tr);
    }

    public static void i(String tag, String message) {
        if(enabled && logLevel <= ArtisanDebug.INFO){
            // The tag gets the reporting frame's class, method and line appended, so logcat and
            // file entries show where they came from.
            tag = tag + callerTag();
            Log.i(tag, message);
            writeToFile(tag +" "+message);
        }
    }

    public static void i(String tag, String message, Throwable tr) {
        if(enabled && logLevel <= ArtisanDebug.INFO){
            tag = tag + callerTag();
            Log.i(tag, message, tr);
            // The stack trace goes on the lines after the message in the file entry.
            writeToFile(tag +" "+message + "\n" + Log.getStackTraceString(tr));
        }
    }

    public static void v(String message) {
        v(ArtisanDebug.callerTag(), message);
    }

    public static void v(String message, Throwable tr) {
        v(ArtisanDebug.callerTag(), message, tr);
    }

    public static void v(String tag, String message) {
        if(enabled && logLevel <= ArtisanDebug.VERBOSE){
            tag = tag + callerTag();
            Log.v(tag, message);
            writeToFile(tag + " " + message);
        }
    }

    public static void v(String tag, String message, Throwable tr) {
        if(enabled && logLevel <= ArtisanDebug.VERBOSE){
            tag = tag + callerTag();
            Log.v(tag, message, tr);
            writeToFile(tag +" "+ message + "\n" + Log.getStackTraceString(tr));
        }
    }

    public static void d(String message) {
        d(ArtisanDebug.callerTag(), message);
    }

    public static void d(String message, Throwable tr) {
        d(ArtisanDebug.callerTag(), message, tr);
    }

    public static void d(String tag, String message) {
        if(enabled && logLevel <= ArtisanDebug.DEBUG){
            tag = tag + callerTag();
            Log.d(tag, message);
            writeToFile(tag + " " + message);
        }
    }

    public static void d(String tag, String message, Throwable tr) {
        if(enabled && logLevel <= ArtisanDebug.DEBUG){
            tag = tag + callerTag();
            Log.d(tag, message, tr);
            writeToFile(tag +" "+ message + "\n" + Log.getStackTraceString(tr));
        }
    }

    public static void w(String message) {
        w(ArtisanDebug.callerTag(), message);
    }

    public static void w(String message, Throwable tr) {
        w(ArtisanDebug.callerTag(), message, tr);
    }

    public static void w(String tag, String message) {
        if(enabled && logLevel <= ArtisanDebug.WARN){
            tag = tag + callerTag();
            Log.w(tag, message);
            writeToFile(tag +" "+ message);
        }
    }

    public static void w(String tag, String message, Throwable tr) {
        if(enabled && logLevel <= ArtisanDebug.WARN){
            tag = tag + callerTag();
            Log.w(tag, message, tr);
            writeToFile(tag +" "+ message + "\n" + Log.getStackTraceString(tr));
        }
    }

    public static void e(String message) {
        e(ArtisanDebug.callerTag(), message);
    }

    public static void e(String message, Throwable tr) {
        e(ArtisanDebug.callerTag(), message, tr);
    }

    public static void e(String tag, String message) {
        if(enabled && logLevel <= ArtisanDebug.ERROR){
            tag = tag + callerTag();
            Log.e(tag, message);
            writeToFile(tag +" "+ message);
        }
    }

    public static void e(String tag, String message, Throwable tr) {
        if(enabled && logLevel <= ArtisanDebug.ERROR){
            tag = tag + callerTag();
            Log.e(tag, message, tr);
            writeToFile(tag +" "+ message + "\n" + Log.getStackTraceString(tr));
        }
    }

    /** Method to write the log messages to a log file when log storage is enabled */
    private static void writeToFile(String message){
        // Both an open stream and storeLogs are required. Each line is flushed so entries written
        // before a crash are kept.
        if (logStream != null && storeLogs) {
            logStream.println(new Date(System.currentTimeMillis()).toString() + " :  "+ message);
            logStream.flush();
        }
    }

    /** Method to close the log stream. */
    public static void close(){
        // Requires a stream opened by init. Resetting to null lets a later init open the file
        // again.
        logStream.close();
        logStream = null;
    }

    /** A method to create a custom tag to include with log level tag */
    private static String callerTag(){

        StackTraceElement[] stackElements = Thread.currentThread().getStackTrace();
        // Index 4 assumes a fixed number of frames between getStackTrace and the call being
        // reported. Adding or removing a wrapper layer changes which frame is named.
        StackTraceElement caller = stackElements[4];
        String cls = caller.getClassName();
        // Drops the package: "com.dorvilor.Foo" becomes "Foo". Nested names such as "Foo$Bar" stay
        // whole.
        cls = cls.substring(cls.lastIndexOf(".") + 1);
        String method = caller.getMethodName();
        int line = caller.getLineNumber();
        // Frames whose class is ARDebug get no suffix at all.
        if (cls.equals("ARDebug"))
            return "";
        else {
            String temp = caller.toString();
            // For frames whose text contains "EventHandler_", the method name is left out and only
            // class and line are shown.
            if (temp.contains("EventHandler_"))
                return cls + " @ line: " + line;
            else
                return cls + "#" + method + "():" + line;
        }
    }

    public static boolean isEnableLog(){
        return enabled;
    }

    public static void enableArtisanLog(){
        enabled = true;
    }

    public static void disableArtisanLog(){
        enabled = false;
    }

    public static void disableLogStorage(){
        if (storeLogs)
            storeLogs = false;
    }

    public static void enableLogStorage(){
        storeLogs = true;
    }

    /**
     * No range check. A value above ERROR silences every level, and one below VERBOSE lets all
     * through.
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }
}
