/*
 * Checks that campaign events reach the site's track endpoint. SiteStandIn serves HTTP on
 * Shell.SERVER's port, and the app is started once so its server address is saved. Each test then
 * counts and reads the JSON bodies that the app POSTs from a background thread.
 */
package com.norleza.admin;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.norleza.site.SiteStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CampaignTrackingTest {
  private SiteStandIn site;

  /**
   * Port 8765 must match Shell.SERVER so the app's POSTs land here; stopping the server in After
   * frees the port for the next test.
   */
  @Before
  public void startSite() throws Exception {
    site = SiteStandIn.start(8765);
    Shell.start();   // the app has run once and saved the server's address
  }

  @After
  public void stopSite() {
    site.stop();
  }

  /** Waits for the background thread's POSTs, then a little more for any extra one. */
  private void awaitTracked(int n) throws InterruptedException {
    // Polls up to 100 times 50 ms, about 5 s, for n bodies; the extra 300 ms gives a duplicate
    // time to arrive so the exact count catches it.
    for (int i = 0; i < 100 && site.tracked().size() < n; i++) Thread.sleep(50);
    Thread.sleep(300);
    assertEquals(n, site.tracked().size());
  }

  @Test
  public void anOpenedCampaignNotificationIsTrackedOnce() throws Exception {
    Shell.launch(new Intent(Intent.ACTION_MAIN).putExtra("fmd_campaign", "c9").putExtra("fmd_token", "tk")
        .putExtra("fmd_user", "u4").putExtra("fmd_track", "opened"));
    awaitTracked(1);
    JSONObject j = new JSONObject(site.tracked().get(0));
    // Each intent extra comes back under a one-letter key: fmd_campaign as c, fmd_user as u,
    // fmd_token as t and fmd_track as k.
    assertEquals("c9 u4 tk opened", j.getString("c") + " " + j.getString("u") + " " + j.getString("t")
        + " " + j.getString("k"));
  }

  @Test
  public void aShownCampaignPushIsDeliveredOnlyWithAToken() throws Exception {
    FmdMessagingService service = Robolectric.setupService(FmdMessagingService.class);
    Bundle b = new Bundle();
    b.putString("title", "Sale");
    b.putString("campaign", "c9");
    b.putString("user", "u4");
    // This first push has no id or token, so it must POST nothing; the same bundle is sent again
    // below with id and token added.
    service.onMessageReceived(new RemoteMessage(b));
    b.putString("id", "m2");
    b.putString("token", "tk");
    service.onMessageReceived(new RemoteMessage(b));
    awaitTracked(1);
    assertEquals("delivered", new JSONObject(site.tracked().get(0)).getString("k"));
  }
}
