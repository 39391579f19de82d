/*
 * Transcodes one source video into an MP4 at a target bitrate and reports progress through a
 * ProgressCallback. compressVideo opens the source, builds a decoder for its video format and an
 * H.264 encoder from outputFormat, then hands them to transcode. transcode pumps samples from
 * extractor to decoder to encoder to muxer in one loop. Audio is then copied by a second extractor
 * into the track transcode added before starting the muxer. Every outcome, including exceptions,
 * returns as a CompressionResult, and all codecs, extractors and the muxer are released on the way
 * out.
 */
package app.compressor

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import app.compressor.config.CompressionConfig
import java.nio.ByteBuffer

class CompressionResult(private val success: Boolean, private val message: String? = null) {
    fun isSuccess() = success
    fun errorMessage() = message
}

/**
 * Decodes the source's video track and encodes it again as H.264 at the configured bitrate; an
 * audio track is copied unchanged. Frames pass from decoder to encoder through buffers.
 */
object Compressor {
    private const val MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC
    private const val TIMEOUT_US = 10_000L
    private const val EOS = MediaCodec.BUFFER_FLAG_END_OF_STREAM

    /**
     * Volatile so other threads see the latest value; compressVideo only ever sets it to false, in
     * its finally block, so it reads false after every return.
     */
    @Volatile
    var isRunning = false

    fun compressVideo(
        context: Context?,
        uri: Uri?,
        srcPath: String?,
        destPath: String,
        config: CompressionConfig,
        progressCallback: ProgressCallback,
    ): CompressionResult {
        var extractor: MediaExtractor? = null
        var audioExtractor: MediaExtractor? = null
        var decoder: MediaCodec? = null
        var encoder: MediaCodec? = null
        var muxer: MediaMuxer? = null
        try {
            extractor = openSource(context, uri, srcPath)
                ?: return CompressionResult(false, "No source to compress")
            val videoIndex = findTrack(extractor, "video/")
            if (videoIndex < 0) return CompressionResult(false, "The source has no video track")
            val inputFormat = extractor.getTrackFormat(videoIndex)
            extractor.selectTrack(videoIndex)

            val audioIndex = findTrack(extractor, "audio/")
            // Audio needs its own extractor because the first reads only the video track; the !!
            // holds because the same arguments just opened a source.
            if (audioIndex >= 0) audioExtractor = openSource(context, uri, srcPath)!!.apply { selectTrack(audioIndex) }

            // Configured without a surface, so decoded frames come out as byte buffers that
            // transcode copies into the encoder.
            decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME)!!).apply {
                configure(inputFormat, null, null, 0)
                start()
            }
            encoder = MediaCodec.createEncoderByType(MIME_TYPE).apply {
                configure(outputFormat(inputFormat, config), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                start()
            }
            muxer = MediaMuxer(destPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // Microseconds, the unit of presentation times; getLong throws when the key is
            // missing, which ends as a failed result.
            val duration = inputFormat.getLong(MediaFormat.KEY_DURATION)
            val audioFormat = audioExtractor?.getTrackFormat(audioIndex)
            // The audio format goes in because every muxer track must be added before the muxer
            // starts, and transcode starts it.
            val audioTrack = transcode(extractor, decoder, encoder, muxer, audioFormat, duration, progressCallback)
            audioExtractor?.let { copySamples(it, muxer, audioTrack) }
            muxer.stop()
            progressCallback.onComplete()
            return CompressionResult(true)
        } catch (exception: Exception) {
            return CompressionResult(false, exception.message)
        } finally {
            decoder?.release()
            encoder?.release()
            // A throw while releasing the muxer is swallowed, so the extractors are still released
            // and isRunning still cleared.
            runCatching { muxer?.release() }
            extractor?.release()
            audioExtractor?.release()
            isRunning = false
        }
    }

    private fun openSource(context: Context?, uri: Uri?, srcPath: String?): MediaExtractor? {
        val extractor = MediaExtractor()
        when {
            srcPath != null -> extractor.setDataSource(srcPath)
            context != null && uri != null -> extractor.setDataSource(context, uri, null)
            else -> return null
        }
        return extractor
    }

    /**
     * Index of the first track whose MIME type starts with prefix, e.g. video/ matches video/hevc;
     * -1 when none does.
     */
    private fun findTrack(extractor: MediaExtractor, prefix: String): Int = (0 until extractor.trackCount)
        .firstOrNull { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith(prefix) == true } ?: -1

