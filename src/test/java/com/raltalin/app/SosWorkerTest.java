/*
 * Tests SosWorker against a local HttpServer that records each request path and answers with a
 * status and body the test can change. The "raltalin.api" property points the worker at that
 * server. Before each test, WorkManager's and AppInitializer's statics are cleared by reflection
 * and the startup provider runs again, so a fresh WorkManager binds to the new application. pass()
 * enqueues one SosWorker and polls until it has finished or has been queued again after a try. The
 * tests cover scheduling from MainActivity and the rules of a pass: group checks, code encoding,
 * the seen mark and notifications.
 */
package com.raltalin.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SosWorkerTest {
  /**
   * The three items are out of time order (1000, 3000, 2000). The one at 3000 has the nick "me",
   * which the tests also store as the group nick. It never rings and does not move the mark, so
   * the mark ends at 2000.
   */
  private static final String ITEMS = "{\"items\":["
      + "{\"nick\":\"ana\",\"text\":\"Лодката се обърна\",\"at\":1000},"
      + "{\"nick\":\"me\",\"text\":\"аз\",\"at\":3000},"
      + "{\"nick\":\"ivo\",\"text\":\"Паднах\",\"at\":2000}]}";
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences store =
      app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
  /**
   * The handler runs on the server's thread while the test reads this list, hence a thread-safe
   * list.
   */
  private final List<String> requests = new CopyOnWriteArrayList<>();
  /**
   * status and body are volatile so that changes the test makes between passes are seen by the
   * handler thread.
   */
  private volatile int status = 200;
  private volatile String body = ITEMS;
  private HttpServer server;

  @Before
  public void start() throws Exception {
    // Port 0 lets the system pick a free port; the real port is read back from getAddress().
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requests.add(exchange.getRequestURI().getRawPath());
      // The body is read on each request, so a new value set by the test applies to the next pass.
      byte[] bytes = body.getBytes(UTF_8);
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    System.setProperty("raltalin.api", "http://127.0.0.1:" + server.getAddress().getPort() + "/api");
    // Each test has a new application: WorkManager starts anew for it, as on a new install.
    clear(WorkManagerImpl.class, "sDefaultInstance", "sDelegatedInstance");
    clear(AppInitializer.class, "sInstance");
    // This rebuilds WorkManager for the current test's application. Without the clearing above,
    // the old static instance would still belong to the previous test's application.
    Robolectric.setupContentProvider(InitializationProvider.class);
  }

  private static void clear(Class<?> type, String... names) throws Exception {
    for (String name : names) {
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      // Passing null as the target works because these fields are static.
      field.set(null, null);
    }
  }

  /** Lets WorkManager's threads and the main looper run until the condition holds. */
  private static void await(BooleanSupplier condition) throws Exception {
    // The loop waits at most 400 rounds of 50 ms, about 20 seconds. On timeout it returns quietly,
    // and the assertions that follow then fail.
    for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
      // idle() runs main-looper tasks that are already due without moving the clock forward.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
  }

  @After
  public void stop() {
    server.stop(0);
    System.clearProperty("raltalin.api");
  }

  /** Runs one pass through WorkManager; returns once it succeeded or was set to retry. */
  private WorkInfo pass() throws Exception {
    OneTimeWorkRequest request = OneTimeWorkRequest.from(SosWorker.class);
    WorkManager.getInstance(app).enqueue(request);
    WorkInfo[] info = new WorkInfo[1];
    await(() -> {
      try {
        info[0] = WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
      } catch (Exception e) {
        throw new AssertionError(e);
      }
      // && binds tighter than ||. The wait therefore ends when the work is finished, or when it
      // has run at least once and is ENQUEUED again, which is how a retry looks.
      return info[0].getState().isFinished() || info[0].getRunAttemptCount() > 0
          && info[0].getState() == WorkInfo.State.ENQUEUED;
    });
    return info[0];
  }

  @Test
  public void launchSchedulesTheListenerAndAPassRingsForOthers() throws Exception {
    store.edit().putString("raltalin.group", "{\"code\":\"lake\",\"nick\":\"me\"}").commit();
    Robolectric.buildActivity(MainActivity.class).setup();

    // The network comes up: the periodic pass runs.
    RunApp.connect(app);
    // The pass writes "raltalin.sosSeen", so its presence marks that the periodic pass has
    // completed.
    await(() -> store.contains("raltalin.sosSeen"));
    assertEquals(List.of("/api/group/lake/sos"), requests);
    // Only the others' SOS ring; "me" is skipped. Each title carries the sender's nick and the
    // text comes from the item.
    assertEquals(List.of("🆘 ana вика помощ: Лодката се обърна", "🆘 ivo вика помощ: Паднах"), RunApp.rung(app));
    // The mark is the newest time among the others' items, 2000, not the own item at 3000.
    assertEquals("2000", store.getString("raltalin.sosSeen", null));
    assertEquals("/group", store.getString("raltalin.deeplink", null));

    // A second launch replaces the works rather than stacking them. (It comes after the pass:
    // WorkManager 2.9.1 can lose a constrained periodic work updated while it waits, which
    // JobScheduler would recover on a device but Robolectric does not run.)
    Robolectric.buildActivity(MainActivity.class).setup();
    WorkManager works = WorkManager.getInstance(app);
    List<WorkInfo> periodic = works.getWorkInfosForUniqueWork("raltalin-sos").get();
    List<WorkInfo> soon = works.getWorkInfosForUniqueWork("raltalin-sos-soon").get();
    assertEquals(1, periodic.size());
    // The periodic work repeats every 15 minutes (900000 ms) and needs a connected network.
    assertEquals(15 * 60000, periodic.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
    assertEquals(NetworkType.CONNECTED, periodic.get(0).getConstraints().getRequiredNetworkType());
    assertEquals(1, soon.size());
    assertNull(soon.get(0).getPeriodicityInfo());
    // The "soon" work is a one-time work with a 60-second initial delay, under the same network
    // constraint.
    assertEquals(60000, soon.get(0).getInitialDelayMillis());
    assertEquals(NetworkType.CONNECTED, soon.get(0).getConstraints().getRequiredNetworkType());
  }

  @Test
  public void passRules() throws Exception {
    // No group, or a group without a code: nothing is asked.
    assertEquals(WorkInfo.State.SUCCEEDED, pass().getState());
    store.edit().putString("raltalin.group", "{\"code\":\"\",\"nick\":\"me\"}").commit();
    assertEquals(WorkInfo.State.SUCCEEDED, pass().getState());
    // Neither of the two passes reached the server.
    assertEquals(List.of(), requests);

    // The code travels encoded; an SOS without text gets the default; older ones stay quiet.
    store.edit().putString("raltalin.group", "{\"code\":\"a b/c\",\"nick\":\"me\"}")
        .putString("raltalin.sosSeen", "1500").commit();
    // Neither item has text. With the mark at 1500, ana's item at 1000 is older and stays quiet,
    // while ivo's item at 2000 rings with the default text.
    body = "{\"items\":[{\"nick\":\"ana\",\"at\":1000},{\"nick\":\"ivo\",\"at\":2000}]}";
    assertEquals(WorkInfo.State.SUCCEEDED, pass().getState());
    // The code is form-encoded into the path: the space becomes "+" and the slash becomes "%2F",
    // so the code stays one path segment.
    assertEquals(List.of("/api/group/a+b%2Fc/sos"), requests);
    assertEquals(List.of("🆘 ivo вика помощ: Отвори Raltalin, за да видиш къде е."), RunApp.rung(app));
    assertEquals("2000", store.getString("raltalin.sosSeen", null));

    // The same list again rings nothing new.
    app.getSystemService(NotificationManager.class).cancelAll();
    assertEquals(WorkInfo.State.SUCCEEDED, pass().getState());
    assertEquals(List.of(), RunApp.rung(app));

    // An HTTP error: retry, and the mark stays.
    status = 500;
    body = ITEMS.replace("3000", "9000");
    WorkInfo failed = pass();
    // The failed call leaves the work ENQUEUED after one attempt, which is a retry. The seen mark
    // stays at 2000 and nothing is posted.
    assertEquals(WorkInfo.State.ENQUEUED, failed.getState());
    assertEquals(1, failed.getRunAttemptCount());
    assertEquals("2000", store.getString("raltalin.sosSeen", null));
    assertEquals(List.of(), RunApp.rung(app));
  }
}
