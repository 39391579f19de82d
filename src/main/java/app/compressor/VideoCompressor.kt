package app.compressor

import android.content.Context
import android.net.Uri
import app.compressor.config.CompressionConfig
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Launches run on the main dispatcher, so listener callbacks made directly inside launch (start,
 * success, failure) arrive on the main thread.
 */
object VideoCompressor: CoroutineScope by MainScope()  {
    /**
     * Holds only the most recent job; each new start replaces this reference.
     */
    private var pendingJob: Job? = null

    /**
     * Start the video compression job.
     *
     * @param context Used to access files.
     * @param uri Video content URI to compress.
     * @param srcPath Real path of the video to be compressed.
     * @param destPath Desired path of the compressed video.
     * @param listener Listener for callback.
     * @param configureWith Pass your configuration.
     */
    @JvmStatic
    fun startCompression(
        context: Context? = null,
        uri: Uri? = null,
        srcPath: String? = null,
        destPath: String,
        listener: CompressionListener,
        configureWith: CompressionConfig,
    ) {
        pendingJob = launchCompression(context, uri, srcPath, destPath, configureWith, listener)
    }

    private fun launchCompression(
        context: Context?,
        uri: Uri?,
        srcPath: String?,
        destPath: String,
        configureWith: CompressionConfig,
        listener: CompressionListener,
    ): Job {
        return launch {
            // The flag is set before onStart, so a listener can already see compression as
            // running.
            Compressor.isRunning = true
            listener.onStart()
            val result = compressVideo(context, uri, srcPath, destPath, configureWith, listener)

            // The fallback text is used when a failed result carries no error message.
            if (result.isSuccess()) {
                listener.onSuccess()
            } else
                listener.onFailure(result.errorMessage() ?: "An error has occurred!")
        }
    }

    /**
     * Start the video compression job.
     *
     * @param srcPath Real path of the video to be compressed.
     * @param destPath Desired path of the compressed video.
     * @param listener Listener for callback.
     * @param configureWith Pass your configuration.
     */
    private suspend fun compressVideo(
        context: Context?,
        uri: Uri?,
        srcPath: String?,
        destPath: String,
        configureWith: CompressionConfig,
        listener: CompressionListener,
    ) =
        withContext(Dispatchers.IO) {
            // Progress and completion are passed on without switching threads, so they arrive on
            // whatever thread Compressor uses for them.
            Compressor.compressVideo(context,uri,srcPath, destPath, configureWith, object : ProgressCallback {
                override fun onProgress(progress: Float) = listener.onProgress(progress)

                override fun onComplete() {
                    listener.onComplete()
                }
            })
        }

}