    /**
     * Keeps the source dimensions and frame rate (30 when none is stated), sets the configured
     * bitrate and a key frame every 2 seconds, and takes flexible YUV 420 input.
     */
    private fun outputFormat(inputFormat: MediaFormat, config: CompressionConfig): MediaFormat {
        val width = inputFormat.getInteger(MediaFormat.KEY_WIDTH)
        return MediaFormat.createVideoFormat(MIME_TYPE, width, inputFormat.getInteger(MediaFormat.KEY_HEIGHT)).apply {
            setInteger(MediaFormat.KEY_BIT_RATE, config.videoBitrate)
            setInteger(MediaFormat.KEY_FRAME_RATE,
                if (inputFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) inputFormat.getInteger(MediaFormat.KEY_FRAME_RATE) else 30)
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
            setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
        }
    }

    /**
     * Runs the video through decoder and encoder into the muxer, which is started once the
     * encoder's format is known; returns the muxer's audio track, or -1 when there is no audio.
     */
    private fun transcode(
        extractor: MediaExtractor,
        decoder: MediaCodec,
        encoder: MediaCodec,
        muxer: MediaMuxer,
        audioFormat: MediaFormat?,
        duration: Long,
        progressCallback: ProgressCallback,
    ): Int {
        // One BufferInfo serves both codecs; the decoder's values are used before the encoder's
        // dequeue overwrites them.
        val info = MediaCodec.BufferInfo()
        var inputDone = false
        var decodeDone = false
        var encoderInput = -1
        var videoTrack = -1
        var audioTrack = -1
        while (true) {
            if (!inputDone) {
                val index = decoder.dequeueInputBuffer(TIMEOUT_US)
                if (index >= 0) {
                    val size = extractor.readSampleData(decoder.getInputBuffer(index)!!, 0)
                    // At end of input readSampleData returns -1; an empty buffer is then queued
                    // with the end-of-stream flag, its size and time clamped to 0.
                    inputDone = size < 0
                    decoder.queueInputBuffer(index, 0, size.coerceAtLeast(0), extractor.sampleTime.coerceAtLeast(0),
                        if (inputDone) EOS else 0)
                    extractor.advance()
                }
            }
            if (!decodeDone) {
                // The encoder buffer is reserved first, so a decoded frame is only dequeued when
                // there is a place to copy it; a -1 reservation is retried next pass.
                if (encoderInput < 0) encoderInput = encoder.dequeueInputBuffer(TIMEOUT_US)
                val index = if (encoderInput >= 0) decoder.dequeueOutputBuffer(info, TIMEOUT_US) else -1
                if (index >= 0) {
                    encoder.getInputBuffer(encoderInput)!!.put(decoder.getOutputBuffer(index)!!)
                    encoder.queueInputBuffer(encoderInput, 0, info.size, info.presentationTimeUs, info.flags)
                    decoder.releaseOutputBuffer(index, false)
                    encoderInput = -1
                    decodeDone = info.flags and EOS != 0
                    // Percent of duration reached, e.g. 250_000 of 1_000_000 µs gives 25.0, capped
                    // at 100; end of stream or an unknown duration reports 100.
                    progressCallback.onProgress(
                        if (decodeDone || duration <= 0) 100f
                        else (info.presentationTimeUs * 100f / duration).coerceAtMost(100f)
                    )
                }
            }
            val index = encoder.dequeueOutputBuffer(info, TIMEOUT_US)
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Comes before the encoder's first output buffer, so both tracks are added and the
                // muxer started before any sample is written.
                videoTrack = muxer.addTrack(encoder.outputFormat)
                audioFormat?.let { audioTrack = muxer.addTrack(it) }
                muxer.start()
            } else if (index >= 0) {
                // Codec config data travels in the track's format, not as a sample.
                if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                    muxer.writeSampleData(videoTrack, encoder.getOutputBuffer(index)!!, info)
                }
                encoder.releaseOutputBuffer(index, false)
                // The loop's only normal exit, once the decoder's end of stream has passed through
                // the encoder.
                if (info.flags and EOS != 0) return audioTrack
            }
        }
    }

    private fun copySamples(extractor: MediaExtractor, muxer: MediaMuxer, track: Int) {
        // One reusable 1 MiB buffer (1 shl 20 bytes) holds one sample at a time.
        val buffer = ByteBuffer.allocate(1 shl 20)
        val info = MediaCodec.BufferInfo()
        while (true) {
            buffer.clear()
            val size = extractor.readSampleData(buffer, 0)
            if (size < 0) return
            // Position back to 0 to match the offset 0 given in info.
            buffer.rewind()
            info.set(0, size, extractor.sampleTime, extractor.sampleFlags)
            muxer.writeSampleData(track, buffer, info)
            extractor.advance()
        }
    }
}
