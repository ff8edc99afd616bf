/*
 * A message whose getSeverity always returns IMessage.DEBUG; other fields come from
 * AbstractMessage.
 */
package com.melletra.commons.message;

public class DebugMessage extends AbstractMessage{
  public DebugMessage(int code, String source, String message) {
    super(code, source, message);
  }

  @Override
  public int getSeverity() {
    return IMessage.DEBUG;
  }
}
