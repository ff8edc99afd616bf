package com.melletra.commons.log;

/**
 * Describes an output location to write log items to.
 */
public interface ILogOutput {
  /**
   * Logster passes every item on whatever its level, so any filtering by level must happen here.
   */
  void write(LogItem item);
}
