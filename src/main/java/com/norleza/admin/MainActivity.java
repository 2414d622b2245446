package com.norleza.admin;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

public class MainActivity extends BridgeActivity {

  static long launchAt = 0; // وقت الإطلاق
  private SplashScreenViewProvider splashView; // مزوّد شاشة الإقلاع
  private boolean shellIsReady = false; // صفحة الخادم حمّلت
  private boolean visualReady = false; // صفحة الخادم انرسمت فعلاً

  @Override
  public void onCreate(Bundle savedInstanceState) {
    launchAt = System.currentTimeMillis();

    // شاشة الإقلاع بتضل لحد ما صفحة الخادم تنرسم، وبحد أقصى ١٠ ثواني.
    SplashScreen splash = SplashScreen.installSplashScreen(this);
    // The splash is removed now if the page has already drawn. Otherwise it stays until
    // onShellReady draws it, or for at most 10 seconds.
    splash.setOnExitAnimationListener(view -> {
      splashView = view;
      if (visualReady) removeSplash();
      else view.getView().postDelayed(this::removeSplash, 10000);
    });

    getSharedPreferences(FmdAppPlugin.PREFS, MODE_PRIVATE);

    // Registered before super.onCreate, which builds the bridge and its plugins.
    registerPlugin(FmdAppPlugin.class);

    // The launcher is registered during onCreate, before the activity starts, as the result API
    // requires.
    notifPermission = registerForActivityResult(
      new ActivityResultContracts.RequestPermission(), granted -> {
        if (granted) sendToken(false);
        else reply(false, "denied", null);
      });

    super.onCreate(savedInstanceState);

    ensureChannel(this);

    WebView web = getBridge().getWebView();
    web.setBackgroundColor(0xFFFFFFFF);
    // الشريطان أبيض بلون الصفحة.
    setBars(false, 0xFFFFFFFF);
    // علامة التطبيق ونسخته بالـUser-Agent.
    web.getSettings().setUserAgentString(
      web.getSettings().getUserAgentString()
        + " NORLEZAApp/1.0 FMDVer/1.2.3+123.d61bdda");
    // تشغيل الصوت بالويب بلا حركة مستخدم.
    web.getSettings().setMediaPlaybackRequiresUserGesture(false);
    // ملفات الخادم بتنزل بمدير التنزيلات، وغيرها بيفتح بتطبيق مناسب.
    web.setDownloadListener((url, ua, disposition, mime, len) ->
        download(url, ua, disposition, mime));

    // الجاهزية = صفحة الخادم خلصت تحميل.
    getBridge().addWebViewListener(new WebViewListener() {
      @Override
      public void onPageLoaded(WebView view) {
        if (isServerPage(view.getUrl())) onShellReady();
        // On each server page load the token is resent silently, but only when push is already
        // allowed.
        if (isServerPage(view.getUrl()) && pushReady()) sendToken(true);
      }
    });

    // زر الرجوع: بيرجع خطوة لو الصفحة السابقة من الخادم، وإلا بيبلّغ الصفحة
    // وبيصغّر التطبيق.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        WebView w = getBridge().getWebView();
        WebBackForwardList list = w.copyBackForwardList();
        int i = list.getCurrentIndex();
        // Only a previous entry on the server is stepped back to. Anything else leaves the app.
        if (i > 0 && isServerPage(list.getItemAtIndex(i - 1).getUrl()))
          w.goBack();
        else {
          leftByBack = true; // خروج بزر الرجوع
          if (isServerPage(w.getUrl()))
            w.evaluateJavascript("window.FMDApp&&window.FMDApp.leaving&&"
              + "window.FMDApp.leaving()", null);
          moveTaskToBack(true);
        }
      }
    });

    // بنحفظ عنوان الخادم بالإعدادات.
    getSharedPreferences(FmdAppPlugin.PREFS, MODE_PRIVATE).edit()
      .putString("server", serverUrl()).apply();

    openLink(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Stores the new intent so getIntent() returns the latest one, not the launch intent.
    setIntent(intent);
    openLink(intent);
  }

  /** عنوان الخادم من إعداد الـplugin ‏FmdApp (serverUrl)؛ فاضي لو مش محدد. */
  String serverUrl() {
    String u = getBridge().getConfig()
      .getPluginConfiguration("FmdApp").getString("serverUrl", "");
    return u == null ? "" : u;
  }

  /** بس صفحات الخادم بتستلم جسور التطبيق. */
  boolean isServerPage(String url) {
    String base = serverUrl();
    // An empty server address never matches. Otherwise the URL must equal the base or continue
    // with "/" or "#", so a host that merely begins with the same text (base + "x.com") is not
    // treated as a server page.
    return !base.isEmpty() && url != null
      && (url.equals(base) || url.startsWith(base + "/") || url.startsWith(base + "#"));
  }

  // رابط السياق من الإشعار: مسار قصير وكويري اختياري، بيتفتح بعد # بصفحة الخادم.
  static final java.util.regex.Pattern LINK =
    java.util.regex.Pattern.compile(
      "^[a-z][a-z0-9\\-]*(/[A-Za-z0-9_.:\\-]{1,80}){0,2}(\\?[a-z_=&0-9\\-]{0,80})?$");

  private void openLink(Intent intent) {
    if (intent == null || intent.getExtras() == null) return;
    // تسجيل فتح إشعار الحملة.
    String camp = intent.getStringExtra("fmd_campaign");
    if (camp != null) {
      String tok = intent.getStringExtra("fmd_token");
      String who = intent.getStringExtra("fmd_user");
      String kind = intent.getStringExtra("fmd_track");
      // Removing the extra stops a re-delivered intent from tracking the same campaign again.
      intent.removeExtra("fmd_campaign"); // حارس: ما يعيد الحملة
      Context app = getApplicationContext();
      // The application context keeps the background thread from holding the activity.
      new Thread(() ->
        FmdMessagingService.track(app, camp, who, tok, kind)).start();
    }
    String link = intent.getStringExtra("link");
    if (link == null || !LINK.matcher(link).matches()) return;
    if (serverUrl().isEmpty()) return; // ما في عنوان خادم
    // Removing the link stops a re-delivered intent from reopening it.
    intent.removeExtra("link"); // حارس من التكرار
    getBridge().getWebView().loadUrl(serverUrl() + "/#" + link);
  }

  /** قناة الإشعارات. */
  static final String CHANNEL = "fmd_notify";

  /**
   * بتنشئ قناة الإشعارات، وبتنقل إعدادات القناة القديمة fmd_alerts لو موجودة
   * وبعدين بتحذفها.
   */
  static void ensureChannel(Context c) {
    // Notification channels exist only from API 26.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    if (nm == null) return;
    // The channel already exists, so only a leftover old channel still needs removing.
    if (nm.getNotificationChannel(CHANNEL) != null) {
      nm.deleteNotificationChannel("fmd_alerts"); // حذف القناة القديمة
      return;
    }
    // الأهمية: كتم القناة القديمة بينحفظ، وإلا الأقل بين القديمة والعالية.
    NotificationChannel old = nm.getNotificationChannel("fmd_alerts");
    // This test compares two fixed strings, so the channel name and description are picked from
    // those strings alone, never from the running package.
    boolean admin = "com.example.app".endsWith(".admin");
    int importance = NotificationManager.IMPORTANCE_HIGH;
    // Muted (IMPORTANCE_NONE) stays muted. Otherwise the lower value wins, e.g. old DEFAULT (3)
    // against HIGH (4) gives 3.
    if (old != null)
      importance = old.getImportance() == NotificationManager.IMPORTANCE_NONE
        ? NotificationManager.IMPORTANCE_NONE
        : Math.min(old.getImportance(), importance);
    NotificationChannel ch = new NotificationChannel(CHANNEL,
      admin ? "تنبيهات الإدارة" : "إشعارات مثال", importance);
    ch.setDescription(admin
      ? "الطلبات الجديدة والقرارات اللي مستنياك والعمليات الجماعية والأعطال"
      : "طلباتك والردود والمواعيد والاستشارات");

    // الصوت: صوتنا، إلا لو القناة القديمة مكتومة أو صوتها غير الافتراضي.
    android.media.AudioAttributes attrs = new android.media.AudioAttributes.Builder()
      .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
      .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    Uri ours = Uri.parse(
      "android.resource://" + c.getPackageName() + "/" + R.raw.fmd_notify);
    Uri sound;
    // An old channel with no sound stays silent, one on the system default gets our sound, and a
    // custom sound is kept.
    if (old == null) sound = ours; // قناة جديدة: صوتنا
    else {
      sound = old.getSound(); // null: مكتومة
      if (sound != null && sound.equals(Settings.System.DEFAULT_NOTIFICATION_URI)) sound = ours;
    }
    // Audio attributes are passed only together with a sound.
    ch.setSound(sound, sound == null ? null : attrs);
    ch.enableLights(true);
    ch.setLightColor(0xFF1363F3);
    ch.enableVibration(old == null || old.shouldVibrate());
    nm.createNotificationChannel(ch);
    // The old channel is deleted only after the new one exists, so its settings were read first.
    if (old != null) nm.deleteNotificationChannel("fmd_alerts");
  }

  /** Firebase مهيّأ؟ */
  private boolean firebaseReady() {
    return !FirebaseApp.getApps(this).isEmpty();
  }

  /** الإشعارات مسموحة ومفعّلة؟ (مع إذن أندرويد 13+) */
  private boolean pushReady() {
    if (!firebaseReady()) return false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (ContextCompat.checkSelfPermission(this,
          Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
        return false;
    }
    return NotificationManagerCompat.from(this).areNotificationsEnabled();
  }

  private ActivityResultLauncher<String> notifPermission;

  boolean leftByBack = false;

  // صفحة الخادم حمّلت: شاشة الإقلاع بتنزل بعد أول رسم للصفحة.
  void onShellReady() {
    runOnUiThread(() -> {
      // Repeated server page loads must not register another draw callback.
      if (shellIsReady) return;
      shellIsReady = true;
      // The callback fires once the page content has actually been drawn, not merely loaded.
      getBridge().getWebView().postVisualStateCallback(1, new WebView.VisualStateCallback() {
        @Override
        public void onComplete(long requestId) {
          visualReady = true;
          removeSplash();
        }
      });
    });
  }

  /** تنزيل شاشة الإقلاع — مرة وحدة بس، من أي حدث بيوصل أول. */
  private void removeSplash() {
    // Clearing the field first makes this a no-op on the second caller, whether that is the timer
    // or the draw callback.
    SplashScreenViewProvider v = splashView;
    splashView = null;
    if (v != null) v.remove();
  }

  /** بيبعت بيانات الإقلاع (JSON) لصفحة الخادم. */
  void replyBoot(String json) {
    runOnUiThread(() -> {
      WebView w = getBridge().getWebView();
      if (!isServerPage(w.getUrl())) return;
      String safe = "null";
      // Parsing and re-serialising means only JSON object text is passed to boot(). Empty, null or
      // unparsable input sends null instead.
      try { if (json != null && !json.isEmpty()) safe = new org.json.JSONObject(json).toString(); }
      catch (Exception ignore) {}
      w.evaluateJavascript("window.FMDApp&&window.FMDApp.boot&&window.FMDApp.boot(" + safe + ")", null);
    });
  }

  /** طلب OTP ناطر رجوع الفوكس. */
  boolean otpWaiting = false;
  boolean focusLost = false;

  /**
   * بيرجع رقم OTP (٦ أرقام) من الكليب إذا موجود — بيقبل الأرقام العربية،
   * والنص لحد ٢٠٠٠ حرف.
   */
  String clipCode() {
    try {
      android.content.ClipboardManager cm = (android.content.ClipboardManager)
        getSystemService(Context.CLIPBOARD_SERVICE);
      android.content.ClipData c = cm != null ? cm.getPrimaryClip() : null;
      if (c == null || c.getItemCount() == 0) return "";
      CharSequence t = c.getItemAt(0).coerceToText(this);
      if (t == null || t.length() > 2000) return "";
      StringBuilder b = new StringBuilder(t.length());
      for (int i = 0; i < t.length(); i++) {
        char ch = t.charAt(i);
        // Arabic-Indic (U+0660–0669) and Extended Arabic-Indic (U+06F0–06F9) digits are mapped to
        // ASCII, so "رمزك ١٢٣٤٥٦" reads as "123456".
        if (ch >= '\u0660' && ch <= '\u0669') ch = (char) (ch - '\u0660' + '0');
        else if (ch >= '\u06f0' && ch <= '\u06f9') ch = (char) (ch - '\u06f0' + '0');
        b.append(ch);
      }
      // The lookarounds demand exactly six digits in a row: "1234567" gives no match. Only the
      // first match is returned.
      java.util.regex.Matcher m = java.util.regex.Pattern
        .compile("(?<![0-9])([0-9]{6})(?![0-9])").matcher(b);
      return m.find() ? m.group(1) : "";
    } catch (Exception e) { return ""; }
  }

  /** ردّ الكود من الكليب للصفحة — بس لما النافذة بالفوكس. */
  void replyOtp() {
    runOnUiThread(() -> {
      WebView w = getBridge().getWebView();
      if (!isServerPage(w.getUrl())) return;
      // النافذة مش بالفوكس — بنرد لما يرجع الفوكس.
      if (!hasWindowFocus()) { otpWaiting = true; android.util.Log.i("FmdOtp", "wait focus"); return; }
      String code = clipCode();
      android.util.Log.i("FmdOtp", "reply found=" + !code.isEmpty());
      // الكود أرقام فقط — أي شي تاني ممنوع يطلع
      if (!code.matches("\\d{6}")) code = "";
      w.evaluateJavascript("window.FMDApp&&window.FMDApp.otp&&window.FMDApp.otp('" + code + "')", null);
    });
  }

  // رجوع النافذة للفوكس بعد ما فقدته: بنبلّغ صفحة الخادم.
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (!hasFocus) { focusLost = true; return; }
    // طلب OTP عالق — ردّ هلق
    if (otpWaiting) { otpWaiting = false; replyOtp(); }
    if (!focusLost) return;
    focusLost = false;
    WebView w = getBridge().getWebView();
    // This is true only if the app was left with the back button since the last focus loss.
    boolean fresh = leftByBack; // طلع بزر الرجوع؟
    leftByBack = false;
    if (isServerPage(w.getUrl()))
      w.evaluateJavascript("window.FMDApp&&window.FMDApp.resumed&&window.FMDApp.resumed(" + fresh + ")", null);
  }

  /** بيمسح الكليب — بس لما يكون فيه كود فعلاً. */
  void clearOtpClip() {
    runOnUiThread(() -> {
      if (!isServerPage(getBridge().getWebView().getUrl())) return;
      // The clipboard is cleared only when it actually holds a six-digit code.
      if (clipCode().isEmpty()) return;
      try {
        android.content.ClipboardManager cm = (android.content.ClipboardManager)
          getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        // clearPrimaryClip exists from API 28. Older versions overwrite the clip with empty text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) cm.clearPrimaryClip();
        else cm.setPrimaryClip(android.content.ClipData.newPlainText("", ""));
      } catch (Exception ignore) {}
    });
  }

  /**
   * بيلوّن شريط الحالة وشريط التنقل وخلفية الويب، والأيقونات غامقة إلا لو dark.
   */
  void setBars(boolean dark, int color) {
    getWindow().setStatusBarColor(color);
    getWindow().setNavigationBarColor(color);
    WindowInsetsControllerCompat c =
      WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    // Light appearance means dark icons, used when the bars are not dark.
    c.setAppearanceLightStatusBars(!dark);
    c.setAppearanceLightNavigationBars(!dark);
    getBridge().getWebView().setBackgroundColor(color);
  }

  void enablePush() {
    if (!firebaseReady()) { reply(false, "nofirebase", null); return; }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
          != PackageManager.PERMISSION_GRANTED) {
        // The permission result continues in the notifPermission callback.
        notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
        return;
      }
    }
    // الإشعارات مطفية من إعدادات التطبيق.
    if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
      reply(false, "denied", null);
      return;
    }
    sendToken(false);
  }

  /** بيجيب توكن FCM ويبعته للصفحة؛ silent ما بيبلّغ عن الفشل. */
  private void sendToken(boolean silent) {
    try {
      // getInstance can throw if Firebase is not set up. That failure is caught below.
      FirebaseMessaging.getInstance().getToken()
        .addOnCompleteListener(task -> {
          if (task.isSuccessful() && task.getResult() != null) {
            reply(true, null, task.getResult());
          } else if (!silent) {
            reply(false, "token", null);
          }
        });
    } catch (Exception e) {
      if (!silent) reply(false, "token", null);
    }
  }

  private void reply(boolean ok, String reason, String token) {
    runOnUiThread(() -> {
      WebView w = getBridge().getWebView();
      // The reply is dropped if the WebView has left the server.
      if (!isServerPage(w.getUrl())) return;
      org.json.JSONObject o = new org.json.JSONObject();
      try {
        o.put("ok", ok);
        if (reason != null) o.put("reason", reason);
        if (token != null) o.put("token", token);
      } catch (Exception ignore) {}
      w.evaluateJavascript("window.FMDApp&&window.FMDApp.push(" + o + ")", null);
    });
  }

  /** ملفات الخادم بتنزل بمدير التنزيلات مع الكوكيز؛ غيرها بيفتح بتطبيق خارجي. */
  private void download(String url, String ua, String disposition, String mime) {
    // Non-server URLs get no cookies and open in an external app. If no app can handle them,
    // nothing happens.
    if (!isServerPage(url)) {
      try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
      catch (ActivityNotFoundException ignore) {}
      return;
    }
    final String name = android.webkit.URLUtil.guessFileName(url, disposition, mime);
    DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
    String cookie = CookieManager.getInstance().getCookie(url);
    // Session cookies are forwarded so the download manager's request is authenticated like the
    // page.
    if (cookie != null) r.addRequestHeader("Cookie", cookie);
    r.addRequestHeader("User-Agent", ua);
    r.setTitle(name);
    r.setMimeType(mime);
    r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    // This saves into the app's own external files folder, so no storage permission is needed.
    r.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, name);
    DownloadManager dm = getSystemService(DownloadManager.class);
    if (dm != null) {
      dm.enqueue(r);
      // The toast is shown only if the download was actually queued.
      Toast.makeText(this, "بدأ تنزيل " + name, Toast.LENGTH_SHORT).show();
    }
  }
}
