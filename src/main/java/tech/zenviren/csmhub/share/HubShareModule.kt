/*
 * Takes an Android send or send-multiple intent through an Expo module, copies each foreign
 * content URI into a cache subdirectory, and returns the shared text and file details to
 * JavaScript. A later read call streams each staged file back in Base64 chunks. The cache
 * directory is the state both calls share: take wipes and refills it, and read only serves ids
 * found there. So take must run before read, and a new take removes the files of the one before.
 */
package tech.zenviren.csmhub.share

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.util.Base64
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile

/**
 * Takes what another App shares into this App: the text, and each file
 * copied into a transient (cache) directory.
 *
 * `Activity.getIntent()` hands the same intent back on every call, so taking
 * the share replaces the activity's intent with a launcher MAIN intent; the
 * share is then delivered only once.
 */
class HubShareModule : Module() {
    /**
     * Throws when there is no React context, so every use of dir or contentResolver fails in that
     * case too.
     */
    private val context
        get() = appContext.reactContext ?: throw IllegalStateException("no context")

    private val dir: File
        get() = File(context.cacheDir, "share")

    override fun definition() = ModuleDefinition {
        Name("HubShare")

        AsyncFunction("take") {
            val activity =
                appContext.currentActivity ?: return@AsyncFunction null
            val sent = activity.intent ?: return@AsyncFunction null
            if (
                sent.action != Intent.ACTION_SEND &&
                    sent.action != Intent.ACTION_SEND_MULTIPLE
            ) return@AsyncFunction null

            // Consume the share up front, so it is taken only once even if a
            // copy below fails.
            activity.intent =
                Intent(Intent.ACTION_MAIN).setPackage(context.packageName)

            // Clearing first drops the files of any earlier share, so ids handed out by a previous
            // take stop resolving in read.
            dir.deleteRecursively()
            dir.mkdirs()

            // Nulls, blanks and repeats are dropped before joining with a newline. A subject equal
            // to the text appears once, and only subject and text together are cut to MAX_TEXT
            // characters.
            val text =
                listOf(
                    sent.getStringExtra(Intent.EXTRA_SUBJECT),
                    sent
                        .getCharSequenceExtra(Intent.EXTRA_TEXT)
                        ?.toString(),
                )
                    .filterNotNull()
                    .filter { it.isNotBlank() }
                    .distinct()
                    .joinToString("\n")
                    .take(MAX_TEXT)

            val files = mutableListOf<Map<String, Any>>()
            val tooBig = mutableListOf<String>()
            // The id comes from the position in the URI list, not from the number of files kept,
            // so skipped entries leave gaps such as f0, f2. With at most MAX_FILES entries the
            // index stays within 0 to 9, which the ID pattern accepts.
            for ((index, uri) in streams(sent).take(MAX_FILES).withIndex()) {
                if (!foreign(uri)) continue
                val name = displayName(uri)
                val id = "f$index"
                val target = File(dir, id)
                val size = copy(uri, target)
                // Null means the stream could not be opened or copied, or the resolver gave no
                // stream. Such a file is dropped without being reported.
                if (size == null) {
                    target.delete()
                    continue
                }
                // A negative size means the copy passed MAX_FILE_BYTES. The partial file is
                // removed and only its name is reported.
                if (size < 0L) {
                    target.delete()
                    tooBig += name
                    continue
                }
                files +=
                    mapOf(
                        "id" to id,
                        "name" to name,
                        "type" to (context.contentResolver.getType(uri)
                            ?: sent.type
                            ?: ""),
                        "size" to size,
                    )
            }

            // Null is returned when nothing was taken. Otherwise files is always present, even if
            // empty.
            if (text.isEmpty() && files.isEmpty() && tooBig.isEmpty()) {
                return@AsyncFunction null
            }
            buildMap<String, Any> {
                if (text.isNotEmpty()) put("text", text)
                put("files", files)
                if (tooBig.isNotEmpty()) put("tooBig", tooBig)
            }
        }

        // One chunk of a staged file, Base64-encoded, and whether it was the
        // last one.
        AsyncFunction("read") { id: String, offset: Int ->
            require(ID.matches(id) && offset >= 0) {
                "no such shared file"
            }
            val target = File(dir, id)
            require(target.isFile) { "no such shared file" }
            RandomAccessFile(target, "r").use { raf ->
                val size = raf.length()
                // An offset equal to the size gives an empty chunk with done true. For a
                // 1,200,000-byte file, offsets 0 and 524,288 each return 524,288 bytes, and
                // 1,048,576 returns the last 151,424 bytes with done true.
                require(offset <= size) { "past the end" }
                raf.seek(offset.toLong())
                val length = minOf(CHUNK.toLong(), size - offset).toInt()
                val bytes = ByteArray(length)
                raf.readFully(bytes)
                mapOf(
                    "data" to Base64.encodeToString(bytes, Base64.NO_WRAP),
                    "done" to (offset + length >= size),
                )
            }
        }
    }

