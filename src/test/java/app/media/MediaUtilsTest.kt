/*
 * Robolectric tests for MediaUtils: inserting files into MediaStore, building a temp path under
 * the app's external files directory, and reading file extensions. The insert helper checks that
 * the returned uri lies in the expected collection, then reads back the row as ContentValues and
 * the bytes stored under the uri. Tests thus assert both the metadata columns and that the content
 * was copied. The application label App is expected as a folder level in relative paths and temp
 * paths.
 */
package app.media

import android.content.ContentValues
import android.database.DatabaseUtils
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
class MediaUtilsTest {
    /**
     * The label App reappears in the expected paths Pictures/App/Trips, Movies/App and App/Clips.
     */
    private val context = RuntimeEnvironment.getApplication().apply { applicationInfo.nonLocalizedLabel = "App" }
    private val resolver = context.contentResolver

    /** A JPEG holding only an EXIF block whose orientation tag is 6, rotate 90. */
    private val rotatedJpeg = "FFD8FFE100224578696600004D4D002A00000008000101120003000000010006000000000000FFD9"
        .chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** Inserts [file] as an app does and returns its MediaStore row and the bytes stored under its uri. */
    private fun insert(file: File, collection: Uri, directory: String, folderName: String?): Pair<ContentValues, ByteArray> {
        val uri = MediaUtils.insertMedia(context, file, directory, folderName)!!

        // Dropping the last path segment, the row id, must leave the collection uri, e.g.
        // collection/42 becomes collection.
        assertEquals(collection, uri.buildUpon().path(uri.path!!.substringBeforeLast('/')).build())
        val row = ContentValues()
        resolver.query(uri, null, null, null, null)!!.use { it.moveToFirst(); DatabaseUtils.cursorRowToContentValues(it, row) }
        return row to resolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    @Test
    fun insertsImageWithOrientationAndCopiesIt() {
        val file = File(context.cacheDir, "photo.jpg").apply { writeBytes(rotatedJpeg) }

        val (row, stored) = insert(file, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_PICTURES, "Trips")

        assertEquals("image/jpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals(file.length(), row.getAsLong(MediaStore.MediaColumns.SIZE))
        // Relative path is the standard directory, then the app label, then the folder name.
        assertEquals("Pictures/App/Trips", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // The EXIF orientation is stored as degrees.
        assertEquals(90, row.getAsInteger(MediaStore.MediaColumns.ORIENTATION))
        assertArrayEquals(rotatedJpeg, stored)
    }

    @Test
    fun insertsMp4AsVideoWithDuration() {
        val file = File(context.cacheDir, "clip.mp4").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        ShadowMediaMetadataRetriever.addMetadata(file.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "1500")

        val (row, stored) = insert(file, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MOVIES, null)

        assertEquals("video/mp4", row.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        // With a null folder name the path ends at the app label.
        assertEquals("Movies/App", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals(1500L, row.getAsLong(MediaStore.Video.VideoColumns.DURATION))
        assertArrayEquals(byteArrayOf(1, 2, 3), stored)
    }

    @Test
    fun onlyMp4GoesToVideosAndImageWithoutExifIsUnrotated() {
        val clip = File(context.cacheDir, "clip.3gp").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        ShadowMediaMetadataRetriever.addMetadata(clip.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "1500")
        // A 3GPP video is sent to the images collection, which refuses it.
        assertThrows(IllegalArgumentException::class.java) { MediaUtils.insertMedia(context, clip, Environment.DIRECTORY_MOVIES) }
        // The refused insert leaves no row in the videos collection.
        assertEquals(0, resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { it.count })

        // Keeping only the first and last two bytes drops everything between them, so the inserted
        // image must report orientation 0.
        val photo = File(context.cacheDir, "plain.jpg").apply { writeBytes(rotatedJpeg.copyOf(2) + rotatedJpeg.takeLast(2)) }
        val (row, _) = insert(photo, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_PICTURES, null)
        assertEquals(0, row.getAsInteger(MediaStore.MediaColumns.ORIENTATION))
    }

    @Test
    fun createsTempPathWhoseFolderExists() {
        val path = MediaUtils.createTempPath(context, Environment.DIRECTORY_MOVIES, ".mp4", "Clips", "take1")

        // createTempPath puts the app label between the directory and the folder, and appends the
        // suffix to the name.
        assertEquals(File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "App/Clips/take1.mp4").path, path)
        // The parent folder must exist once the path is returned.
        assertTrue(File(path).parentFile!!.isDirectory)
    }

    @Test
    fun readsExtensions() {
        // The extension comes back without its dot.
        assertEquals("mp4", MediaUtils.getFileExtension(File("/videos/clip.mp4")))
        // The query string after the file name is not part of the extension.
        assertEquals("jpg", MediaUtils.getExtensionFromUrl("https://example.com/a/photo.jpg?size=2"))
    }
}
