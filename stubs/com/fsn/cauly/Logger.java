// Stand-in for the Cauly ad SDK, which no registry serves: its log level setting.
package com.fsn.cauly;

public class Logger {
    public enum LogLevel { Debug }

    /** The stand-in logs nothing of its own. */
    public static void setLogLevel(LogLevel level) {
    }
}
