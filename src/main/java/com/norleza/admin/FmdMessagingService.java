package com.norleza.admin;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * FMD notification handler: every message becomes a local notification with
 * the FMD icon, whose tap opens the target inside the app.
 *
 * The data message supports:
 *  - link : relative path to open (e.g. /aliases/… ) or empty for the home screen
 *  - tag  : same tag replaces the previous notification (instead of stacking)
 */
public class FmdMessagingService extends FirebaseMessagingService {

  @Override public void onNewToken(String token) {
    // Intentionally empty.
  }

  @Override public void onMessageReceived(RemoteMessage msg) {
    Map<String, String> d = msg.getData();
    // Accepts both notification and data payloads; title/body fall back to the data fields.
    String title = msg.getNotification() != null && msg.getNotification().getTitle() != null
        ? msg.getNotification().getTitle() : d.get("title");
    String body  = msg.getNotification() != null && msg.getNotification().getBody() != null
        ? msg.getNotification().getBody() : d.get("body");
    // A message with neither title nor body is dropped without touching the seen list.
    if (title == null && body == null) return;
    // Dedup key: the sender's "id" field, or the FCM message id when it is missing.
    String id = d.get("id") != null && !d.get("id").isEmpty() ? d.get("id") : msg.getMessageId();
    if (show(this, title, body, d.get("link"), d.get("tag"), id, d.get("image"), d)
        && notEmpty(d.get("campaign"))) {   // count only what was truly displayed
      // track does blocking network I/O on this thread.
      track(this, d.get("campaign"), d.get("user"), d.get("token"), "delivered");
    }
  }

  // Message ids already shown — a message that arrives more than once is
  // displayed only the first time.
  static final String SEEN = "fmd_seen_msgs";
  /**
   * synchronized serialises the read-modify-write of the stored list within this process. Two
   * messages arriving together cannot both pass as new or overwrite each other's append.
   */
  static synchronized boolean firstTime(Context c, String id) {
    if (id == null || id.isEmpty()) return true;   // no id: always show
    SharedPreferences p = c.getSharedPreferences(SEEN, MODE_PRIVATE);
    String ids = p.getString("ids", "");
    // Wrapping both sides in "|" matches whole ids only, so "12" is not found in "112|5".
    if (("|" + ids + "|").contains("|" + id + "|")) return false;
    // Only the last 40 ids are remembered.
    String next = ids.isEmpty() ? id : ids + "|" + id;
    String[] parts = next.split("\\|");
    // For example, 40 stored ids plus a new one split into 41 parts. The oldest is dropped and 40
    // are written back.
    if (parts.length > 40) next = String.join("|", Arrays.copyOfRange(parts, parts.length - 40, parts.length));
    p.edit().putString("ids", next).apply();
    return true;
  }

  static void show(Context c, String title, String body, String link, String tag, String id) {
    show(c, title, body, link, tag, id, null, null);
  }

  static boolean notEmpty(String v) { return v != null && !v.isEmpty(); }

  /** Picks the notification channel for the requested sound. On API 26+,
   *  "default" and "silent" use the fmd_default / fmd_silent channels, created
   *  on first use; anything else uses fmd_notify. */
  static String channelFor(Context c, String sound) {
    // This runs on every call, including below API 26 and for other sound values, which all get
    // fmd_notify.
    MainActivity.ensureChannel(c);   // make sure the fmd_notify channel exists
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && ("default".equals(sound) || "silent".equals(sound))) {
      NotificationManager nm =
          c.getSystemService(NotificationManager.class);
      String chId = "silent".equals(sound) ? "fmd_silent" : "fmd_default";
      // Android takes the sound from the channel once it is created, not from the notification.
      if (nm != null && nm.getNotificationChannel(chId) == null) {
        boolean silent = "silent".equals(sound);
        NotificationChannel ch = new NotificationChannel(chId,
            silent ? "إشعارات صامتة" : "إشعارات بالصوت العادي",
            silent ? NotificationManager.IMPORTANCE_LOW
                   : NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(silent ? "عروض ونصايح من غير صوت" : "عروض ونصايح بصوت الموبايل العادي");
        if (silent) ch.setSound(null, null);   // no sound
        nm.createNotificationChannel(ch);
      }
      return chId;
    }
    return MainActivity.CHANNEL;   // default channel
  }

