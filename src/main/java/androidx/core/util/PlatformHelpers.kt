/*
 * Each top-level function does one thing with a platform type: casts an untyped object to a
 * listener interface, creates a builder, returns a class object or forwards a callback call. They
 * share no state and need no call order.
 */
package androidx.core.util

import android.content.ClipData
import android.graphics.ImageDecoder
import android.location.GnssMeasurementsEvent
import android.os.OutcomeReceiver
import android.text.PrecomputedText
import android.text.TextPaint
import android.view.ContentInfo
import android.view.WindowInsets

// Outlined casts, constructors and calls for platform types that only exist on newer API levels.

fun ImageDecoderHeaderListener(obj: Any?): ImageDecoder.OnHeaderDecodedListener? {
    // Null passes through as null, but a non-null object of any other type throws
    // ClassCastException.
    return obj as ImageDecoder.OnHeaderDecodedListener?
}

fun GnssMeasurementsCallback(obj: Any?): GnssMeasurementsEvent.Callback? {
    return obj as GnssMeasurementsEvent.Callback?
}

fun OutcomeReceiver(obj: Any?): OutcomeReceiver<*, *>? {
    // Only the raw interface is checked at runtime; the star-projected type arguments go
    // unchecked.
    return obj as OutcomeReceiver<*, *>?
}

fun PrecomputedTextParamsBuilder(paint: TextPaint): PrecomputedText.Params.Builder {
    return PrecomputedText.Params.Builder(paint)
}

fun ContentInfoBuilder(clip: ClipData, source: Int): ContentInfo.Builder {
    return ContentInfo.Builder(clip, source)
}

fun WindowInsetsBuilder(): WindowInsets.Builder {
    return WindowInsets.Builder()
}

fun GnssMeasurementsCallbackClass(): Class<GnssMeasurementsEvent.Callback>? {
    return GnssMeasurementsEvent.Callback::class.java
}

fun onStatusChanged(callback: GnssMeasurementsEvent.Callback?, status: Int) {
    // A null callback throws NullPointerException instead of being skipped.
    callback!!.onStatusChanged(status)
}

fun onGnssMeasurementsReceived(callback: GnssMeasurementsEvent.Callback?, event: GnssMeasurementsEvent?) {
    // The event is forwarded as given, even when null.
    callback!!.onGnssMeasurementsReceived(event)
}
