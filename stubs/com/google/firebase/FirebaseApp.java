// Stand-in for Firebase's FirebaseApp: Firebase can't run here (it needs Google Play services and
// Google's servers). Only the members that the app calls.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {
  private static FirebaseApp defaultApp;

  private final Context context;

  private FirebaseApp(Context context) {
    this.context = context;
  }

  /** The default app exists when the app's resources hold a non-empty google_app_id. */
  public static synchronized List<FirebaseApp> getApps(Context c) {
    if (defaultApp == null) {
      int id = c.getResources().getIdentifier("google_app_id", "string", c.getPackageName());
      if (id != 0 && !c.getString(id).isEmpty()) defaultApp = new FirebaseApp(c.getApplicationContext());
    }
    return defaultApp == null ? Collections.emptyList() : Collections.singletonList(defaultApp);
  }

  /**
   * Firebase creates the default app at process start; this stub creates it only in getApps, so
   * this throws until getApps has run.
   */
  public static synchronized FirebaseApp getInstance() {
    if (defaultApp == null) throw new IllegalStateException("Default FirebaseApp is not initialized");
    return defaultApp;
  }

  public Context getApplicationContext() {
    return context;
  }
}
