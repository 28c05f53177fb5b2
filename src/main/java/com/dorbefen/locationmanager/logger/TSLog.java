/*
 * Gives the library one shared SLF4J logger plus helpers that build its message text: header makes
 * a boxed title block, boxRow makes a row under it, and error and warn put a marker in front of a
 * message.
 */
package com.dorbefen.locationmanager.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The location library's log: a shared logger and the box format of its multi-line entries.
 */
public class TSLog {

    public static final Logger logger = LoggerFactory.getLogger("TSLocationManager");

    private static final String BOX_LINE = "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550";

    private static int logLevel;
    private static int maxHistory;

    public static String header(String title) {
        // Starts and ends with a newline and spans three lines: top border, title, separator.
        return "\n\u2554" + BOX_LINE + "\n\u2551 " + title + "\n\u2560" + BOX_LINE + "\n";
    }

    public static String boxRow(String row) {
        return "\u255f\u2500 " + row + "\n";
    }

    public static String error(String message) {
        return "\u203c\ufe0f  " + message;
    }

    public static String warn(String message) {
        return "\u26a0\ufe0f  " + message;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setMaxHistory(int days) {
        maxHistory = days;
    }
}
