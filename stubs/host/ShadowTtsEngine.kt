/*
 * Stand-in for the device's speech engine under Robolectric (not app code): Robolectric's own
 * TextToSpeech shadow never reports the engine ready, so this one reports SUCCESS to the init
 * listener, as a device does once its engine is bound. Speaking itself stays Robolectric's
 * (it records the text and reports the utterance started and done). Used through
 * src/test/resources/robolectric.properties by the tests and the start command.
 */
package stubs.host

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech

@Implements(TextToSpeech::class)
class ShadowTtsEngine : ShadowTextToSpeech() {
    @Implementation
    override fun __constructor__(
        context: Context,
        listener: TextToSpeech.OnInitListener?,
        engine: String?,
        packageName: String?,
        useFallback: Boolean,
    ) {
        super.__constructor__(context, listener, engine, packageName, useFallback)
        if (listener != null) Handler(Looper.getMainLooper()).post { listener.onInit(TextToSpeech.SUCCESS) }
    }
}
