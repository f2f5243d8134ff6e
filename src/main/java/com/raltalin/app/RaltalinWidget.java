/*
 * Renders each home-screen widget instance from a JSON snapshot in the app's preferences. onUpdate
 * hands every widget id to the static render, which builds a fresh RemoteViews, fills in score,
 * label and place, picks a score colour, wires taps to the app's launch intent and pushes the
 * result to the manager.
 */
package com.raltalin.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.RemoteViews;

import org.json.JSONObject;

// Raltalin startscreen widget: shows the current condition score on the home
// screen. Reads the snapshot the web layer writes to CapacitorStorage
// ("raltalin.widget": {score,label,place}); tapping the widget or its button
// opens the app.
public class RaltalinWidget extends AppWidgetProvider {

  @Override
  public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
    // Each id gets its own full render; an empty array does nothing.
    for (int id : ids) render(ctx, mgr, id);
  }

  static void render(Context ctx, AppWidgetManager mgr, int id) {
    RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.raltalin_widget);

    // These defaults stay when no snapshot is stored, or when the stored text is not valid JSON
    // and the catch swallows the parse error.
    int score = 0;
    String label = "отвори приложението";
    String place = "Raltalin";
    try {
      SharedPreferences sp = ctx.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
      String w = sp.getString("raltalin.widget", null);
      if (w != null) {
        JSONObject o = new JSONObject(w);
        score = o.optInt("score", 0);
        // A snapshot without "label" shows an empty label, not the default prompt.
        label = o.optString("label", "");
        place = o.optString("place", "Raltalin");
      }
    } catch (Exception ignored) {}

    // A score of 0 or below, including the no-snapshot case, shows a dash.
    v.setTextViewText(R.id.widget_score, score > 0 ? String.valueOf(score) : "—");
    v.setTextViewText(R.id.widget_label, label);
    v.setTextViewText(R.id.widget_place, place);
    // A score of 70 is teal and 50 is amber. A score of 30, or the dash case, is red.
    v.setTextColor(R.id.widget_score,
        score >= 65 ? Color.parseColor("#37D6C0") : score >= 45 ? Color.parseColor("#F4D58D") : Color.parseColor("#FF6B57"));

    // If the package has no launch intent, the widget is drawn without any tap action.
    Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    if (launch != null) {
      launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      PendingIntent pi = PendingIntent.getActivity(ctx, 0, launch, PendingIntent.FLAG_IMMUTABLE);
      v.setOnClickPendingIntent(R.id.widget_root, pi);
      v.setOnClickPendingIntent(R.id.widget_add, pi);
    }

    // Replaces the whole widget view, so every field must be set on each render.
    mgr.updateAppWidget(id, v);
  }
}
