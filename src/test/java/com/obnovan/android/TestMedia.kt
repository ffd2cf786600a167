package com.obnovan.android

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Writes a silent mono WAV file of that length. A-law (the default) has no decoder under
 * Robolectric, so ExoPlayer plays it on its own clock, which the looper's fake clock drives;
 * 16-bit PCM (pcm = true) plays through the simulated AudioTrack and has a real audio track.
 */
fun wav(f: File, seconds: Int, pcm: Boolean = false) {
    val rate = if (pcm) 16000 else 8000
    val n = seconds * rate
    f.parentFile!!.mkdirs()
    f.writeBytes(ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + n).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(if (pcm) 1 else 6).putShort(1).putInt(8000).putInt(rate).putShort((rate / 8000).toShort())
        .putShort((rate / 1000).toShort()).put("data".toByteArray()).putInt(n).array())
}
