/*
 * Turns a test broadcast into a notification: onReceive hands the intent to a background thread,
 * which copies selected extras into a map, passes them to FmdMessagingService.show, then finishes
 * the broadcast.
 */
package com.norleza.admin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Receiver for end-to-end push tests.
 */
public class FmdE2eReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context ctx, Intent i) {
    // goAsync keeps the broadcast open after onReceive returns, until pr.finish runs.
    BroadcastReceiver.PendingResult pr = goAsync();
    // show may download an image over the network, so it runs off the main thread.
    new Thread(() -> deliverE2e(i, ctx, pr)).start();
  }

  /** Shows a notification built from the intent's extras, then finishes
   *  the pending broadcast. */
  private static void deliverE2e(Intent i, Context ctx,
                                 BroadcastReceiver.PendingResult pr) {
    try {
      Map<String, String> d = new HashMap<>();
      // Only extras that are present go into the map, so missing keys stay absent.
      for (String k : new String[]{"action", "sound", "kind", "campaign", "token", "user"})
        if (i.getStringExtra(k) != null) d.put(k, i.getStringExtra(k));
      // The finally block finishes the broadcast even if show throws.
      FmdMessagingService.show(ctx, i.getStringExtra("title"), i.getStringExtra("body"),
          i.getStringExtra("link"), i.getStringExtra("tag"), i.getStringExtra("id"),
          i.getStringExtra("image"), d);
    } finally { pr.finish(); }
  }
}
