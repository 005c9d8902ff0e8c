package tech.zenviren.csmhub.update

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

/**
 * The downloaded update apk on disk: [dir]/[versionCode].apk, checked against its sha256.
 */
object ApkFile {
    class ShaMismatch : IOException("the download does not match the sha256 in build-info.txt")

    /**
     * Make sure the release's apk sits on the disk, downloading it if need be. A file already
     * there is reused when its sha still matches, otherwise it is deleted. The download goes to
     * a .part file that is renamed into place only when its sha matches; the .part file never
     * survives, so a retry downloads again.
     */
    fun fetch(
        dir: File,
        versionCode: Int,
        sha256: String,
        open: () -> Pair<InputStream, Long>,
        progress: (done: Long, total: Long) -> Unit,
    ): File {
        dir.mkdirs()
        val file = File(dir, "$versionCode.apk")
        if (file.isFile) {
            // Hashing an existing file only needs the digest, so the bytes go to a discarding sink
            // with no progress.
            val fileSha256 = file.inputStream().use { copy(it, NOWHERE, -1, progress = { _, _ -> }) }
            // The comparison is case-sensitive, so [sha256] must be lowercase hex, as copy returns
            // it.
            if (fileSha256 == sha256) return file
            file.delete()
        }
        val part = File(dir, "$versionCode.apk.part")
        try {
            val (input, total) = open()
            val bytesSha256 = input.use { source ->
                part.outputStream().use { sink ->
                    copy(source, sink, total, progress)
                }
            }
            if (bytesSha256 != sha256) throw ShaMismatch()
            if (!part.renameTo(file)) throw IOException("could not keep the download")
        } finally {
            // Runs on every path: after a successful rename there is no .part left to delete, and
            // on a throw it removes the partial download.
            part.delete()
        }
        return file
    }

    private val NOWHERE = object : OutputStream() {
        override fun write(b: Int) = Unit
        override fun write(b: ByteArray, off: Int, len: Int) = Unit
    }

    /** Pump [input] into [out], returning the lowercase-hex sha256 of what moved through. */
    fun copy(
        input: InputStream,
        out: OutputStream,
        total: Long,
        progress: (done: Long, total: Long) -> Unit,
    ): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(65536)
        var done = 0L
        var lastPct = -1L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
            out.write(buffer, 0, read)
            done += read
            // Throttle the callback to whole-percent steps.
            val pct = if (total > 0) done * 100 / total else 0
            if (pct != lastPct) {
                lastPct = pct
                progress(done, total)
            }
        }
        // %02x renders a negative Byte as its two hex digits, so -1 gives "ff".
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Deletes every file in [dir] except the apks of versions newer than [running].
     */
    fun clean(dir: File, running: Long) {
        dir.listFiles()?.forEach { file ->
            val version = file.name.removeSuffix(".apk").toLongOrNull()
            // This also deletes leftover "N.apk.part" files, since their names don't parse as a
            // number.
            if (version == null || version <= running) file.delete()
        }
    }
}
