package com.norleza.admin;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridge between the app and the hosted NORLEZA site:
 *
 *   1. fmdadmin:// navigations from the site (push, theme, otp, boot) are
 *      intercepted here and handled natively instead of being loaded.
 *   2. getPrefs — the site reads language/theme/silent mode at boot.
 */
@CapacitorPlugin(name = "FmdApp")
public class FmdAppPlugin extends Plugin {

    static final String PREFS = "fmd_ui";
    /**
     * Being static, this outlives activity recreation but not the process. It stays empty until
     * saveBoot stores something.
     */
    static String lastBoot = "";   // last boot state saved by the site

    SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE);
    }

    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        // Returning null leaves every other scheme to the bridge's default loading. Every fmdadmin
        // URL is consumed here, even when the page check below drops it.
        if (url == null || !"fmdadmin".equals(url.getScheme())) return null;
        MainActivity a = (MainActivity) getActivity();
        // The WebView's current URL is read on the UI thread. The check and the dispatch therefore
        // run there, after this method has already returned true.
        a.runOnUiThread(() -> {
            // Only dispatch when the page that asked is one of our screens — a bridge
            // command triggered from an external page is never honoured.
            String now = getBridge().getWebView().getUrl();
            if (!a.isServerPage(now)) return;
            if ("push".equals(url.getHost()) && "/enable".equals(url.getPath())) {
                a.enablePush();   // push is only requested when the site explicitly asks for it
            }
            if ("theme".equals(url.getHost())) {
                boolean dark = "/dark".equals(url.getPath());
                String bg = url.getQueryParameter("bg");
                int c = dark ? 0xFF0B1220 : 0xFFFFFFFF;
                // Only exactly six hex digits override the default, and alpha is forced opaque:
                // bg=1363F3 gives 0xFF1363F3.
                if (bg != null && bg.matches("[0-9A-Fa-f]{6}")) c = 0xFF000000 | Integer.parseInt(bg, 16);
                a.setBars(dark, c);
                // Persist the theme (and the language, if a supported one was sent).
                String lang = url.getQueryParameter("lang");
                SharedPreferences.Editor ed = prefs().edit()
                    .putString("theme", dark ? "dark" : "light");
                if ("en".equals(lang) || "ar".equals(lang)) ed.putString("lang", lang);
                ed.apply();
            }
            if ("otp".equals(url.getHost())) {
                if ("/clip".equals(url.getPath())) a.replyOtp();
                if ("/clear".equals(url.getPath())) a.clearOtpClip();
            }
            if ("boot".equals(url.getHost())) a.replyBoot(lastBoot);   // hand the saved boot state back to the page
        });
        return true;   // handled — network is never reached with an app command
    }

    @PluginMethod
    public void getPrefs(PluginCall call) {
        SharedPreferences p = prefs();
        AudioManager am = (AudioManager) getContext()
                .getSystemService(android.content.Context.AUDIO_SERVICE);
        // Vibrate counts as silent too, as does any ringer mode other than normal.
        boolean silent = am != null && am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
        JSObject r = new JSObject();
        r.put("lang", p.getString("lang", "ar"));
        r.put("theme", p.getString("theme", "light"));
        r.put("silent", silent);
        r.put("launchAt", MainActivity.launchAt);
        r.put("version", BuildConfig.VERSION_NAME);
        r.put("build", BuildConfig.VERSION_CODE);
        // Where the screen centre sits inside the WebView, in CSS pixels. The
        // measurement runs on the UI thread, and the call is resolved there.
        getBridge().executeOnMainThread(() -> {
            try {
                View root = getActivity().getWindow().getDecorView();
                WebView w = getBridge().getWebView();
                int[] loc = new int[2];
                w.getLocationInWindow(loc);
                float d = getContext().getResources().getDisplayMetrics().density;
                // For example, a root 2000 px tall, a WebView top at 100 px and density 2.5 give
                // (1000 - 100) / 2.5 = 360. If anything here throws, centerY is left out and the
                // call still resolves.
                if (root.getHeight() > 0 && w.getHeight() > 0 && d > 0)
                    r.put("centerY", (root.getHeight() / 2f - loc[1]) / d);
            } catch (Exception ignored) {}
            call.resolve(r);
        });
    }

    /** Called by the site when its page is fully up. */
    @PluginMethod
    public void shellReady(PluginCall call) {
        MainActivity a = (MainActivity) getActivity();
        // Without an attached activity the call still resolves.
        if (a != null) a.onShellReady();
        call.resolve();
    }

    /** Saves the last boot state from the site (under 4000 characters). */
    @PluginMethod
    public void saveBoot(PluginCall call) {
        String j = call.getString("json", "");
        // A missing json key stores an empty string. A value of 4000 characters or more keeps the
        // previous state.
        if (j != null && j.length() < 4000) lastBoot = j;
        call.resolve();
    }
}
