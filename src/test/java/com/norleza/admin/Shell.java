/*
 * Test helpers that start MainActivity under Robolectric and drive the page's end of Capacitor.
 * Tests launch through launch or start, which install a WebView package first, focus the window
 * and drain the loopers. After that, call, navigate and pageAt feed page events in, and js reads
 * back the last script the app ran. Every helper that triggers work ends with idle, so assertions
 * see its results.
 */
package com.norleza.admin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.WebViewListener;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.List;

/** Starts MainActivity as Android does and plays the page's side of the bridge. */
final class Shell {
  /** The site's address in src/main/assets/capacitor.config.json. */
  static final String SERVER = "http://localhost:8765";

  private Shell() {}

  /** The device's System WebView, without which Capacitor refuses to start. */
  static void installWebView() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "124.0.6367.82";
    // This must happen before the activity is built, which is why launch calls it first.
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  static ActivityController<MainActivity> launch(Intent intent) {
    installWebView();
    // The window gains focus once shown, as on a device.
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup()
        .windowFocusChanged(true);
    // Drains the work posted by create, resume and focus, so the first load and setup are done
    // when this returns.
    idle();
    return c;
  }

  static MainActivity start() {
    return launch(new Intent(Intent.ACTION_MAIN)).get();
  }

  static WebView web(MainActivity a) {
    return a.getBridge().getWebView();
  }

  /**
   * The WebView has loaded url and finished the page. Capacitor's WebViewClient tells the bridge's
   * listeners so only at progress 100, which Robolectric's WebView never reports: they are told here.
   */
  @SuppressWarnings("unchecked")
  static void pageAt(MainActivity a, String url) throws ReflectiveOperationException {
    web(a).loadUrl(url);
    // The bridge's listener list is read by reflection, and onPageLoaded is then called on each
    // listener in list order.
    Method listeners = Bridge.class.getDeclaredMethod("getWebViewListeners");
    listeners.setAccessible(true);
    for (WebViewListener l : (List<WebViewListener>) listeners.invoke(a.getBridge())) l.onPageLoaded(web(a));
    idle();
  }

  /** The page calls a method of the FmdApp plugin, as Capacitor's JavaScript does. */
  static void call(MainActivity a, String method, String options) {
    MessageHandler h = (MessageHandler) shadowOf(web(a)).getJavascriptInterface("androidBridge");
    // Mimics Capacitor's message JSON with a fixed callbackId of 7; options is inserted raw and
    // must be JSON text, e.g. "{}".
    h.postMessage("{\"callbackId\":\"7\",\"pluginId\":\"FmdApp\",\"methodName\":\"" + method
        + "\",\"options\":" + options + "}");
    idle();
  }

  /** The page navigates to an fmdadmin:// URL; returns whether the bridge consumed it. */
  static boolean navigate(MainActivity a, String url) {
    // Calls the bridge's WebViewClient directly, as the WebView would, instead of loading the URL.
    boolean consumed = a.getBridge().getWebViewClient().shouldOverrideUrlLoading(web(a), url);
    idle();
    return consumed;
  }

  /** What the app last ran in the page. */
  static String js(MainActivity a) {
    // Null until the app has evaluated any script, which tests use to assert that nothing ran.
    return shadowOf(web(a)).getLastEvaluatedJavascript();
  }

  /** Lets the plugin thread and then the main thread finish what was posted to them. */
  static void idle() {
    // Three rounds let a hand-off from the plugin thread to the main thread and back settle; a
    // longer chain would still be pending afterwards.
    for (int round = 0; round < 3; round++) {
      for (Looper l : ShadowLooper.getAllLoopers()) if (l != Looper.getMainLooper()) shadowOf(l).idle();
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
