/*
 * Stand-in for the device's microphone under Robolectric (not app code): Robolectric's own
 * MediaRecorder writes no file, so the app's AudioRecorder.stop() could never return a recording.
 * This shadow writes, on stop(), audio for the time that was recorded to the output file: a
 * 16-bit mono WAV at the sampling rate the app set, in place of the AAC a phone would write.
 *
 * What the microphone hears is what was last given to Microphone.speech (a test says it there; by
 * default the room is silent). The audio is not speech: it carries those words as tones, one
 * 20 ms frame of a 400 Hz tone per UTF-8 byte, loud in proportion to the byte
 * (peak = (byte + 1) * 120), then silence until the end of the recording. A recording shorter
 * than the words holds only the bytes that fit. The stub backend's speech recognition
 * (stubs/server/SpeechRoutes.kt, decodeSpeech) turns such a file back into the heard text.
 *
 * Like a phone, stop() fails when no audio at all was captured (less than one AAC frame, 1024
 * samples). Used through src/test/resources/robolectric.properties by the tests and the start
 * command.
 */
package stubs.host

import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/** What the microphone hears: the words said in the room while it records. */
object Microphone {
    @Volatile var speech: String = ""
}

@Implements(MediaRecorder::class)
class ShadowMicrophone : ShadowMediaRecorder() {
    private var startedAt = 0L

    @Implementation
    override fun start() {
        super.start()
        startedAt = System.nanoTime()
    }

    @Implementation
    override fun stop() {
        super.stop()
        val rate = audioSamplingRate.takeIf { it > 0 } ?: 8000
        val samples = ((System.nanoTime() - startedAt) / 1e9 * rate).toInt()
        if (samples < 1024) throw RuntimeException("stop failed.")
        File(outputPath).writeBytes(wav(rate, tones(Microphone.speech, rate, samples)))
    }

    /** The heard bytes as tone frames, then silence, [count] samples in all. */
    private fun tones(text: String, rate: Int, count: Int): ShortArray {
        val out = ShortArray(count)
        val frame = rate / 50
        text.toByteArray(Charsets.UTF_8).forEachIndexed { i, b ->
            if ((i + 1) * frame > count) return out
            val peak = ((b.toInt() and 0xFF) + 1) * 120
            for (n in 0 until frame) out[i * frame + n] = (peak * sin(2 * PI * 400 * n / rate)).roundToInt().toShort()
        }
        return out
    }

    private fun wav(rate: Int, pcm: ShortArray): ByteArray {
        val data = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        pcm.forEach { data.putShort(it) }
        val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + pcm.size * 2).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2)
            .putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(pcm.size * 2)
        return ByteArrayOutputStream().apply { write(head.array()); write(data.array()) }.toByteArray()
    }
}