    /**
     * Send yields at most one URI. Any other action, which here can only be send-multiple, reads
     * the list. API 33 and above use the typed overloads.
     */
    private fun streams(sent: Intent): List<Uri> =
        when (sent.action) {
            Intent.ACTION_SEND -> {
                val one =
                    if (Build.VERSION.SDK_INT >= 33) {
                        sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                    }
                listOfNotNull(one)
            }
            else ->
                (if (Build.VERSION.SDK_INT >= 33) {
                    sent.getParcelableArrayListExtra(
                        Intent.EXTRA_STREAM,
                        Uri::class.java,
                    )
                } else {
                    @Suppress("DEPRECATION")
                    sent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                }).orEmpty()
        }

    /**
     * Only a content URI served by another App's provider is taken; this
     * App's own files are skipped.
     */
    private fun foreign(uri: Uri): Boolean {
        // The authority is resolved to the package of its provider. An unknown authority, or this
        // App's own package, is rejected.
        if (uri.scheme != "content") return false
        val authority = uri.authority ?: return false
        val owner =
            context.packageManager
                .resolveContentProvider(authority, 0)
                ?.packageName
        return owner != null && owner != context.packageName
    }

    /**
     * The provider's own name, with the path segment as a fallback, made safe
     * to use as a file name.
     */
    private fun displayName(uri: Uri): String {
        var name: String? = null
        try {
            context.contentResolver
                .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) name = cursor.getString(0)
                }
        } catch (_: Exception) {
            // No name: the segment answers.
        }
        // Control characters, slashes and backslashes become underscores, and the result is cut to
        // 200 characters. This name is only reported, since the staged file is stored under its
        // id.
        return (name ?: uri.lastPathSegment ?: "shared")
            .replace(Regex("[\u0000-\u001f/\\\\]"), "_")
            .take(200)
    }

    /** Copies the shared file into [target]. Null on failure, -1 past the cap. */
    private fun copy(uri: Uri, target: File): Long? =
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(target).use { output ->
                    var total = 0L
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The check runs before writing, so the read that crosses the cap is never
                        // written. Returning -1 here leaves both use blocks and closes both
                        // streams.
                        if (total > MAX_FILE_BYTES) return -1L
                        output.write(buffer, 0, read)
                    }
                    total
                }
            }
        } catch (_: Exception) {
            null
        }

    companion object {
        const val MAX_TEXT = 100_000
        const val MAX_FILES = 10
        /**
         * 32 MiB, that is 33,554,432 bytes, which keeps every offset within an Int for read.
         */
        const val MAX_FILE_BYTES = 32L * 1024 * 1024

        // Bytes returned by one read call.
        const val CHUNK = 512 * 1024

        // Only a name THIS module issued is served.
        private val ID = Regex("^f[0-9]{1,2}$")
    }
}
