// Stand-in for the Cauly ad SDK, which no registry serves: its log level setting.
package com.fsn.cauly;

public class Logger {
    public enum LogLevel { Debug }

    private static LogLevel logLevel;

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }
}
