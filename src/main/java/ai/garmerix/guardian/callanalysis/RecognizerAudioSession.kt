package ai.garmerix.guardian.callanalysis

import android.content.Intent
import android.media.AudioFormat
import android.os.ParcelFileDescriptor
import android.speech.RecognizerIntent

/**
 * Tells a speech recognizer [Intent] where this session's audio comes from.
 *
 * - [MicOwnedRecognizerSession]: the recognizer reads the mic itself; nothing to wire in.
 * - [PfdFedRecognizerSession]: the recognizer reads 16 kHz mono PCM16 from [ParcelFileDescriptor]
 *   read end that is fed elsewhere.
 */
internal interface RecognizerAudioSession {
    /**
     * Point [intent] at this session's audio, if this session has any to give.
     * [MicOwnedRecognizerSession] leaves [intent] entirely untouched; [PfdFedRecognizerSession]
     * wires in the audio-source extras.
     */
    fun attachTo(intent: Intent)

    /** The recognizer captures from the mic on its own. */
    object MicOwnedRecognizerSession : RecognizerAudioSession {
        // Intentionally empty: with no audio-source extras, the recognizer opens the mic itself.
        override fun attachTo(intent: Intent) {
        }
    }

    /** The recognizer reads raw 16 kHz mono 16-bit PCM from [pipeReadEnd]. */
    class PfdFedRecognizerSession(
        private val pipeReadEnd: ParcelFileDescriptor,
    ) : RecognizerAudioSession {
        override fun attachTo(intent: Intent) {
            // The recognizer reads from this read end. The format extras below must match what the
            // writer puts into the pipe (mono, PCM16, 16000 Hz), otherwise the recognizer misreads
            // the stream.
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, pipeReadEnd)
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, SharedAudioCapture.SAMPLE_RATE_HZ)
        }
    }
}