  /** Displays a notification from FCM or from the site through the bridge (local).
   *  image: an optional https picture URL displayed as a big picture —
   *  downloaded with a strict timeout; an unsuccessful download degrades to
   *  a regular notification. */
  static boolean show(Context c, String title, String body, String link, String tag, String id, String image) {
    return show(c, title, body, link, tag, id, image, null);
  }

  /** Displays the notification. Returns false when the message was already shown,
   *  when notifications are disabled, or when the system refused to post it. */
  static boolean show(Context c, String title, String body, String link, String tag,
        String id, String image, Map<String, String> extra) {
    // The id is recorded before the enabled check and before notify. A message refused below still
    // counts as seen and is not shown on redelivery.
    if (!firstTime(c, id)) return false;
    Map<String, String> d = extra != null ? extra : new HashMap<>();
    String channel = channelFor(c, d.get("sound"));
    NotificationManagerCompat nm = NotificationManagerCompat.from(c);
    // Nothing is posted while notifications are disabled for the app.
    if (!nm.areNotificationsEnabled()) return false;
    // A dedicated code per notification from its id — the "opened" tap does not
    // disturb the "clicked" tap's PendingIntent on the same message.
    int code = (id != null ? id : tag + title).hashCode();
    PendingIntent pi = intent(c, link, d, "opened", code);
    // Without a campaign there is nothing to track, so the action button reuses the content
    // intent. With no id and no tag, the concatenation still yields "null" + title.
    PendingIntent act = notEmpty(d.get("campaign")) ? intent(c, link, d, "clicked", code + 1) : pi;
    String label = notEmpty(d.get("action")) ? d.get("action") : actionLabel(c);
    // Marketing messages are shown in full on the lock screen; other messages
    // are private there and show a generic public version instead.
    boolean marketing = "marketing".equals(d.get("kind"));
    NotificationCompat.Builder b = new NotificationCompat.Builder(c, channel)
        .setSmallIcon(R.drawable.ic_stat_fmd)
        .setColor(0xFF1363F3)
        .setContentTitle(title).setContentText(body)
        .setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.drawable.fmd_notif_large))
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .addAction(0, label, act)
        .setAutoCancel(true).setOnlyAlertOnce(true).setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setPriority(NotificationCompat.PRIORITY_HIGH).setContentIntent(pi);
    if (!marketing) {
      b.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
      // Generic text shown on the lock screen in place of the content.
      b.setPublicVersion(new NotificationCompat.Builder(c, channel)
          .setSmallIcon(R.drawable.ic_stat_fmd).setColor(0xFF1363F3)
          .setContentTitle(en(c) ? "FELMADMON" : "فالمضمون")
          .setContentText(en(c) ? "You have a new notification" : "عندك إشعار جديد").build());
    } else {
      b.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    }
    Bitmap pic = image(image);
    if (pic != null)
      b.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(pic).setSummaryText(body));
    // Before API 26 the sound is set on the notification; from API 26 the
    // channel governs it.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
      b.setSound(Uri.parse("android.resource://" + c.getPackageName() + "/" + R.raw.fmd_notify));
    // With a tag, a new notification replaces the previous one with the same tag;
    // without one, each notification gets its own id.
    boolean hasTag = tag != null && !tag.isEmpty();
    String notifyTag = hasTag ? tag : null;
    // A notification is keyed by tag plus id. A fixed 0 under a tag makes each tagged notification
    // replace the last one with that tag.
    int notifyId = hasTag ? 0 : code;
    // A refused post returns false, so no delivery is tracked.
    try { nm.notify(notifyTag, notifyId, b.build()); return true; }
    catch (SecurityException e) { return false; }
  }

  static PendingIntent intent(Context c, String link, Map<String, String> d, String kind, int code) {
    Intent open = new Intent(c, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    if (link != null) open.putExtra("link", link);
    if (notEmpty(d.get("campaign")))
      open.putExtra("fmd_campaign", d.get("campaign"))
          .putExtra("fmd_token", d.get("token")).putExtra("fmd_user", d.get("user"))
          .putExtra("fmd_track", kind);
    // FLAG_IMMUTABLE is required from API 31. UPDATE_CURRENT replaces the extras of an existing
    // PendingIntent with the same code.
    return PendingIntent.getActivity(c, code, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * The language is Arabic unless "en" was saved through the theme command.
   */
  static boolean en(Context c) { return "en".equals(c.getSharedPreferences(FmdAppPlugin.PREFS, MODE_PRIVATE).getString("lang", "ar")); }

  static String actionLabel(Context c) {
    return en(c) ? "View details" : "افتح التفاصيل";
  }

  /** Reports delivery/click of a campaign to the configured server.
   *  Does nothing unless server, campaign, user, token and kind are all set;
   *  failures are ignored. */
  static void track(Context c, String campaign, String user, String token, String kind) {
    String base = c.getSharedPreferences(FmdAppPlugin.PREFS, MODE_PRIVATE).getString("server", "");
    // The caller must not be on the main thread, because the request below blocks for up to the
    // timeouts.
    if (base == null || base.isEmpty() || !notEmpty(campaign) || !notEmpty(user) || !notEmpty(token) || !notEmpty(kind)) return;
    HttpURLConnection hc = null;
    try {
      JSONObject j = new JSONObject().put("c", campaign).put("u", user).put("t", token).put("k", kind);
      hc = (HttpURLConnection) new URL(base + "/api/push-campaigns/track").openConnection();
      hc.setConnectTimeout(5000); hc.setReadTimeout(5000);
      hc.setRequestMethod("POST"); hc.setDoOutput(true);
      hc.setRequestProperty("Content-Type", "application/json");
      hc.getOutputStream().write(j.toString().getBytes("UTF-8"));
      // Reading the response code sends the request. Its value is not checked.
      hc.getResponseCode();
    } catch (Exception ignored) {
    } finally { if (hc != null) hc.disconnect(); }
  }

  /** Downloads the picture for "big-picture": 5-second timeouts, accepts only
   *  https, no redirects, max 3 MB, and uses sampling (inSampleSize) against OOM. */
  static Bitmap image(String src) {
    if (src == null || src.isEmpty()) return null;
    HttpURLConnection hc = null;
    try {
      URL u = new URL(src);
      if (!"https".equals(u.getProtocol())) return null;
      hc = (HttpURLConnection) u.openConnection();
      hc.setConnectTimeout(5000); hc.setReadTimeout(5000);
      // A redirect answers with a 3xx, which fails the 200 check, so the picture is dropped rather
      // than followed.
      hc.setInstanceFollowRedirects(false);
      int code = hc.getResponseCode();
      if (code != 200) return null;
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      try (InputStream in = hc.getInputStream()) {
        byte[] buf = new byte[16384]; int n;
        while ((n = in.read(buf)) > 0) {
          bos.write(buf, 0, n);
          // The check runs after each chunk, so up to 3 MB plus one 16 KB buffer is held before
          // giving up.
          if (bos.size() > 3 * 1024 * 1024) return null;   // over 3 MB → give up
        }
      }
      byte[] data = bos.toByteArray();
      BitmapFactory.Options o = new BitmapFactory.Options();
      o.inJustDecodeBounds = true;
      // A bounds-only decode reads the size without allocating pixels. If it fails, outWidth is
      // -1, sample stays 1 and the final decode yields null, which gives a plain notification.
      BitmapFactory.decodeByteArray(data, 0, data.length, o);
      int sample = 1;                                        // halve until the width is under 2048
      while (o.outWidth / (sample * 2) >= 1024) sample *= 2;
      BitmapFactory.Options o2 = new BitmapFactory.Options(); o2.inSampleSize = sample;
      return BitmapFactory.decodeByteArray(data, 0, data.length, o2);
    } catch (Exception ignored) { return null;
    } finally { if (hc != null) hc.disconnect(); }
  }
}
