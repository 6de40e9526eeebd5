// Stand-in for mobile-ffmpeg's FFmpeg (com.arthenica:mobile-ffmpeg-full, which no registry serves): execute, the
// one member the app calls, hands the same arguments to Debian's ffmpeg (/usr/bin/ffmpeg) in a child process and
// returns its exit code (0 = success); the command's console output is kept for Config.getLastCommandOutput.
package com.arthenica.mobileffmpeg

import java.io.File

object FFmpeg {
    @JvmStatic
    fun execute(arguments: Array<String>): Int {
        return try {
            val process = ProcessBuilder(listOf("/usr/bin/ffmpeg") + arguments)
                .redirectErrorStream(true)
                .redirectInput(File("/dev/null"))
                .start()
            Config.lastOutput = process.inputStream.bufferedReader().readText()
            process.waitFor()
        } catch (e: Exception) {
            Config.lastOutput = e.toString()
            1
        }
    }
}
