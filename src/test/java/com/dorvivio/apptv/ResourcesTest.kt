/*
 * Checks that androidx.core parses the app's test resources and that the app's Coil loader
 * fetches, decodes and caches images. The resource test reads a color state list and two font
 * families, one provider-based and one file-based. The image test serves a generated PNG from a
 * local HttpServer and loads it through Coil.imageLoader. It expects a network fetch, an entry in
 * the disk cache under cacheDir/images, the same loader on a second call and a nonzero memory
 * cache.
 */
package com.dorvivio.apptv

import android.graphics.Bitmap
import androidx.core.content.res.FontResourcesParserCompat
import androidx.core.content.res.ResourcesCompat
import coil.Coil
import coil.decode.DataSource
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode gives Bitmap real pixel data, which creating, compressing and decoding the
 * PNG below relies on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ResourcesTest {
    @Test
    fun androidxCoreReadsColorStateListsAndFontFamiliesThroughTheAppAttrs() {
        val tint = ResourcesCompat.getColorStateList(app.resources, R.color.test_alpha_tint, null)!!
        // The literal exceeds Int.MAX_VALUE, so it is converted to the signed Int that
        // defaultColor returns.
        assertEquals(0x802196F3.toInt(), tint.defaultColor)

        // The cast itself checks the family kind: a file-based result would throw
        // ClassCastException.
        val provider = FontResourcesParserCompat.parse(app.resources.getXml(R.font.test_provider_family), app.resources)
            as FontResourcesParserCompat.ProviderResourceEntry
        assertEquals(listOf("com.example.fonts", "com.example.fonts", "Test Sans"),
            provider.request.let { listOf(it.providerAuthority, it.providerPackage, it.query) })
        assertEquals(500, provider.timeout)
        val family = FontResourcesParserCompat.parse(app.resources.getXml(R.font.test_file_family), app.resources)
            as FontResourcesParserCompat.FontFamilyFilesResourceEntry
        val font = family.entries.single()
        // The file family's single font is weight 700, italic, and points at the provider family
        // resource.
        assertEquals(listOf(700, true, R.font.test_provider_family), listOf(font.weight, font.isItalic, font.resourceId))
    }

    @Test
    fun imagesLoadThroughTheAppLoaderIntoTheDiskCache() {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The content length goes out with the headers before the body is written; use closes
            // the stream so the response ends.
            createContext("/logo.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { out -> out.write(png) } }
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}/logo.png"
        val loader = Coil.imageLoader(app)
        assertEquals(File(app.cacheDir, "images").path, loader.diskCache!!.directory.toString())
        // Coil hands results over on the main thread, which is this one: run its looper meanwhile.
        val request = CoroutineScope(Dispatchers.IO).async { loader.execute(ImageRequest.Builder(app).data(url).build()) }
        // The request runs on an IO coroutine, so this thread stays free for waitFor to turn the
        // main looper. Blocking here would keep Coil's main-thread handover from running.
        waitFor { request.isCompleted }
        // The job has already completed, so await returns without waiting.
        val result = runBlocking { request.await() } as SuccessResult
        assertEquals(DataSource.NETWORK, result.dataSource)
        assertEquals(8, result.drawable.intrinsicWidth)
        // The disk cache is keyed by the request URL; the snapshot is closed as soon as it is
        // found.
        assertNotNull(loader.diskCache!!.openSnapshot(url)?.also { it.close() })
        assertSame(loader, Coil.imageLoader(app))
        assertTrue(loader.memoryCache!!.maxSize > 0)
        server.stop(0)
    }
}
