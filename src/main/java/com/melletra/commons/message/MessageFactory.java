/*
 * Builds messages of each severity and converts them to and from JSON objects keyed severity,
 * code, source and message. getJSONObject writes those keys, and getMessages reads them back
 * through message, which maps the integer severity to the matching subclass, so a list survives a
 * round trip. printMessages writes a one-line summary per message to standard output.
 */
package com.melletra.commons.message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageFactory {
  public static IMessage debug(int code, String source, String message) {
    return new DebugMessage(code, source, message);
  }

  public static IMessage error(int code, String source, String message) {
    return new ErrorMessage(code, source, message);
  }

  public static JSONArray getJSONArray(List<IMessage> messages) throws JSONException {
    JSONArray array = new JSONArray();

    // A null list produces an empty array rather than an exception.
    if (messages != null) {
      for (IMessage msg : messages) {
        array.put(getJSONObject(msg));
      }
    }

    return array;
  }

  public static JSONObject getJSONObject(IMessage message) throws JSONException {
    JSONObject json = new JSONObject();

    json.put("severity", message.getSeverity());
    json.put("code", message.getCode());
    json.put("source", message.getSource());
    json.put("message", message.getMessage());

    return json;
  }

  public static List<IMessage> getMessages(JSONArray array) throws JSONException {
    List<IMessage> messages = new ArrayList<IMessage>();

    // A null array likewise yields an empty list.
    if (array != null) {
      for (int ii = 0; ii < array.length(); ii++) {
        JSONObject json = array.getJSONObject(ii);
        // Each element must be an object holding all four keys; a missing key or wrong type throws
        // JSONException and abandons the whole list.
        messages.add(message(json.getInt("severity"),
                             json.getInt("code"),
                             json.getString("source"),
                             json.getString("message")));
      }
    }

    return messages;
  }

  public static IMessage message(int severity, int code, String source, String message) {
    IMessage msg;

    switch(severity) {
    case IMessage.ERROR:
      msg = MessageFactory.error(code, source, message);
      break;
    case IMessage.WARNING:
      msg = MessageFactory.warning(code, source, message);
      break;
    case IMessage.DEBUG:
      msg = MessageFactory.debug(code, source, message);
      break;
    // Only 1, 2 and 3 are accepted; any other value, e.g. 0, throws instead of picking a default.
    default:
      throw new IllegalArgumentException("Invalid severity [" + severity + "]");
    }

    return msg;
  }

  public static void printMessages(List<IMessage> messages) {
    if (messages != null) {
      for (IMessage msg : messages) {
        // The code is zero-padded to five digits, so code 42 with text "hi" prints "- [00042] hi".
        System.out.println(String.format("- [%05d] %s", msg.getCode(), msg.getMessage()));
      }
    }
  }

  public static IMessage warning(int code, String source, String message) {
    return new WarningMessage(code, source, message);
  }
}
