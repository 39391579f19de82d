/*
 * Robolectric tests that run VideoCompressor end to end against shadow extractors and codecs. They
 * check the order of listener events, the bytes written and that Compressor.isRunning is cleared.
 * The compress helper records each callback as a string and pumps the main looper until a success
 * or failure arrives, so every assertion sees a finished run.
 */
package app.compressor

import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import app.compressor.config.CompressionConfig
import java.io.File
import java.util.Collections
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VideoCompressorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val video = ByteArray(1000) { it.toByte() }
    private val audio = byteArrayOf(7, 8, 9)

    /** Starts a compression as an app does and returns what its listener heard, in order. */
    private fun compress(uri: Uri?, srcPath: String?, destPath: String): List<String> {
        // Synchronized because the polling loop reads the list while listener callbacks append to
        // it.
        val events = Collections.synchronizedList(mutableListOf<String>())
        VideoCompressor.startCompression(context, uri, srcPath, destPath, object : CompressionListener {
            override fun onStart() { events += "start" }
            override fun onProgress(percent: Float) { events += "progress $percent" }
            override fun onComplete() { events += "complete" }
            override fun onSuccess() { events += "success" }
            override fun onFailure(failureMessage: String) { events += "failure: $failureMessage" }
        }, CompressionConfig())
        // Ten seconds at most, so a run that never reports success or failure returns partial
        // events and fails the assertions instead of hanging.
        val deadline = System.currentTimeMillis() + 10_000
        while (events.none { it == "success" || it.startsWith("failure") } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return events
    }

    @Test
    fun compressesVideoFromPathOrUriAndCopiesAudio() {
        // The fake H.264 encoder keeps every other byte it gets.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(512, 512) { input, output ->
            while (input.hasRemaining()) {
                // Of each pair the first byte is kept and the second dropped, so the 1000 input
                // bytes become the 500 at even indices.
                output.put(input.get())
                if (input.hasRemaining()) input.get()
            }
        })
        // The file is never written; the extractor shadow serves the tracks registered below for
        // this path's data source.
        val srcPath = File(context.cacheDir, "in.mp4").path
        val uri = Uri.parse("content://media/external/video/media/1")
        for (source in listOf(DataSource.toDataSource(srcPath), DataSource.toDataSource(context, uri, null))) {
            ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/hevc", 64, 48).apply {
                setLong(MediaFormat.KEY_DURATION, 1_000_000)
            }, video)
            ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), audio)
        }
        // The first run passes only a path, the second only a uri, covering both ways a source is
        // opened.
        for ((sourceUri, path) in listOf(null to srcPath, uri to null)) {
            val dest = File(context.cacheDir, "out.mp4")
            val events = compress(sourceUri, path, dest.path)

            assertEquals("start", events.first())
            assertTrue(events[1].startsWith("progress"))
            assertEquals(listOf("progress 100.0", "complete", "success"), events.takeLast(3))
            // The output must be the 500 even-index video bytes followed by the 3 audio bytes, in
            // that order because audio is copied after the video ends.
            assertArrayEquals(video.filterIndexed { i, _ -> i % 2 == 0 }.toByteArray() + audio, dest.readBytes())
            assertFalse(Compressor.isRunning)
        }
    }

    @Test
    fun sourceWithoutVideoTrackFails() {
        val srcPath = File(context.cacheDir, "audio.m4a").path
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(srcPath),
            MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), audio)

        val events = compress(null, srcPath, File(context.cacheDir, "out.mp4").path)

        // A source without video fails before any progress or completion event.
        assertEquals(listOf("start", "failure: The source has no video track"), events)
        assertFalse(Compressor.isRunning)
    }
}
