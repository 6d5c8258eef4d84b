/*
 * Calls MainActivityLambda bodies directly by byte id and checks what each returns for a given
 * argument. The bodies cover string trimming and blank tests, building a series key, reading
 * fields of episodes, channels, catalog items, categories and recordings, and a disposable effect
 * that sets PlayerVisibility.
 */
package com.dorvivio.apptv

import androidx.compose.runtime.DisposableEffectResult
import com.dorvivio.apptv.data.local.RecordingEntity
import com.dorvivio.apptv.data.model.CatalogItem
import com.dorvivio.apptv.data.model.Channel
import com.dorvivio.apptv.data.model.Episode
import com.dorvivio.apptv.ui.catalog.CatalogCategory
import com.dorvivio.apptv.ui.player.PlayerVisibility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LambdaBodiesTest {
    /**
     * The Int id is narrowed with toByte, so -1 stays -1 as a byte rather than becoming 255.
     */
    private fun body(id: Int, arg: Any?) = MainActivityLambda(id.toByte())(arg)

    @Test
    fun stringAndKeyBodies() {
        // Body 13 trims, so a string of spaces comes back empty.
        assertEquals(listOf("abc", ""), listOf("  abc ", "   ").map { body(13, it) })
        // Body 14 is true for a single space but false for the empty string.
        assertEquals(listOf(true, false), listOf(" ", "").map { body(14, it) })
        assertEquals(listOf("series:42", "series:x"), listOf("42", "x").map { body(26, CatalogItem(it)) })
    }

    @Test
    fun fieldBodies() {
        // Two episodes with different values, so a body returning a constant or the wrong field
        // fails on one of them.
        for (episode in listOf(Episode("e9", 2, 5), Episode("e1", 1, 12))) {
            val (id, season, number) = episode
            assertEquals(listOf(season, number, id, season, number, season, number),
                listOf(15, 16, 21, 22, 23, 24, 25).map { body(it, episode) })
        }
        val channel = Channel("101", "One", "http://h/101.ts")
        assertEquals(listOf("http://h/101.ts", "101"), listOf(17, 28).map { body(it, channel) })
        assertEquals(listOf("7", "7"), listOf(18, 20).map { body(it, CatalogItem("7")) })
        assertEquals("News", body(19, CatalogCategory("News")))
        val recording = RecordingEntity(12, "c", "C", "u", "t", 0, 0, "DONE", null, 0, null, "NONE", "", 0, 0)
        // Ids 29 and -1 both return the recording's id, 12, as a Long. Body 28 casts its argument
        // to a channel, so a recording makes it throw ClassCastException.
        assertEquals(listOf(12L, 12L), listOf(29, -1).map { body(it, recording) })
        assertThrows(ClassCastException::class.java) { body(28, recording) }
    }

    @Test
    fun playerVisibleEffectIsClearedOnDispose() {
        // Calling body 27 sets playerVisible at once; the returned result clears it only on
        // dispose.
        val result = body(27, null) as DisposableEffectResult
        assertTrue(PlayerVisibility.playerVisible)
        result.dispose()
        assertFalse(PlayerVisibility.playerVisible)
    }
}
