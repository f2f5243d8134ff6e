/*
 * Polls a group's SOS list in the background and raises an alarm-style notification for entries it
 * has not yet seen. schedule enqueues a unique periodic job plus a one-shot pass, and each run
 * queues another one-shot, so polling keeps going between periodic runs. doWork reads the group
 * from the shared "CapacitorStorage" preferences and fetches the list. It rings for every entry
 * newer than the stored watermark that is not the user's own, then advances the watermark. ring
 * also writes a deeplink key to the same preferences before building the notification.
 */
package com.raltalin.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

// Background job that polls the active group's SOS list and rings a loud
// full-screen notification for each new SOS from another member. Group
// identity is read from the same storage the web layer writes.
public class SosWorker extends Worker {
  private static final String STORE = "CapacitorStorage";
  private static final String CHANNEL = "sos";
  /**
   * Stored as a decimal string and parsed back with a fallback to 0.
   */
  private static final String SEEN = "raltalin.sosSeen"; // epoch ms of last processed SOS
  private static final String API = "https://sos-service.example/api";

  public SosWorker(Context ctx, WorkerParameters p) { super(ctx, p); }

  private static Constraints net() {
    return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
  }

  // Called from MainActivity.onCreate: periodic 15-min listener plus a one-shot
  // pass 1 min out.
  public static void schedule(Context ctx) {
    try {
      PeriodicWorkRequest per =
          new PeriodicWorkRequest.Builder(SosWorker.class, 15, TimeUnit.MINUTES)
              .setConstraints(net()).build();
      // The UPDATE policy keeps a single job named "raltalin-sos", so repeated onCreate calls
      // update it rather than stacking copies.
      WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
          "raltalin-sos", ExistingPeriodicWorkPolicy.UPDATE, per);
      again(ctx, 1);
    } catch (Exception ignored) {}
  }

  private static void again(Context ctx, int minutes) {
    try {
      OneTimeWorkRequest one =
          new OneTimeWorkRequest.Builder(SosWorker.class)
              .setInitialDelay(minutes, TimeUnit.MINUTES).setConstraints(net()).build();
      // REPLACE means only one pending "soon" request exists, and a newer call resets its delay.
      WorkManager.getInstance(ctx).enqueueUniqueWork(
          "raltalin-sos-soon", ExistingWorkPolicy.REPLACE, one);
    } catch (Exception ignored) {}
  }

  @Override
  public Result doWork() {
    Context ctx = getApplicationContext();
    SharedPreferences sp = ctx.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    // Queue the next one-shot pass in 5 minutes.
    again(ctx, 5);
    // The next pass is already queued at this point, so the chain continues even with no group, an
    // empty code or a failed fetch.
    String gj = sp.getString("raltalin.group", null);
    if (gj == null) return Result.success();
    try {
      JSONObject g = new JSONObject(gj);
      String code = g.optString("code", "");
      String nick = g.optString("nick", "рибар");
      // An empty code ends the run as a success without any network call.
      if (code.isEmpty()) return Result.success();
      // A "raltalin.api" system property overrides the base URL. The code is URL-encoded before it
      // goes into the path.
      JSONArray items = fetch(System.getProperty("raltalin.api", API) + "/group/" + URLEncoder.encode(code, "UTF-8") + "/sos");
      // A null result means a connection, HTTP or parse failure. The watermark is left untouched
      // and the run is retried.
      if (items == null) return Result.retry();
      long seen = 0;
      // A missing or malformed watermark becomes 0, so every entry with a positive "at" counts as
      // new.
      try { seen = Long.parseLong(sp.getString(SEEN, "0")); } catch (Exception ignored) {}
      long maxAt = seen;
      for (int i = 0; i < items.length(); i++) {
        JSONObject e = items.getJSONObject(i);
        String who = e.optString("nick");
        if (nick.equals(who)) continue; // never ring for your own pin
        long at = e.optLong("at", 0);
        if (at > maxAt) maxAt = at;
        // With seen=1000 and others' entries at 900, 1200 and 1500, this rings for 1200 and 1500
        // and stores 1500. An entry without "at" reads as 0 and never rings.
        if (at > seen) ring(ctx, e);
      }
      // The watermark is written only after the loop. If an exception interrupts the loop, the
      // retry rings again for entries that were already shown.
      if (maxAt > seen) {
        sp.edit().putString(SEEN, String.valueOf(maxAt)).apply();
      }
      return Result.success();
    } catch (Exception ex) {
      return Result.retry();
    }
  }

  // Returns the "items" array of the response, or null on any failure.
  private static JSONArray fetch(String url) {
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(url).openConnection();
      // The connect and read timeouts are 10 s each.
      c.setConnectTimeout(10000); c.setReadTimeout(10000);
      // Any status other than 200 is reported as a failure through null.
      if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
      StringBuilder sb = new StringBuilder();
      BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
      String line;
      while ((line = br.readLine()) != null) sb.append(line);
      br.close();
      // A body without an "items" array also yields null, which the caller treats as a failure.
      return new JSONObject(sb.toString()).optJSONArray("items");
    } catch (Exception ex) {
      return null;
    } finally {
      // The connection is disconnected on every path, including the early returns.
      if (c != null) c.disconnect();
    }
  }

  private static void ring(Context ctx, JSONObject e) {
    NotificationManager nm =
        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    // Channels exist only from Android O. The channel is rebuilt on every ring, and once it exists
    // the system keeps its sound and vibration settings.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel ch =
          new NotificationChannel(CHANNEL, "SOS от групата", NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription("Когато някой от групата извика помощ");
      ch.enableVibration(true);
      ch.setVibrationPattern(new long[]{0, 600, 300, 600, 300, 900});
      ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      ch.setBypassDnd(true);
      ch.enableLights(true);
      ch.setLightColor(0xFFFF6B57);
      // Alarm usage so the channel sound plays as an alarm.
      AudioAttributes aa = new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ALARM)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
      Uri alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
      // Falls back to the default notification tone when no alarm tone is set.
      if (alarm == null) alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      ch.setSound(alarm, aa);
      nm.createNotificationChannel(ch);
    }
    String who = e.optString("nick", "рибар");
    String msg = e.optString("text", "");
    // An empty or missing "text" gets a fixed prompt, which is used for both the short and the
    // expanded text.
    if (msg.isEmpty()) msg = "Отвори Raltalin, за да видиш къде е.";
    Intent tap = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    PendingIntent pi = null;
    if (tap != null) {
      // Route the tap to the group screen via the raltalin.deeplink storage key.
      ctx.getSharedPreferences(STORE, Context.MODE_PRIVATE)
         .edit().putString("raltalin.deeplink", "/group").apply();
      // NEW_TASK is needed because the activity is started from outside an activity context.
      tap.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // Request code 1 keeps this apart from the widget's intent. UPDATE_CURRENT refreshes any
      // existing PendingIntent that matches.
      pi = PendingIntent.getActivity(ctx, 1, tap,
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
    // Looks up the launcher icon by name. A result of 0 means it was not found, and the system
    // warning icon is used instead.
    int icon = ctx.getResources().getIdentifier("ic_launcher", "mipmap", ctx.getPackageName());
    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
        .setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_sys_warning)
        .setContentTitle("🆘 " + who + " вика помощ")
        .setContentText(msg)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setCategory(NotificationCompat.CATEGORY_ALARM)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setVibrate(new long[]{0, 600, 300, 600, 300, 900})
        .setLights(0xFFFF6B57, 800, 800)
        .setOnlyAlertOnce(false)
        .setAutoCancel(true);
    // This builder sound and stream apply below O. On newer versions the channel's sound governs.
    Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
    if (sound != null) b.setSound(sound, AudioManager.STREAM_ALARM);
    if (pi != null) {
      b.setContentIntent(pi);
      b.setFullScreenIntent(pi, true); // heads-up / lock-screen
    }
    // Wake the screen briefly on SOS.
    wakeScreen(ctx);
    try {
      // Stable id per nick so a repeated SOS from one member replaces its banner.
      int id = 5000 + Math.abs(who.hashCode() % 900);
      // hashCode % 900 lies in -899..899, and its absolute value gives ids 5000..5899. Two
      // different nicks can share an id.
      nm.notify(id, b.build());
    } catch (Exception ignored) {}
  }

  private static void wakeScreen(Context ctx) {
    try {
      PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
      // Without a PowerManager the screen is not woken, and the notification is still posted.
      if (pm == null) return;
      PowerManager.WakeLock wl = pm.newWakeLock(
          PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
              | PowerManager.ON_AFTER_RELEASE, "raltalin:sos");
      // The timeout releases the lock by itself after 10 s, and ON_AFTER_RELEASE keeps the screen
      // on a little longer after that.
      wl.acquire(10000);
    } catch (Exception ignored) {}
  }
}
