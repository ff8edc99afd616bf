/*
 * A message whose getSeverity always returns IMessage.ERROR; other fields come from
 * AbstractMessage.
 */
package com.melletra.commons.message;

public class ErrorMessage extends AbstractMessage {
  public ErrorMessage(int code, String source, String message) {
    super(code, source, message);
  }

  @Override
  public int getSeverity() {
    return IMessage.ERROR;
  }
}
