package com.norleza.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FmdAppPluginTest {
  /**
   * Matches the whole push answer with any word-character token; a token made of 32 hex characters
   * fits \w+.
   */
  private static final String PUSH_TOKEN =
      "window\\.FMDApp&&window\\.FMDApp\\.push\\(\\{\"ok\":true,\"token\":\"\\w+\"\\}\\)";

  private final ActivityController<MainActivity> c = Shell.launch(new Intent(Intent.ACTION_MAIN));
  private final MainActivity a = c.get();
  private final SharedPreferences prefs = a.getSharedPreferences("fmd_ui", Context.MODE_PRIVATE);
  private final ClipboardManager clip = a.getSystemService(ClipboardManager.class);

  /** The data of the plugin call's answer, window.Capacitor.fromNative({...}). */
  private JSONObject answer() throws Exception {
    String js = Shell.js(a);
    assertTrue(js, js.startsWith("window.Capacitor.fromNative("));
    // Takes the text between the first '(' and the last character, e.g.
    // fromNative({"success":true,...}) gives the object inside.
    JSONObject r = new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
    assertTrue(js, r.getBoolean("success"));
    // Null when the answer carries no data, so callers that only need success may ignore the
    // return value.
    return r.optJSONObject("data");
  }

  private String otp(String clipText) {
    clip.setPrimaryClip(ClipData.newPlainText("sms", clipText));
    Shell.navigate(a, "fmdadmin://otp/clip");
    return Shell.js(a);
  }

  @Test
  public void aServerPageLoadSendsTheTokenSilentlyAndShellReadyResolves() throws Exception {
    shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // A page on another origin must get nothing evaluated; only a load under SERVER sends the
    // token without being asked.
    Shell.pageAt(a, "https://other.example/");
    assertNull(Shell.js(a));
    Shell.pageAt(a, Shell.SERVER + "/orders");
    assertTrue(Shell.js(a), Shell.js(a).matches(PUSH_TOKEN));
    Shell.call(a, "shellReady", "{}");
    answer();
  }

  @Test
  public void themeColoursTheBarsAndSavesThemeAndLanguage() {
    assertTrue(Shell.navigate(a, "fmdadmin://theme/dark?bg=1363F3&lang=en"));
    // bg=1363F3 comes back as the opaque colour 0xFF1363F3 on both system bars and on the WebView
    // background.
    assertEquals(0xFF1363F3, a.getWindow().getStatusBarColor());
    assertEquals(0xFF1363F3, a.getWindow().getNavigationBarColor());
    assertEquals(0xFF1363F3, shadowOf(Shell.web(a)).getBackgroundColor());
    assertEquals("dark en", prefs.getString("theme", null) + " " + prefs.getString("lang", null));

    Shell.navigate(a, "fmdadmin://theme/light?bg=12345&lang=fr");
    // With the five-digit bg and lang=fr, the status bar is white, theme is saved as light and
    // lang stays en.
    assertEquals(0xFFFFFFFF, a.getWindow().getStatusBarColor());
    assertEquals("light en", prefs.getString("theme", null) + " " + prefs.getString("lang", null));
  }

  @Test
  public void themeFromAnotherSiteIsConsumedAndIgnored() {
    Shell.web(a).loadUrl("https://other.example/");
    // The URL is still consumed, so the WebView does not load it, but a page off SERVER changes no
    // colour and saves nothing.
    assertTrue(Shell.navigate(a, "fmdadmin://theme/dark?bg=1363F3&lang=en"));
    assertEquals(0xFFFFFFFF, a.getWindow().getStatusBarColor());
    assertNull(prefs.getString("theme", null));
  }

  @Test
  public void getPrefsAnswersThePageSettings() throws Exception {
    // The vibrate ringer mode is what getPrefs later reports as silent true.
    a.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    Shell.navigate(a, "fmdadmin://theme/dark?lang=en");
    Shell.call(a, "getPrefs", "{}");
    JSONObject p = answer();
    assertEquals("en dark true 1.2.3 123", p.getString("lang") + " " + p.getString("theme") + " "
        + p.getBoolean("silent") + " " + p.getString("version") + " " + p.getInt("build"));
    assertEquals(MainActivity.launchAt, p.getLong("launchAt"));
  }

  @Test
  public void bootHandsBackTheSavedStateAsJson() {
    Shell.call(a, "saveBoot", "{\"json\":\"{\\\"tab\\\":2}\"}");
    // A 4000-character value leaves the earlier save in place, while the short invalid one below
    // replaces it and boot then answers null.
    Shell.call(a, "saveBoot", "{\"json\":\"" + "x".repeat(4000) + "\"}");
    Shell.navigate(a, "fmdadmin://boot");
    assertEquals("window.FMDApp&&window.FMDApp.boot&&window.FMDApp.boot({\"tab\":2})", Shell.js(a));
    Shell.call(a, "saveBoot", "{\"json\":\"not json\"}");
    Shell.navigate(a, "fmdadmin://boot");
    assertEquals("window.FMDApp&&window.FMDApp.boot&&window.FMDApp.boot(null)", Shell.js(a));
  }

  @Test
  public void otpReadsSixDigitsFromTheClipboard() {
    // Arabic-Indic digits in the clip come back as ASCII digits; seven digits in a row give an
    // empty code.
    assertEquals("window.FMDApp&&window.FMDApp.otp&&window.FMDApp.otp('123456')", otp("رمزك ١٢٣٤٥٦"));
    assertEquals("window.FMDApp&&window.FMDApp.otp&&window.FMDApp.otp('')", otp("1234567"));
  }

  @Test
  public void otpWaitsForTheWindowFocus() {
    // A second start whose window has not gained focus yet.
    ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity b = second.get();
    clip.setPrimaryClip(ClipData.newPlainText("sms", "code 654321"));
    Shell.navigate(b, "fmdadmin://otp/clip");
    // The window has no focus yet, so nothing runs until windowFocusChanged(true) and an idle
    // deliver the code.
    assertNull(Shell.js(b));
    second.windowFocusChanged(true);
    Shell.idle();
    assertEquals("window.FMDApp&&window.FMDApp.otp&&window.FMDApp.otp('654321')", Shell.js(b));
  }

  @Test
  public void otpClearEmptiesOnlyACode() {
    // Four digits are not a code, so this clip survives the clear; the six-digit one below is
    // removed.
    clip.setPrimaryClip(ClipData.newPlainText("note", "call 0100"));
    Shell.navigate(a, "fmdadmin://otp/clear");
    assertTrue(clip.hasPrimaryClip());
    clip.setPrimaryClip(ClipData.newPlainText("sms", "code 123456"));
    Shell.navigate(a, "fmdadmin://otp/clear");
    assertFalse(clip.hasPrimaryClip());
  }

  private void answerPermission(int result) {
    ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, r.requestedPermissions[0]);
    // Granting in the shadow as well keeps checkSelfPermission in step with the result handed to
    // the activity.
    if (result == PackageManager.PERMISSION_GRANTED) shadowOf(a).grantPermissions(r.requestedPermissions);
    a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {result});
    Shell.idle();
  }

  @Test
  public void pushEnableAsksAndAnswersTheToken() {
    assertTrue(Shell.navigate(a, "fmdadmin://push/enable"));
    answerPermission(PackageManager.PERMISSION_GRANTED);
    // A granted request answers with the token, in the same form as a server page load.
    assertTrue(Shell.js(a), Shell.js(a).matches(PUSH_TOKEN));
  }

  @Test
  public void pushEnableRefusedAnswersDenied() {
    Shell.navigate(a, "fmdadmin://push/enable");
    answerPermission(PackageManager.PERMISSION_DENIED);
    assertEquals("window.FMDApp&&window.FMDApp.push({\"ok\":false,\"reason\":\"denied\"})", Shell.js(a));
  }
}
