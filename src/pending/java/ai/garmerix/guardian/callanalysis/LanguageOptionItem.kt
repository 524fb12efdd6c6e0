package ai.garmerix.guardian.callanalysis

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Suppress("FunctionName")
internal class LanguageOptionItem(
    private val languageOption: State<RecognitionLanguageOption>,
    private val context: Context
) : @Composable LazyItemScope.() -> Unit {

    @Composable
    override fun LazyItemScope.invoke() {
        // Reading .value here makes the card follow language changes; a fresh setter is built each
        // recomposition.
        LanguageSettingCard(
            currentOption = languageOption.value,
            onSelect = SetLanguageOptionAction(context)
        )
    }
}
