// Stand-in for Firebase's FirebaseMessaging: no Google servers here, so the token is this
// install's own, made once at random and kept in the app's preferences.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
  private final Context context;

  private FirebaseMessaging(Context context) {
    this.context = context;
  }

  /** Throws IllegalStateException when there is no default FirebaseApp. */
  public static FirebaseMessaging getInstance() {
    return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
  }

  public Task<String> getToken() {
    SharedPreferences p = context.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
    String token = p.getString("token", null);
    if (token == null) {
      token = UUID.randomUUID().toString().replace("-", "");
      p.edit().putString("token", token).apply();
    }
    // Tasks.forResult gives an already completed Task; Firebase's Task may complete later, after
    // asking its servers.
    return Tasks.forResult(token);
  }
}
