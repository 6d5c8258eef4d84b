/*
 * Robolectric tests that draw single pieces of the app's Compose UI inside MainActivity, each
 * replacing the activity's content, then check their clicks, texts and icon tints. show(body) sets
 * the content to body inside a light MaterialTheme and a Column, then waits for idle. show(state,
 * index) builds that body from a MutableState and an index, and the tests pass a different index
 * for each piece. assertTint draws the whole window into a bitmap and looks for one exact colour
 * among the pixels under a node. Each call to show discards what the previous call drew.
 */
package com.dorvivio.apptv

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dorvivio.apptv.ui.catalog.MovieDetailState
import com.dorvivio.apptv.ui.picker.PickerUiState
import com.dorvivio.apptv.ui.setup.SetupScreenKtExternalSyntheticLambda40
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UiPiecesTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun show(body: ComposableLambda) {
        // setContent replaces the activity's view, so it runs on the UI thread; the
        // ComposableLambda is called directly with the current composer and 0 as its change flags.
        rule.runOnUiThread { rule.activity.setContent { MaterialTheme(lightColorScheme()) { Column { body(currentComposer, 0) } } } }
        // Composition and layout must finish before the test looks up nodes.
        rule.waitForIdle()
    }

    /**
     * index is both the lambda's key and, as a Byte, the second argument of
     * SetupScreenKtExternalSyntheticLambda40.
     */
    private fun show(state: MutableState<*>, index: Int) =
        show(composableLambdaInstance(index, true, SetupScreenKtExternalSyntheticLambda40(state, index.toByte())))

    private fun assertTint(description: String, color: Color) {
        val bounds = rule.onNodeWithContentDescription(description).fetchSemanticsNode().boundsInWindow
        val view = rule.activity.window.decorView
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // Every pixel whose truncated coordinates fall inside the node's bounds is collected;
        // bounds from 10.7 to 12.2 give x = 10 and 11.
        val colors = (bounds.left.toInt() until bounds.right.toInt())
            .flatMap { x -> (bounds.top.toInt() until bounds.bottom.toInt()).map { y -> screen.getPixel(x, y) } }
        // A single exact pixel is enough, so blended edge pixels do not matter.
        assertTrue("$description not tinted $color", color.toArgb() in colors)
    }

    @Test
    fun toggleDialogAndStillWatching() {
        val hidden = mutableStateOf(false)
        show(hidden, 0)
        // The piece has one clickable node, and each click flips the state: false, then true, then
        // false again.
        rule.onNode(hasClickAction()).performClick()
        assertEquals(true, hidden.value)
        rule.onNode(hasClickAction()).performClick()
        assertEquals(false, hidden.value)

        val dialogContent: @Composable () -> Unit = { Text("Delete recording?") }
        // Index 1 takes composable content from the state, and the assertions show that it appears
        // inside a dialog.
        show(mutableStateOf(dialogContent), 1)
        rule.onNode(isDialog()).assertExists()
        rule.onNodeWithText("Delete recording?").assertExists()

        // The number in the state appears in the countdown text.
        show(mutableStateOf(42), 3)
        rule.onNodeWithText("Are you still watching? Playback stops in 42 seconds.").assertExists()
    }

    @Test
    fun iconsPickTheirTint() {
        // This comes from the same lightColorScheme() that show uses, so it matches the theme's
        // onSurfaceVariant.
        val onSurfaceVariant = lightColorScheme().onSurfaceVariant
        show(mutableStateOf(MovieDetailState(isFavorite = true)), 2)
        // The favourite tint is given as a packed ARGB Long.
        assertTint("Favorites", Color(4294921581L))
        show(mutableStateOf(MovieDetailState(isFavorite = false)), 2)
        assertTint("Favorites", Color.White)
        show(mutableStateOf(PickerUiState(hideMode = true)), 4)
        assertTint("Hide mode", Color.Black)
        show(mutableStateOf(PickerUiState(hideMode = false)), 4)
        assertTint("Hide mode", onSurfaceVariant)
        show(mutableStateOf(PickerUiState(adultUnlocked = true)), 5)
        assertTint("Adult channels", Color.White)
        show(mutableStateOf(PickerUiState(adultUnlocked = false)), 5)
        assertTint("Adult channels", onSurfaceVariant)
    }

    @Test
    fun emptyChannelsButtonAndTheSharedTitles() {
        val setup = mutableStateOf(false)
        show(setup, 9)
        rule.onNodeWithText("No channels yet. Set up a playlist to start watching.").assertExists()
        rule.onNodeWithText("Set up playlist").performClick()
        assertEquals(true, setup.value)

        // expectValue compares the node's whole Text list, so a node whose text contains anything
        // besides the title does not match.
        for ((lambda, title) in listOf(lambda1 to "Loading…", lambda2 to "AppTV", lambda3 to "Free trial")) {
            show(lambda)
            rule.onNode(SemanticsMatcher.expectValue(androidx.compose.ui.semantics.SemanticsProperties.Text,
                listOf(androidx.compose.ui.text.AnnotatedString(title)))).assertExists()
        }
    }
}
