// Stand-in for Firebase's RemoteMessage, made from the Bundle of extras that a push arrives with.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
  private final Bundle bundle;

  public RemoteMessage(Bundle bundle) {
    this.bundle = bundle;
  }

  public String getMessageId() {
    return bundle.getString("google.message_id");
  }

  /** Every string extra that is not Firebase's own (google.* and gcm.*). */
  public Map<String, String> getData() {
    Map<String, String> data = new HashMap<>();
    for (String k : bundle.keySet()) {
      Object v = bundle.get(k);
      // Firebase also leaves out from, message_type and collapse_key; this stub keeps them as
      // data.
      if (v instanceof String && !k.startsWith("google.") && !k.startsWith("gcm.")) data.put(k, (String) v);
    }
    return data;
  }

  /** Null unless the push carries a notification title or body. */
  public Notification getNotification() {
    String title = bundle.getString("gcm.n.title"), body = bundle.getString("gcm.n.body");
    return title == null && body == null ? null : new Notification(title, body);
  }

  public static class Notification {
    private final String title, body;

    Notification(String title, String body) {
      this.title = title;
      this.body = body;
    }

    public String getTitle() {
      return title;
    }

    public String getBody() {
      return body;
    }
  }
}
