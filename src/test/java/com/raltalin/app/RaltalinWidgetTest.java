/*
 * Tests the home-screen widget end to end. Each case writes a snapshot JSON under
 * "raltalin.widget" in the "CapacitorStorage" preferences, places one widget through
 * RunApp.placeWidget, and reads back four values. Those values are the score text, the score
 * colour as #RRGGBB, the label and the place. The snapshot must be stored before the widget is
 * placed, because placing is what renders it.
 */
package com.raltalin.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RaltalinWidgetTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** Places a widget on the home screen with the given snapshot (none when null). */
  private View place(String snapshot) {
    app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
        .edit().putString("raltalin.widget", snapshot).commit();
    return RunApp.placeWidget(app);
  }

  /** Score, its colour, label and place as the widget shows them. */
  private List<Object> shown(View widget) {
    TextView score = widget.findViewById(R.id.widget_score);
    List<Object> out = new ArrayList<>(List.of(score.getText().toString(),
        String.format("#%06X", score.getCurrentTextColor() & 0xFFFFFF)));
    for (int id : new int[] {R.id.widget_label, R.id.widget_place}) {
      out.add(((TextView) widget.findViewById(id)).getText().toString());
    }
    return out;
  }

  @Test
  public void placedWidgetShowsTheSnapshot() {
    View widget = place("{\"score\":72,\"label\":\"Добър кълвеж\",\"place\":\"Искър\"}");
    assertEquals(List.of("72", "#37D6C0", "Добър кълвеж", "Искър"), shown(widget));
  }

  @Test
  public void renderRules() {
    assertEquals(List.of("65", "#37D6C0", "", "Raltalin"), shown(place("{\"score\":65}")));
    assertEquals(List.of("64", "#F4D58D", "", "Raltalin"), shown(place("{\"score\":64}")));
    assertEquals(List.of("45", "#F4D58D", "", "Raltalin"), shown(place("{\"score\":45}")));
    assertEquals(List.of("44", "#FF6B57", "", "Raltalin"), shown(place("{\"score\":44}")));
    // A score of 0 shows a dash instead of a number but still takes the lowest colour band; the
    // label and place come from the snapshot.
    assertEquals(List.of("—", "#FF6B57", "тихо", "Струма"),
        shown(place("{\"score\":0,\"label\":\"тихо\",\"place\":\"Струма\"}")));
    // With no snapshot at all, the score is a dash and the label tells the user to open the app.
    assertEquals(List.of("—", "#FF6B57", "отвори приложението", "Raltalin"), shown(place(null)));
  }

  @Test
  public void tapsOpenTheApp() {
    View widget = place(null);
    // getNextStartedActivity consumes the start it returns, so each loop pass checks only the
    // start caused by its own click.
    for (int id : new int[] {R.id.widget_root, R.id.widget_add}) {
      widget.findViewById(id).performClick();
      assertEquals(MainActivity.class.getName(),
          shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
  }
}
