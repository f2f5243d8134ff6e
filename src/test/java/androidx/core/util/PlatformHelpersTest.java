/*
 * Checks the helpers from PlatformHelpersKt. The listener helpers are expected to return null for
 * null, return the very same object when it has the right type, and throw ClassCastException for
 * anything else. The Gnss helpers must forward each call to the matching callback method. The
 * builder helpers must return platform builders that keep the given paint or clip. Robolectric
 * supplies the Android classes, so real platform types are used throughout.
 */
package androidx.core.util;

import static androidx.core.util.PlatformHelpersKt.*;
import static org.junit.Assert.*;

import android.content.ClipData;
import android.graphics.ImageDecoder;
import android.location.GnssMeasurementsEvent;
import android.text.TextPaint;
import android.view.ContentInfo;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformHelpersTest {
  @Test
  public void helpersCastBuildAndCallThrough() {
    ImageDecoder.OnHeaderDecodedListener listener = (decoder, info, source) -> {};
    assertNull(ImageDecoderHeaderListener(null));
    assertSame(listener, ImageDecoderHeaderListener(listener));
    // A String is not a header listener, so the helper must fail with ClassCastException rather
    // than pass the value through unchecked.
    assertThrows(ClassCastException.class, () -> ImageDecoderHeaderListener("listener"));
    android.os.OutcomeReceiver<Object, Throwable> receiver = result -> {};
    assertNull(OutcomeReceiver(null));
    assertSame(receiver, OutcomeReceiver(receiver));
    // The image-decoder listener is the wrong type for an outcome receiver, so this case also
    // checks a cast between unrelated callback types.
    assertThrows(ClassCastException.class, () -> OutcomeReceiver(listener));

    List<Object> calls = new ArrayList<>();
    GnssMeasurementsEvent.Callback callback = new GnssMeasurementsEvent.Callback() {
      @Override public void onStatusChanged(int status) { calls.add(status); }
      @Override public void onGnssMeasurementsReceived(GnssMeasurementsEvent event) { calls.add(event); }
    };
    assertNull(GnssMeasurementsCallback(null));
    assertSame(callback, GnssMeasurementsCallback(callback));
    assertThrows(ClassCastException.class, () -> GnssMeasurementsCallback(receiver));
    // GnssMeasurementsCallbackClass must name the platform class itself, not a subclass or
    // wrapper.
    assertEquals(GnssMeasurementsEvent.Callback.class, GnssMeasurementsCallbackClass());
    GnssMeasurementsEvent event = new GnssMeasurementsEvent.Builder().build();
    onStatusChanged(callback, GnssMeasurementsEvent.Callback.STATUS_READY);
    onGnssMeasurementsReceived(callback, event);
    // The list records both forwarded calls in order, the status first and the event second, which
    // shows each helper reached its own callback method.
    assertEquals(List.of(GnssMeasurementsEvent.Callback.STATUS_READY, event), calls);

    TextPaint paint = new TextPaint();
    // assertSame requires the built params to hold the same TextPaint instance, not an equal copy.
    assertSame(paint, PrecomputedTextParamsBuilder(paint).build().getTextPaint());
    ClipData clip = ClipData.newPlainText("note", "text");
    assertSame(clip, ContentInfoBuilder(clip, ContentInfo.SOURCE_APP).build().getClip());
    // Only that an empty builder builds something is checked; no inset values are compared.
    assertNotNull(WindowInsetsBuilder().build());
  }
}
