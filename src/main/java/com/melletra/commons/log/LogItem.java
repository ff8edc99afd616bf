package com.melletra.commons.log;

/**
 * Generic logging item including all information included within an entry.
 * 
 */
public class LogItem {
	/**
	 * The fields are public and mutable and keep what was passed, including nulls.
	 */
	public Lvl mLevel;
	public int mCode;
	public String mGroup;
	public String mMessage;

	/**
	 * Importance level of a log entry.
	 */
	public enum Lvl {
		DBG, INF, WARN, ERR
	}

	public LogItem(Lvl level, int code, String group, String message) {
		mLevel = level;
		mCode = code;
		mGroup = group;
		mMessage = message;
	}
	
	/**
	 * Same as the constructor; Logster builds every item through it.
	 */
	public static LogItem create(Lvl level, int code, String group, String message) {
	  return new LogItem(level, code, group, message);
	}
}
