/*
 * Holds the code, source and text shared by the severity subclasses, storing a null source or text
 * as an empty string; subclasses supply only getSeverity.
 */
package com.melletra.commons.message;

import com.melletra.commons.lang.StringUtils;

public abstract class AbstractMessage implements IMessage {
  private int mCode;
  private String mSource;
  private String mMessage;

  /**
   * Private, so every instance must pass through the three-argument constructor.
   */
  @SuppressWarnings("unused")
  private AbstractMessage() {}

  public AbstractMessage(int code, String source, String message) {
    mSource = StringUtils.ensureNonNull(source);
    mMessage = StringUtils.ensureNonNull(message);
    mCode = code;
  }

  @Override
  public int getCode() {
    return mCode;
  }

  @Override
  public String getMessage() {
    return mMessage;
  }

  @Override
  public String getSource() {
    return mSource;
  }

  @Override
  public String toString() {
    // For code 7, source "db" and text "x" this gives "[code=7] [source=db] [message=x]".
    return String.format("[code=%d] [source=%s] [message=%s]",
                         mCode,
                         mSource,
                         mMessage);
  }

}
