package app.compressor.config

/**
 * @param videoBitrate Target bitrate of the compressed video, in bits per second.
 */
data class CompressionConfig(val videoBitrate: Int = 2_000_000)
