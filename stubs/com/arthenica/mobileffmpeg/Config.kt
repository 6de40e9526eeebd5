// Stand-in for mobile-ffmpeg's Config (com.arthenica:mobile-ffmpeg-full, which no registry serves): only
// getLastCommandOutput, the console output of the last FFmpeg.execute run by the stand-in beside it.
package com.arthenica.mobileffmpeg

object Config {
    @Volatile
    internal var lastOutput: String = ""

    @JvmStatic
    fun getLastCommandOutput(): String = lastOutput
}
