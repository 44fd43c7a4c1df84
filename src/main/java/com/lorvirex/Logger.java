/*
 * Static logging helpers that prefix each message with the thread id and the calling class, method
 * and line, all read from the current stack trace. The result goes to android.util.Log, under
 * either a given tag or the app name. A message with several lines gets the prefix on every line.
 * t shows a short toast through the application context instead of logging.
 */
package com.lorvirex;

import android.widget.Toast;

public class Logger {

    // Depth of the caller's frame in the stack trace seen from the helpers below
    private static final int STACK_TRACE_LEVELS_UP = 5;
    /**
     * Resolved when the class loads. LorviRexApp.onCreate must already have set the instance.
     */
    public static final String APP_NAME = LorviRexApp.getInstance().getResources().getString(R.string.app_name);

    private static String injectInfo(String tag, String msg) {
        // A message with no newline just gets the prefix in front. Example: prefix
        // "[TID:1-Main.run()-12]: " and message "a\nb" give the prefix before "a" and again before
        // "b", with one newline between them and none at the end.
        if ( !msg.contains("\n")) return tag+msg;
        String[] lines = msg.split("\n");
        StringBuilder bd = new StringBuilder(msg.length() + lines.length*tag.length());
        for (int i=0; i<lines.length; i++) {
            bd.append(tag)
                    .append(lines[i]);
            if ( i!=lines.length-1 ) {
                bd.append('\n');
            }
        }
        return bd.toString();
    }

    public static void v(String tag, String msg) {
        msg = injectInfo(getClassNameMethodNameAndLineNumber(), msg);
        android.util.Log.v(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        msg = injectInfo(getClassNameMethodNameAndLineNumber(), msg);
        android.util.Log.e(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        msg = injectInfo(getClassNameMethodNameAndLineNumber(), msg);
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Exception e) {
        msg = injectInfo(getClassNameMethodNameAndLineNumber(), msg);
        // This overload appends only the exception's message after " [reason] " and passes no
        // throwable, so no stack trace is logged.
        android.util.Log.e(tag, msg + " [reason] " + e.getMessage());
    }

    public static void d(String tag, String msg) {
        msg = injectInfo(getClassNameMethodNameAndLineNumber(), msg);
        android.util.Log.d(tag, msg);
    }

    public static void info(String msg) {
        msg = injectInfo(getClassNameMethodNameAndLineNumber(), msg);
        android.util.Log.i(APP_NAME, msg);
    }

    public static void d(String msg) {
        msg = injectInfo(getClassNameMethodNameAndLineNumber(), msg);
        android.util.Log.d(APP_NAME, msg);
    }

    public static void enter() {
        // Logs only the caller's prefix followed by "ENTER", which marks entry into a method.
        StringBuilder msg = new StringBuilder(getClassNameMethodNameAndLineNumber())
                .append("ENTER");
        android.util.Log.d(APP_NAME, msg.toString());
    }

    /**
     * Index 5 points at the caller only when the chain is public helper, then
     * getClassNameMethodNameAndLineNumber, then one of these getters. Adding or removing a call
     * level in between makes it read a different frame.
     */
    private static int getLineNumber() {
        return Thread.currentThread().getStackTrace()[STACK_TRACE_LEVELS_UP].getLineNumber();
    }

    private static String getClassName() {
        try {
            String className = Thread.currentThread().getStackTrace()[STACK_TRACE_LEVELS_UP].getFileName();
            // Drops the last five characters, the ".java" suffix, so "MainActivity.java" becomes
            // "MainActivity".
            className = className.substring(0, className.length() - 5);
            return className;
        } catch (OutOfMemoryError e) {
            e(e.getMessage());
            return "";
        }
    }

    private static String getMethodName() {
        return Thread.currentThread().getStackTrace()[STACK_TRACE_LEVELS_UP].getMethodName();
    }

    private static String getClassNameMethodNameAndLineNumber() {
        return "[TID:" + Thread.currentThread().getId() + "-" + getClassName() + "." + getMethodName() + "()-" + getLineNumber() + "]" + ": ";
    }

    public static void w(String msg) {
        msg = injectInfo(getClassNameMethodNameAndLineNumber(), msg);
        android.util.Log.w(APP_NAME, msg);
    }

    public static void w(String tag, String msg) {
        msg = injectInfo(getClassNameMethodNameAndLineNumber(), msg);
        android.util.Log.w(tag, msg);
    }

    public static void e(String msg) {
        msg = injectInfo(getClassNameMethodNameAndLineNumber(), msg);
        android.util.Log.e(APP_NAME, msg);
    }

    public static void e(String msg, Throwable tr) {
        // Adds the prefix once to the whole message rather than to each line, and passes the
        // throwable so its stack trace is logged.
        msg = getClassNameMethodNameAndLineNumber() + msg;
        android.util.Log.e(APP_NAME, msg, tr);
    }

    public static void v(String msg) {
        msg = injectInfo(getClassNameMethodNameAndLineNumber(), msg);
        android.util.Log.v(APP_NAME, msg);
    }


    public static void i(String msg) {
        msg = injectInfo(getClassNameMethodNameAndLineNumber(), msg);
        android.util.Log.i(APP_NAME, msg);
    }

    public static void printStacktrace() {
        try {
            // Throws and catches an exception only to print the current call stack to standard
            // error.
            throw new ArithmeticException();
        } catch (ArithmeticException e) {
            e.printStackTrace();
        }
    }

    public static void t(String msg) {
        Toast.makeText(LorviRexApp.getInstance(), msg, Toast.LENGTH_SHORT).show();
    }
}
