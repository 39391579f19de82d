/*
 * Compressor reports percent progress here, then onComplete once the output is finished.
 */
package app.compressor

interface ProgressCallback {
    fun onProgress(progress: Float)
    fun onComplete()
}
