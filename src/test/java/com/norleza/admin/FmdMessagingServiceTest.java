/*
 * Feeds pushes built from Bundles straight into FmdMessagingService and reads back what
 * Robolectric's NotificationManager holds. The tests cover de-duplication by id, channel choice by
 * sound, dropping of empty pushes and the end-to-end broadcast receiver.
 */
package com.norleza.admin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FmdMessagingServiceTest {
  private final Context app = RuntimeEnvironment.getApplication();
  private final FmdMessagingService service = Robolectric.setupService(FmdMessagingService.class);

  private static RemoteMessage push(String... keysAndValues) {
    Bundle b = new Bundle();
    // Arguments alternate key and value, e.g. push("id", "m1") puts id=m1; an odd count throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < keysAndValues.length; i += 2) b.putString(keysAndValues[i], keysAndValues[i + 1]);
    return new RemoteMessage(b);
  }

  private List<Notification> posted() {
    return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  @Test
  public void aDataMessageIsShownOncePerId() {
    service.onMessageReceived(push("title", "New order", "body", "Order 15 is waiting", "id", "m1",
        "link", "orders/15", "tag", "orders"));
    // This push reuses id m1 from above, so it posts nothing even though it carries a new body.
    service.onMessageReceived(push("title", "New order", "body", "again", "id", "m1", "tag", "orders"));
    assertEquals(1, posted().size());
    Notification n = posted().get(0);
    assertEquals("fmd_notify", n.getChannelId());
    assertEquals("New order", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Order 15 is waiting", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  @Test
  public void soundPicksTheChannelAndAnEmptyMessageIsDropped() {
    // Title and body arrive as gcm.n.* notification fields, which getData leaves out; sound=silent
    // routes the push to fmd_silent.
    service.onMessageReceived(push("gcm.n.title", "Offer", "gcm.n.body", "Quiet", "sound", "silent"));
    // This push has only id and link, with no title or body, so nothing is posted for it.
    service.onMessageReceived(push("id", "m2", "link", "orders/1"));
    assertEquals(1, posted().size());
    assertEquals("fmd_silent", posted().get(0).getChannelId());
  }

  @Test
  public void theEndToEndBroadcastShowsTheNotification() throws Exception {
    app.sendBroadcast(new Intent(app, FmdE2eReceiver.class).putExtra("title", "E2E").putExtra("body", "Hello"));
    shadowOf(Looper.getMainLooper()).idle();
    // After the main looper delivers the broadcast, this polls up to 100 times 50 ms, about 5 s,
    // for the notification to be posted.
    for (int i = 0; i < 100 && posted().isEmpty(); i++) Thread.sleep(50);
    assertEquals(1, posted().size());
    assertEquals("E2E", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
  }
}
