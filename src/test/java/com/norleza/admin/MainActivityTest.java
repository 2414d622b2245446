package com.norleza.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final Uri OURS = Uri.parse("android.resource://com.norleza.app/" + R.raw.fmd_notify);

  private final Context app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = app.getSystemService(NotificationManager.class);

  private void legacyChannel(int importance, Uri sound, boolean vibrate) {
    NotificationChannel old = new NotificationChannel("fmd_alerts", "old", importance);
    old.setSound(sound, null);
    old.enableVibration(vibrate);
    nm.createNotificationChannel(old);
  }

  @Test
  public void launchLoadsTheSiteAndSetsUp() {
    MainActivity a = Shell.start();
    assertEquals(Shell.SERVER, shadowOf(Shell.web(a)).getLastLoadedUrl());
    assertTrue(Shell.web(a).getSettings().getUserAgentString()
        .endsWith(" NORLEZAApp/1.0 FMDVer/1.2.3+123.d61bdda"));
    assertEquals(Shell.SERVER, a.getSharedPreferences("fmd_ui", Context.MODE_PRIVATE).getString("server", null));
    NotificationChannel ch = nm.getNotificationChannel("fmd_notify");
    assertEquals(NotificationManager.IMPORTANCE_HIGH, ch.getImportance());
    assertEquals(OURS, ch.getSound());
  }

  @Test
  public void launchMigratesTheLegacyChannel() {
    legacyChannel(NotificationManager.IMPORTANCE_DEFAULT, Settings.System.DEFAULT_NOTIFICATION_URI, false);
    Shell.start();
    NotificationChannel ch = nm.getNotificationChannel("fmd_notify");
    assertEquals(NotificationManager.IMPORTANCE_DEFAULT, ch.getImportance());
    assertEquals(OURS, ch.getSound());
    assertFalse(ch.shouldVibrate());
    assertNull(nm.getNotificationChannel("fmd_alerts"));
  }

  @Test
  public void aMutedSilentLegacyChannelStaysSo() {
    legacyChannel(NotificationManager.IMPORTANCE_NONE, null, true);
    MainActivity.ensureChannel(app);
    NotificationChannel ch = nm.getNotificationChannel("fmd_notify");
    assertEquals(NotificationManager.IMPORTANCE_NONE, ch.getImportance());
    assertNull(ch.getSound());
    assertTrue(ch.shouldVibrate());
  }

  @Test
  public void aCustomLegacySoundIsKept() {
    Uri custom = Uri.parse("content://media/internal/audio/media/7");
    legacyChannel(NotificationManager.IMPORTANCE_HIGH, custom, true);
    MainActivity.ensureChannel(app);
    assertEquals(custom, nm.getNotificationChannel("fmd_notify").getSound());
    assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("fmd_notify").getImportance());
  }

  @Test
  public void anExistingChannelOnlyDropsTheLegacyOne() {
    MainActivity.ensureChannel(app);
    legacyChannel(NotificationManager.IMPORTANCE_NONE, null, false);
    MainActivity.ensureChannel(app);
    assertNull(nm.getNotificationChannel("fmd_alerts"));
    assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("fmd_notify").getImportance());
  }

  @Test
  public void aNotificationLinkOpensOnceAndOnlyWhenValid() {
    ActivityController<MainActivity> c = Shell.launch(new Intent(Intent.ACTION_MAIN).putExtra("link", "orders/15"));
    MainActivity a = c.get();
    assertEquals(Shell.SERVER + "/#orders/15", shadowOf(Shell.web(a)).getLastLoadedUrl());
    Shell.web(a).loadUrl(Shell.SERVER);
    c.newIntent(a.getIntent());
    c.newIntent(new Intent().putExtra("link", "../x"));
    c.newIntent(new Intent().putExtra("link", "/orders"));
    assertEquals(Shell.SERVER, shadowOf(Shell.web(a)).getLastLoadedUrl());
    c.newIntent(new Intent().putExtra("link", "orders/16?tab=2"));
    assertEquals(Shell.SERVER + "/#orders/16?tab=2", shadowOf(Shell.web(a)).getLastLoadedUrl());
  }
}
