package ai.garmerix.guardian.verifiedcall

import androidx.compose.foundation.ScrollState

/** Animates the transcript to its bottom. */
internal class ScrollToBottomEffect(private val scrollState: ScrollState) {
    suspend operator fun invoke() {
        // maxValue is read at call time, so call this after new content is laid out.
        scrollState.animateScrollTo(scrollState.maxValue)
    }
}
