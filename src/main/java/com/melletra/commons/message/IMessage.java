package com.melletra.commons.message;

/**
 * A message is used to report information to a user about a status or error resulting in
 * some kind of action. The message itself contains four elements: severity, code, source
 * and message.
 * 
 * Severity is a value that determines how important a message is. Whether it is merely
 * informational in nature or is indicative of a critical failure on the end user's part.
 * 
 * The code is a reference to how the message can be located. Codes can be searched for in
 * documentation and should prove useful to help inform a user or potential administrator
 * of the error or status.
 * 
 * The source of the message identifies who created it.
 * 
 * Finally, the message itself describes the error or status encountered.
 */
public interface IMessage {
  /**
   * These numbers are written to JSON and read back by MessageFactory, so changing one breaks
   * messages already stored. Any other value is rejected when read. Lower numbers are more severe:
   * ERROR is 1, DEBUG is 3.
   */
  static final int ERROR = 1;
  static final int WARNING = 2;
  static final int DEBUG = 3;

  int getCode();

  String getMessage();

  int getSeverity();

  /**
   * The source can be an arbitrary string that represents the user or system that created
   * the message. It could also represent a path of how the message got to where it is.
   * 
   * @return - the place from where the message originated.
   */
  String getSource();
}
