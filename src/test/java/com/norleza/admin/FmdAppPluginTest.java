package com.norleza.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FmdAppPluginTest {
  private final MainActivity a = Shell.start();

  private void answerPermission(int result) {
    ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, r.requestedPermissions[0]);
    if (result == PackageManager.PERMISSION_GRANTED) shadowOf(a).grantPermissions(r.requestedPermissions);
    a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {result});
    Shell.idle();
  }

  @Test
  public void pushEnableAsksAndAnswersTheToken() {
    assertTrue(Shell.navigate(a, "fmdadmin://push/enable"));
    answerPermission(PackageManager.PERMISSION_GRANTED);
    assertTrue(Shell.js(a), Shell.js(a).matches(
        "window\\.FMDApp&&window\\.FMDApp\\.push\\(\\{\"ok\":true,\"token\":\"\\w+\"\\}\\)"));
  }

  @Test
  public void pushEnableRefusedAnswersDenied() {
    Shell.navigate(a, "fmdadmin://push/enable");
    answerPermission(PackageManager.PERMISSION_DENIED);
    assertEquals("window.FMDApp&&window.FMDApp.push({\"ok\":false,\"reason\":\"denied\"})", Shell.js(a));
  }

  @Test
  public void pushEnableFromAnotherSiteDoesNothing() {
    Shell.web(a).loadUrl("https://other.example/");
    assertTrue(Shell.navigate(a, "fmdadmin://push/enable"));
    assertNull(shadowOf(a).getLastRequestedPermission());
    assertNull(Shell.js(a));
  }
}
