package com.melletra.commons.log;

/**
 * Entry-point to log entries onto an output. Logging is performed via
 * calling methods in this class.
 */
public class Logster {
    private ILogOutput mOutput;

    /**
     * Output is not checked, so a null output fails with NullPointerException on the first log
     * call.
     */
    public Logster(ILogOutput output) {
      mOutput = output;
    }

    /**
     * No filtering or buffering: each call creates one item and writes it at once.
     */
    public void log(LogItem.Lvl level, int code, String group, String message) {
      mOutput.write(LogItem.create(level, code, group, message));
    }
}
