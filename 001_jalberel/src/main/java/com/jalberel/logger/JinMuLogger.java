/*
 * Sends each message through a formatter with a level label, then writes it to the Android log
 * under a settable tag.
 */
package com.jalberel.logger;

import android.util.Log;

public class JinMuLogger {
    /**
     * Every later log call reads this tag, so setTag affects only calls made after it.
     */
    private String tag = "JinMu";

    private final JinMuLoggerFormatter formatter;

    public JinMuLogger() {
        formatter = new JinMuLoggerFormatter();
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
    /**
     * Each level method differs only in its label; all write with Log.i.
     */
    public void info(String content) {
        String msg= formatter.formatContent("INFO", content);
        Log.i(tag, msg);
    }

    public void debug(String content) {
        String msg= formatter.formatContent("DEBUG", content);
        Log.i(tag, msg);
    }

    public void verbose(String content) {
        String msg= formatter.formatContent("VERBOSE", content);
        Log.i(tag, msg);
    }

    public void warn(String content) {
        String msg= formatter.formatContent("WARN", content);
        Log.i(tag, msg);
    }

    public void error(String content) {
        String msg= formatter.formatContent("ERROR", content);
        Log.i(tag, msg);
    }
}
