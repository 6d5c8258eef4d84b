/*
 * Emits one headline-styled Text through the composer it is handed, picking the string by classId:
 * 27 gives the loading text, 28 the app name, and any other id the trial title. When shouldExecute
 * says the group can be skipped, it skips to the group's end instead.
 */
package com.dorvivio.apptv

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.res.stringResource
import com.dorvivio.apptv.ui.common.WidgetsKt
import com.dorvivio.apptv.ui.common.shouldExecute

/* The bodies of MainActivityKt's shared lambdas (lambda1 to lambda3); classId picks the title. */
class TitleLambda(@JvmField val classId: Byte) : (Any?, Any?) -> Any? {
    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        val composer = composerArg as Composer
        val changed = changedArg as Int
        if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
            val title = when (classId.toInt()) {
                27 -> R.string.launcher_loading
                28 -> R.string.app_name
                else -> R.string.trial_title
            }
            WidgetsKt.emit(composer) { Text(stringResource(title), style = MaterialTheme.typography.headlineMedium) }
        } else {
            composer.skipToGroupEnd()
        }
        // The result is Unit because the function type returns Any?.
        return Unit
    }
}
