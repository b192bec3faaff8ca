package org.webrtc

import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.util.Log
import android.view.Surface
import com.galrilor.app.rtc.StageStats

object LowLatencyEncoders {

    /**
     * Wraps [factory] so that hardware encoders it creates are configured for
     * low latency.
     */
    fun wrap(factory: VideoEncoderFactory): VideoEncoderFactory {
        return object : VideoEncoderFactory {
            override fun getSupportedCodecs(): Array<VideoCodecInfo> =
                factory.getSupportedCodecs()

            /**
             * Only HardwareVideoEncoder instances are altered; a null from the wrapped factory, or
             * any other encoder type, is returned unchanged.
             */
            override fun createEncoder(info: VideoCodecInfo): VideoEncoder? {
                val inner = factory.createEncoder(info) ?: return null
                if (inner !is HardwareVideoEncoder) return inner
                runCatching {
                    // Reflection replaces the encoder's private codec factory with one that wraps
                    // each created codec in LowLatencyCodec. If the field is missing or has
                    // another type, the failure is logged and the encoder keeps its stock factory.
                    val f = HardwareVideoEncoder::class.java
                        .getDeclaredField("mediaCodecWrapperFactory")
                    f.isAccessible = true
                    // The stock factory is read before the field is replaced, so the new lambda
                    // delegates creation to it rather than to itself.
                    val stock = f.get(inner) as MediaCodecWrapperFactory
                    f.set(
                        inner,
                        MediaCodecWrapperFactory { name ->
                            LowLatencyCodec(stock.createByCodecName(name), name)
                        },
                    )
                }.onFailure { Log.w(TAG, "low-latency encoder hook failed", it) }
                return inner
            }
        }
    }

    private const val TAG = "RtcHost"

    /**
     * Kotlin interface delegation forwards every MediaCodecWrapper call to inner except configure
     * and dequeueOutputBuffer.
     */
    private class LowLatencyCodec(
        private val inner: MediaCodecWrapper,
        private val name: String,
    ) : MediaCodecWrapper by inner {
        private val outputStats = StageStats("encoded")

        override fun dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int {
            val index = inner.dequeueOutputBuffer(info, timeoutUs)
            // Negative indices, such as try-again or format-change results, and codec-config
            // buffers are skipped, so each add marks one encoded output buffer.
            if (index >= 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                outputStats.add(null)
            }
            return index
        }

        override fun configure(
            format: MediaFormat,
            surface: Surface?,
            crypto: MediaCrypto?,
            flags: Int,
        ) {
            // Settings from strongest to weakest; an encoder that rejects one set gets the next.
            val attempts = listOf(
                mapOf(
                    MediaFormat.KEY_LATENCY to 1,
                    MediaFormat.KEY_PRIORITY to 0,
                ) + if (name.startsWith("c2.qti") || name.startsWith("OMX.qcom")) {
                    mapOf("vendor.qti-ext-enc-low-latency.enable" to 1)
                } else emptyMap(),
                mapOf(
                    MediaFormat.KEY_LATENCY to 1,
                    MediaFormat.KEY_PRIORITY to 0,
                ),
            )
            // For a codec whose name starts with c2.qti or OMX.qcom, attempt 1 sends three keys
            // and attempt 2 drops the vendor key. For other codecs both attempts send the same two
            // keys.
            attempts.forEachIndexed { i, extra ->
                try {
                    inner.configure(format.withSettings(extra), surface, crypto, flags)
                    Log.i(TAG, "low-latency encoder $name: ${extra.keys.joinToString()}, operating rate 120")
                    return
                } catch (e: Exception) {
                    Log.w(TAG, "encoder $name rejected low-latency settings (attempt ${i + 1})", e)
                    // A failing flush is ignored so that the next attempt still runs.
                    runCatching { inner.flush() }
                }
            }
            // Reached only when every attempt threw; the caller's format is configured as given,
            // and an exception here reaches the caller.
            inner.configure(format, surface, crypto, flags)
        }

        private fun MediaFormat.withSettings(extra: Map<String, Int>): MediaFormat {
            // Settings go on a copy, so the caller's format stays unmodified for later attempts
            // and for the final plain configure.
            val copy = MediaFormat(this)
            for ((k, v) in extra) copy.setInteger(k, v)
            // Every attempt also asks for an operating rate of 120.
            copy.setFloat(MediaFormat.KEY_OPERATING_RATE, 120f)
            return copy
        }
    }
}
