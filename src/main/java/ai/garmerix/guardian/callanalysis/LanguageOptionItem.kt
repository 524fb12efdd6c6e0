/*
 * Places the recognition language settings card in a lazy list. The card shows the current option
 * from State and saves a new choice through CallAnalysisRepository.
 */
package ai.garmerix.guardian.callanalysis

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State


@Composable
internal fun LazyItemScope.LanguageOptionItem(
    languageOption: State<RecognitionLanguageOption>,
    context: Context
) {
    LanguageSettingCard(
        currentOption = languageOption.value,
        onSelect = SetLanguageOptionAction(context)
    )
}
