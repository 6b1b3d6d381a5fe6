// Stand-in for the homesoft encoder's FrameBuilder (com.homesoft.encoder): writes H.264 MP4 frames through org.jcodec's SequenceEncoder.
package com.homesoft.encoder

import android.content.Context
import android.graphics.Bitmap
import org.jcodec.api.SequenceEncoder
import org.jcodec.common.Codec
import org.jcodec.common.Format
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.io.SeekableByteChannel
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jcodec.common.model.Rational

/** Video only: an audio track (audioTrackResource) is not mixed in. */
class FrameBuilder(context: Context, private val muxerConfig: MuxerConfig, audioTrackResource: Int? = null) {
    private lateinit var channel: SeekableByteChannel
    private lateinit var encoder: SequenceEncoder

    fun start() {
        channel = NIOUtils.writableChannel(muxerConfig.file)
        encoder = SequenceEncoder(channel, Rational.R(muxerConfig.fps, 1), Format.MOV, Codec.H264, null)
    }

    /** Encodes the bitmap (muxerConfig's size) as the next frame; alpha is dropped. */
    fun createFrame(bitmap: Bitmap) {
        val width = muxerConfig.width
        val height = muxerConfig.height
        val argb = IntArray(width * height)
        bitmap.getPixels(argb, 0, width, 0, 0, width, height)
        val picture = Picture.create(width, height, ColorSpace.RGB)
        // jcodec keeps 8-bit samples shifted down by 128.
        val rgb = picture.getPlaneData(0)
        for (i in argb.indices) {
            rgb[3 * i] = ((argb[i] shr 16 and 0xff) - 128).toByte()
            rgb[3 * i + 1] = ((argb[i] shr 8 and 0xff) - 128).toByte()
            rgb[3 * i + 2] = ((argb[i] and 0xff) - 128).toByte()
        }
        encoder.encodeNativeFrame(picture)
    }

    fun releaseVideoCodec() {
        encoder.finish()
    }

    fun releaseMuxer() {
        channel.close()
    }
}
