/*
 * Runs the whole app once under Robolectric, standing in for the launcher and the system. It seeds
 * the stored group and widget snapshot from system properties and brings the network up. It then
 * runs androidx.startup (which initialises WorkManager) and starts MainActivity. Device time then
 * advances a minute at a time so scheduled work can run. Finally it prints work states,
 * notifications, stored keys and the widget's text. connect, rung and placeWidget are shared with
 * the other tests in this package.
 */
package com.raltalin.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import java.time.Duration;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The start: Robolectric is the device, and this runner does the part of its launcher and system.
 * {@code mvn -q test -Dtest=RunApp -Draltalin.api=URL -Draltalin.group=JSON -Draltalin.widget=JSON}
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
  /** Gives the device a validated network, which WorkManager's network constraint asks for. */
  static void connect(Context ctx) {
    // A capability set with VALIDATED is attached to the active network. The network constraint is
    // met only once that validated network is reported.
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    ConnectivityManager connectivity = ctx.getSystemService(ConnectivityManager.class);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
  }

  /** The posted notifications, each as "title: text", sorted. */
  static List<String> rung(Context ctx) {
    // Each notification is reduced to "title: text" and the list is sorted. Tests can then compare
    // against a fixed list regardless of posting order.
    return shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications().stream()
        .map(n -> n.extras.getString(Notification.EXTRA_TITLE) + ": "
            + n.extras.getCharSequence(Notification.EXTRA_TEXT))
        .sorted().collect(Collectors.toList());
  }

  /** Places one widget on the home screen, as the launcher does, and returns its view. */
  static View placeWidget(Context ctx) {
    // createWidgets allocates one widget id for the provider and layout. getViewFor returns the
    // view the provider rendered for that id.
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
    return widgets.getViewFor(
        widgets.createWidgets(RaltalinWidget.class, R.layout.raltalin_widget, 1)[0]);
  }

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences store = app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
    // What the web layer would have written.
    for (String key : new String[] {"raltalin.group", "raltalin.widget"}) {
      // Only properties that were given are written, so a missing property leaves whatever the
      // store already held.
      if (System.getProperty(key) != null) {
        store.edit().putString(key, System.getProperty(key)).commit();
      }
    }
    // The network comes up before WorkManager and the activity start, so constrained work can run
    // as soon as it is scheduled.
    connect(app);
    // The startup provider has to run before MainActivity, which schedules its works through
    // WorkManager.
    Robolectric.setupContentProvider(InitializationProvider.class);
    Robolectric.buildActivity(MainActivity.class).setup();
    // Seven minutes of device time: the passes run on WorkManager's threads as their delays end.
    for (int minute = 0; minute < 7; minute++) {
      // The sleep gives WorkManager's background threads time to act. idleFor then moves the main
      // looper's clock one minute ahead and runs the messages that come due. Seven rounds cover
      // the one-minute initial delay of the "soon" work.
      Thread.sleep(1500);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    }
    // A last pause lets a pass started in the final round finish before results are read.
    Thread.sleep(1500);

    for (String name : new String[] {"raltalin-sos", "raltalin-sos-soon"}) {
      // get() blocks on the future until the work infos for that unique name are loaded.
      for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()) {
        System.out.println("work " + name + ": " + info.getState());
      }
    }
    rung(app).forEach(n -> System.out.println("notification: " + n));
    // Copying into a TreeMap prints the stored keys in sorted order.
    new TreeMap<>(store.getAll()).forEach((key, value) -> System.out.println(key + " = " + value));

    // The widget is placed after the passes, so it renders whatever snapshot the app stored by
    // then.
    View widget = placeWidget(app);
    for (int id : new int[] {R.id.widget_score, R.id.widget_label, R.id.widget_place}) {
      System.out.println(app.getResources().getResourceEntryName(id) + ": "
          + ((TextView) widget.findViewById(id)).getText());
    }
  }
}
