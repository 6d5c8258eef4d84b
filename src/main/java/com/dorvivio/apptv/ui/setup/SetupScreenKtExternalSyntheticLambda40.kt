/*
 * Draws one of seven small composable contents, chosen by lambdaIndex, each reading the single
 * MutableState it was built with and casting its value to the type that branch expects. invoke
 * receives a Composer and a changed bit mask as untyped arguments. Every branch casts them and
 * asks shouldExecute whether to run; if not, it calls skipToGroupEnd. Branches that pass a lambda
 * to a widget create it once, cache it through rememberedValue and updateRememberedValue, and
 * reuse it on later recompositions. The caller must pair each index with a state holding the
 * matching value type, or a cast throws at runtime.
 */
package com.dorvivio.apptv.ui.setup

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.dorvivio.apptv.R
import com.dorvivio.apptv.ui.catalog.MovieDetailState
import com.dorvivio.apptv.ui.common.SemanticsLambda
import com.dorvivio.apptv.ui.common.WidgetsKt
import com.dorvivio.apptv.ui.common.shouldExecute
import com.dorvivio.apptv.ui.dvr.DvrScreenClick
import com.dorvivio.apptv.ui.picker.PickerUiState
import com.dorvivio.apptv.ui.player.PlayerScreenKt

// Shared composable lambda body; lambdaIndex selects which screen content is emitted.
@Suppress("UNCHECKED_CAST")
class SetupScreenKtExternalSyntheticLambda40(
    @JvmField val state: MutableState<*>,
    @JvmField val lambdaIndex: Byte
) : (Any?, Any?) -> Any? {

    /**
     * Returns Unit for every index. Any lambdaIndex outside 0 to 5 falls into the else branch, so
     * an unexpected index draws the empty-channels content instead of failing. composerArg must be
     * a Composer and changedArg an Int, or the casts throw ClassCastException.
     */
    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        when (lambdaIndex.toInt()) {
            0 -> {
                val composer = composerArg as Composer
                val changed = changedArg as Int
                // The call receives the low bit of changed and a flag saying whether its two low
                // bits differ from 2. For example, changed = 2 passes (0, false) and changed = 3
                // passes (1, true).
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // state must hold a non-null Boolean, or the cast throws. true shows
                    // VisibilityOff and false shows Visibility.
                    val vector: ImageVector = if (state.value as Boolean) Icons.Filled.VisibilityOff
                    else Icons.Filled.Visibility
                    var remembered = composer.rememberedValue()
                    // The lambda is built only when the slot still holds Composer.Empty, which
                    // happens on the first composition. Later passes reuse the same
                    // SetupScreenClick, so its identity stays stable and it keeps the state
                    // captured on that first pass.
                    if (remembered === Composer.Empty) {
                        remembered = SetupScreenClick(state, 6.toByte())
                        composer.updateRememberedValue(remembered)
                    }
                    WidgetsKt.emit(composer) { WidgetsKt.FocusIconButton(vector, null, remembered as () -> Unit) }
                } else {
                    // This keeps the composer's position in step when the branch's content is not
                    // emitted.
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            1 -> {
                val composer = composerArg as Composer
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    var remembered = composer.rememberedValue()
                    if (remembered === Composer.Empty) {
                        // This is cached the same way as the handler in branch 0, so the semantics
                        // lambda is created once at this call site.
                        remembered = SemanticsLambda(3.toByte())
                        composer.updateRememberedValue(remembered)
                    }
                    // The dialog's own content, laid out as one dialog node.
                    WidgetsKt.emit(composer) {
                        // Here state holds a composable lambda rather than data. It runs inside
                        // the Box, and mergeDescendants is false, so its child nodes keep their
                        // own semantics.
                        Box(
                            Modifier.semantics(false, remembered as SemanticsPropertyReceiver.() -> Unit),
                        ) { (state.value as @Composable () -> Unit)() }
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            2 -> {
                val composer = composerArg as Composer
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // state must hold a MovieDetailState. isFavorite picks the filled or the
                    // outlined heart, and the same flag picks the tint below, so the icon and its
                    // color always agree.
                    val vector: ImageVector = if ((state.value as MovieDetailState).isFavorite)
                        Icons.Filled.Favorite else Icons.Filled.FavoriteBorder
                    val description = WidgetsKt.emit(composer) { stringResource(R.string.live_favorites) }
                    // A favorite gets the fixed color built from this Long. A non-favorite gets
                    // white.
                    val tint: Color = if ((state.value as MovieDetailState).isFavorite) Color(4294921581L)
                    else Color.White
                    // This icon is fixed at 28 dp, smaller than the 30 dp icons in branches 4 and
                    // 5.
                    WidgetsKt.emit(composer) { Icon(vector, description, Modifier.size(28.dp), tint) }
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            3 -> {
                val composer = composerArg as Composer
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    WidgetsKt.emit(composer) {
                        // state must hold a Number, and its toInt value fills the format argument
                        // of player_still_watching_help. A Double of 2.9 would show as 2.
                        Text(
                            stringResource(
                                R.string.player_still_watching_help,
                                (state.value as Number).toInt()
                            ),
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            4 -> {
                val composer = composerArg as Composer
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // The mapping is the reverse of branch 0: hideMode true shows Visibility and
                    // false shows VisibilityOff.
                    val vector: ImageVector = if ((state.value as PickerUiState).hideMode) Icons.Filled.Visibility
                    else Icons.Filled.VisibilityOff
                    val description = WidgetsKt.emit(composer) { stringResource(R.string.picker_hide_mode) }
                    val tint: Color
                    // Each path of the tint choice opens its own replace group with a distinct
                    // key. The hideMode path reads nothing from the theme, so its group is opened
                    // and closed empty.
                    if ((state.value as PickerUiState).hideMode) {
                        composer.startReplaceGroup(-2004231437)
                        composer.endReplaceGroup()
                        tint = Color.Black
                    } else {
                        composer.startReplaceGroup(-2004229474)
                        // Only this path reads the theme color, inside its own group.
                        tint = WidgetsKt.emit(composer) { MaterialTheme.colorScheme.onSurfaceVariant }
                        composer.endReplaceGroup()
                    }
                    WidgetsKt.emit(composer) { Icon(vector, description, Modifier.size(30.dp), tint) }
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            5 -> {
                val composer = composerArg as Composer
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // This follows the pattern of branch 4 but is driven by adultUnlocked.
                    // Unlocked shows LockOpen in white, and locked shows Lock in the theme's
                    // onSurfaceVariant color.
                    val vector: ImageVector = if ((state.value as PickerUiState).adultUnlocked) Icons.Filled.LockOpen
                    else Icons.Filled.Lock
                    val description = WidgetsKt.emit(composer) { stringResource(R.string.picker_adult) }
                    val tint: Color
                    // The replace group keys differ from branch 4, so the two branches' groups
                    // stay distinct.
                    if ((state.value as PickerUiState).adultUnlocked) {
                        composer.startReplaceGroup(-1928129448)
                        composer.endReplaceGroup()
                        tint = Color.White
                    } else {
                        composer.startReplaceGroup(-1928127357)
                        tint = WidgetsKt.emit(composer) { MaterialTheme.colorScheme.onSurfaceVariant }
                        composer.endReplaceGroup()
                    }
                    WidgetsKt.emit(composer) { Icon(vector, description, Modifier.size(30.dp), tint) }
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val composer = composerArg as Composer
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // The message and its style are read first, then emitted as centered text
                    // followed by a 16 dp gap.
                    val message = WidgetsKt.emit(composer) { stringResource(R.string.empty_channels) }
                    val bodyLarge: TextStyle = WidgetsKt.emit(composer) { MaterialTheme.typography.bodyLarge }
                    WidgetsKt.emit(composer) { Text(message, textAlign = TextAlign.Center, style = bodyLarge) }
                    WidgetsKt.emit(composer) { Spacer(Modifier.height(16.dp)) }
                    var remembered = composer.rememberedValue()
                    // The button's handler is a DvrScreenClick over this same state. It is built
                    // once and afterwards taken from the remembered slot.
                    if (remembered === Composer.Empty) {
                        remembered = DvrScreenClick(state, 28.toByte())
                        composer.updateRememberedValue(remembered)
                    }
                    WidgetsKt.emit(composer) {
                        // The button is 56 dp tall. Its label comes from
                        // PlayerScreenKt.emptyChannelsAction rather than being built here.
                        Button(remembered as () -> Unit, Modifier.height(56.dp), content = PlayerScreenKt.emptyChannelsAction)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
