/*
 * Callbacks that let a caller follow one compression from its start to a final success or failure.
 */
package app.compressor

/** What the app hears of a compression started with [VideoCompressor.startCompression]. */
interface CompressionListener {
    fun onStart()
    fun onSuccess()
    fun onFailure(failureMessage: String)
    fun onProgress(percent: Float)
    fun onComplete()
}
