/*
 * A message whose getSeverity always returns IMessage.WARNING; other fields come from
 * AbstractMessage.
 */
package com.melletra.commons.message;

public class WarningMessage extends AbstractMessage {
  public WarningMessage(int code, String source, String message) {
    super(code, source, message);
  }

  @Override
  public int getSeverity() {
    return IMessage.WARNING;
  }
}
