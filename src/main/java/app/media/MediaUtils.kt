/*
 * Publishes a finished image or MP4 file to the shared media store and builds temporary file
 * paths. insertMedia builds a ContentValues row from the file's size, MIME type and the current
 * time in seconds. It adds EXIF orientation for images or duration for video, inserts the row into
 * the images or video collection, then streams the file's bytes into the returned URI. From API 29
 * (Q) the row holds a relative path; older versions get an absolute file path under public storage
 * that is created on demand. createTempPath stands apart: it returns a path under the app-specific
 * external files directory.
 */
package app.media

import android.content.ContentValues
import android.content.Context
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.FileUtils
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileInputStream
import java.io.IOException

class MediaUtils{
    companion object{
        private val TAG = "MediaUtils"
        /**
         * Does nothing when uri is null, as when the insert returned no row; both streams are
         * closed by their use blocks.
         */
        private fun copyToUri(context: Context,uri: Uri?, file: File){
            uri?.let {
                val outputStream = context.contentResolver.openOutputStream(uri)
                outputStream?.use {
                    FileInputStream(file).use { inp ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // Use the FileUtils to copy the file.
                            FileUtils.copy(inp, outputStream)
                        } else
                            inp.copyTo(it)
                    }
                    Log.i(TAG,uri.path.toString())
                }
            }
        }

        /**
         * A labelRes of 0 means the label is literal text rather than a string resource, so
         * nonLocalizedLabel is used instead.
         */
        private fun getAppName(context: Context): String {
            val applicationInfo = context.applicationInfo
            val stringId = applicationInfo.labelRes
            return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(
                stringId
            )
        }

        /**
         * From Q on, this returns a relative path such as type/appName/folderName and creates
         * nothing; before Q it returns an absolute path under the public directory and creates it
         * if missing.
         */
        private fun getOutputDirectory(context: Context,type: String, folderName: String?): String {
            val f = if (folderName == null) "" else File.separator + folderName
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return type + File.separator + getAppName(
                context
            ) + f

            @Suppress("DEPRECATION") val mediaDir = File(
                Environment.getExternalStoragePublicDirectory(type),
                getAppName(context) + f
            )
            if (!mediaDir.exists()) mediaDir.mkdirs()
            return mediaDir.absolutePath
        }

        /**
         * The platform map is tried first; the when list only covers extensions it has no mapping
         * for, and anything else gives null.
         */
        private fun getMimeType(file: File): String?  {
            val extension = getFileExtension(file).toLowerCase()
            return  MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
               ?: when (extension) {
                    "gif"  -> "image/gif"
                    "jpg","jpeg"  -> "image/jpeg"
                    "mp4" -> "video/mp4"
                    "png" -> "image/png"
                    "tif", "tiff" ->  "image/tiff"
                    else -> null
                }

        }

        /**
         * Throws if the file has no duration entry, since the value is forced non-null; release
         * still runs in finally even when setDataSource throws.
         */
        private fun getVideoDuration(path: String?) : Long {
            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(path)
                val time =  mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                return time!!.toLong()
            } finally { mmr.release() }
        }

        /**
         * The extension is appended verbatim, so it must include its dot: extension ".mp4" with no
         * name gives a path ending in a millisecond timestamp followed by .mp4.
         */
        public fun createTempPath (
            context: Context,
            directory: String,
            extension: String,
            folderName: String? = null,
            name: String? = null
        ) : String {
            val f = if (folderName == null) "" else File.separator + folderName
            val mediaDir = File(
                context.getExternalFilesDir(directory),
                getAppName(context) + f
            )
            Log.i("TempPathExists",mediaDir.exists().toString())
            if(!mediaDir.exists()) mediaDir.mkdirs()
            return mediaDir.absolutePath + File.separator + (name ?: System.currentTimeMillis().toString()) + extension
        }
        fun getFileExtension(file: File): String = getExtensionFromUrl(file.path)
        fun getExtensionFromUrl(url: String): String = MimeTypeMap.getFileExtensionFromUrl(url)
        fun insertMedia(
            context: Context,
            file: File,
            directory: String = Environment.DIRECTORY_PICTURES,
            folderName: String? = null
        ): Uri? {
            // Seconds rather than milliseconds, matching the media store date columns; the same
            // value serves as title and display name.
            val now = System.currentTimeMillis() / 1000
            val cr = context.contentResolver
            val mimeType = getMimeType(file)
            // Only an exact "video/mp4" match counts as video; every other type, including null,
            // goes to the images collection.
            val isVideo = mimeType == "video/mp4"
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.TITLE, now)
                put(MediaStore.MediaColumns.DISPLAY_NAME, now)
                put(MediaStore.MediaColumns.DATE_ADDED, now)
                put(MediaStore.MediaColumns.DATE_MODIFIED, now)
                put(MediaStore.MediaColumns.SIZE, file.length())
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                var path = getOutputDirectory(
                    context,
                    directory,
                    folderName
                )
                // Q and later take a relative path, older versions the absolute file path
                val name: String
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(
                        MediaStore.MediaColumns.DATE_TAKEN,
                        now
                    )
                    name = MediaStore.MediaColumns.RELATIVE_PATH
                } else {
                    // Before Q the DATA column needs the full file path, so a file name of the
                    // timestamp plus the source extension is appended.
                    path = path + File.separator + now + "." + file.extension
                    @Suppress("DEPRECATION")
                    name = MediaStore.MediaColumns.DATA
                }
                put(name, path)
            }

            // The EXIF orientation code maps to degrees, e.g. ORIENTATION_ROTATE_90 becomes 90;
            // unrecognised codes and unreadable files both store 0.
            if(!isVideo){
                try {
                    val exif = ExifInterface(file.absolutePath)
                    val rotation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL
                    )
                    val rotationInDegrees = when (rotation) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> 90
                        ExifInterface.ORIENTATION_ROTATE_180 -> 180
                        ExifInterface.ORIENTATION_ROTATE_270 -> 270
                        else -> 0
                    }
                    values.put(MediaStore.MediaColumns.ORIENTATION, rotationInDegrees)
                }catch(exception: IOException){
                    values.put(MediaStore.MediaColumns.ORIENTATION, 0)
                }
            }else{
                values.put(MediaStore.Video.VideoColumns.DURATION, getVideoDuration(file.absolutePath))
            }
            val uri = if (isVideo) cr.insert(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values
            )
            else cr.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
            )

            // The bytes are written only after the insert, because the copy target is the URI that
            // insert returns.
            copyToUri(context,uri, file)
            return uri
        }

    }

}
