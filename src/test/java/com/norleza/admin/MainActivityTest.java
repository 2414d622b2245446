/*
 * Checks what MainActivity sets up and how it reacts: the first load and user agent, the saved
 * server address, and the fmd_notify channel with its migration from the legacy fmd_alerts
 * channel. It also covers notification links, the back button and file downloads. Each test starts
 * the activity through Shell, or calls the static MainActivity.ensureChannel directly on the
 * application context.
 */
package com.norleza.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The bundled fmd_notify sound as an android.resource URI, which the tests expect wherever the
   * app supplies its own sound.
   */
  private static final Uri OURS = Uri.parse("android.resource://com.norleza.app/" + R.raw.fmd_notify);

  private final Context app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = app.getSystemService(NotificationManager.class);

  /**
   * Creates the old fmd_alerts channel before the app runs, so its importance, sound and vibration
   * are what the migration must read.
   */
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
    // With no legacy channel, the new channel has high importance and the bundled sound.
    assertEquals(OURS, ch.getSound());
  }

  @Test
  public void launchMigratesTheLegacyChannel() {
    legacyChannel(NotificationManager.IMPORTANCE_DEFAULT, Settings.System.DEFAULT_NOTIFICATION_URI, false);
    Shell.start();
    NotificationChannel ch = nm.getNotificationChannel("fmd_notify");
    // Importance and vibration come over from the legacy channel, but its system default sound is
    // swapped for the bundled one, and the legacy channel is deleted.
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
    // A muted legacy channel with no sound is copied as it is: importance none, sound null,
    // vibration on.
    assertEquals(NotificationManager.IMPORTANCE_NONE, ch.getImportance());
    assertNull(ch.getSound());
    assertTrue(ch.shouldVibrate());
  }

  @Test
  public void aCustomLegacySoundIsKept() {
    Uri custom = Uri.parse("content://media/internal/audio/media/7");
    legacyChannel(NotificationManager.IMPORTANCE_HIGH, custom, true);
    MainActivity.ensureChannel(app);
    // A sound other than the system default survives the migration.
    assertEquals(custom, nm.getNotificationChannel("fmd_notify").getSound());
    assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("fmd_notify").getImportance());
  }

  @Test
  public void anExistingChannelOnlyDropsTheLegacyOne() {
    MainActivity.ensureChannel(app);
    legacyChannel(NotificationManager.IMPORTANCE_NONE, null, false);
    // fmd_notify already exists, so this second call only deletes fmd_alerts and keeps the high
    // importance.
    MainActivity.ensureChannel(app);
    assertNull(nm.getNotificationChannel("fmd_alerts"));
    assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("fmd_notify").getImportance());
  }

  @Test
  public void aNotificationLinkOpensOnceAndOnlyWhenValid() {
    ActivityController<MainActivity> c = Shell.launch(new Intent(Intent.ACTION_MAIN).putExtra("link", "orders/15"));
    MainActivity a = c.get();
    // The link becomes a hash on SERVER, so orders/15 loads SERVER/#orders/15.
    assertEquals(Shell.SERVER + "/#orders/15", shadowOf(Shell.web(a)).getLastLoadedUrl());
    Shell.web(a).loadUrl(Shell.SERVER);
    // Redelivering the intent already handled, a link containing .. and one starting with / must
    // all load nothing.
    c.newIntent(a.getIntent());
    c.newIntent(new Intent().putExtra("link", "../x"));
    c.newIntent(new Intent().putExtra("link", "/orders"));
    assertEquals(Shell.SERVER, shadowOf(Shell.web(a)).getLastLoadedUrl());
    c.newIntent(new Intent().putExtra("link", "orders/16?tab=2"));
    // A query string is kept inside the hash.
    assertEquals(Shell.SERVER + "/#orders/16?tab=2", shadowOf(Shell.web(a)).getLastLoadedUrl());
  }

  @Test
  public void backStepsBackOnTheServerElseLeavesAndTellsTheReturn() {
    ActivityController<MainActivity> c = Shell.launch(new Intent(Intent.ACTION_MAIN));
    MainActivity a = c.get();
    shadowOf(Shell.web(a)).pushEntryToHistory(Shell.SERVER);
    shadowOf(Shell.web(a)).pushEntryToHistory(Shell.SERVER + "/#orders");
    a.getOnBackPressedDispatcher().onBackPressed();
    // With history, back steps the WebView back to SERVER and the task stays in front.
    assertEquals(Shell.SERVER, Shell.web(a).getUrl());
    assertFalse(shadowOf(a).isTaskMovedToBack());

    a.getOnBackPressedDispatcher().onBackPressed();
    // Without history, back moves the task behind and tells the page it is leaving.
    assertTrue(shadowOf(a).isTaskMovedToBack());
    assertEquals("window.FMDApp&&window.FMDApp.leaving&&window.FMDApp.leaving()", Shell.js(a));
    c.windowFocusChanged(false).windowFocusChanged(true);
    // Regaining focus after leaving reports resumed(true); a later focus cycle with no leaving in
    // between reports false.
    assertEquals("window.FMDApp&&window.FMDApp.resumed&&window.FMDApp.resumed(true)", Shell.js(a));
    c.windowFocusChanged(false).windowFocusChanged(true);
    assertEquals("window.FMDApp&&window.FMDApp.resumed&&window.FMDApp.resumed(false)", Shell.js(a));
  }

  @Test
  public void aServerFileIsDownloadedAndAnotherOpensOutside() {
    MainActivity a = Shell.start();
    CookieManager.getInstance().setCookie(Shell.SERVER, "sid=42");
    DownloadListener files = shadowOf(Shell.web(a)).getDownloadListener();
    files.onDownloadStart(Shell.SERVER + "/files/report.pdf", "UA/1", "attachment; filename=\"report.pdf\"",
        "application/pdf", 10);
    ShadowDownloadManager dm = shadowOf(a.getSystemService(DownloadManager.class));
    assertEquals(1, dm.getRequestCount());
    ShadowDownloadManager.ShadowRequest r = shadowOf(dm.getRequest(0));
    // A file on SERVER goes to DownloadManager with the site's cookie and the WebView's user agent
    // as request headers.
    assertTrue(r.getRequestHeaders().contains(Pair.create("Cookie", "sid=42")));
    assertTrue(r.getRequestHeaders().contains(Pair.create("User-Agent", "UA/1")));
    assertTrue(r.getDestination().getPath(),
        r.getDestination().getPath().endsWith(a.getExternalFilesDir("Download") + "/report.pdf"));
    assertEquals("بدأ تنزيل report.pdf", ShadowToast.getTextOfLatestToast());

    files.onDownloadStart("https://cdn.example/x.pdf", "UA/1", null, "application/pdf", 10);
    Intent view = shadowOf(a).getNextStartedActivity();
    // A file on another host is handed to an outside viewer with ACTION_VIEW and adds no download
    // request.
    assertEquals(Intent.ACTION_VIEW + " https://cdn.example/x.pdf", view.getAction() + " " + view.getData());
    assertEquals(1, dm.getRequestCount());
  }
}
