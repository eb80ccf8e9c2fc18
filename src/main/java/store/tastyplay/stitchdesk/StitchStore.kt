/*
 * Keeps one StitchBook in an AtomicFile and guards writes with a SHA-256 hex token of the stored
 * bytes. Each save must present the token from the last load or save and returns a new one. A
 * missing file counts as "missing", so on first run load saves starter content.
 */
package store.tastyplay.stitchdesk

import android.content.Context
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest

class StitchStore(context: Context) {
    private val file = AtomicFile(File(context.filesDir, "stitch-book.json"))

    private fun token(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun currentBytes(limit: Int = StitchCodec.MAX_BYTES): ByteArray? {
        // AtomicFile reads can fall back to the .bak copy, so both files are checked first.
        if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) return null
        return file.openRead().use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // Fails before buffering bytes that would pass limit.
                require(output.size() + read <= limit) { "Повреждённая или слишком большая книга" }
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
    }

    @Synchronized fun load(): LoadedBook {
        val bytes = currentBytes() ?: return starters().let { LoadedBook(it, save(it, "missing")) }
        return LoadedBook(StitchCodec.decode(bytes), token(bytes))
    }

    @Synchronized fun save(book: StitchBook, expected: String): String {
        val current = currentBytes()
        val actual = if (current == null) "missing" else token(current)
        require(actual == expected) { "Книга изменилась. Перезапустите приложение, чтобы не потерять изменения." }
        // decode the fresh encoding once so a broken book is never written
        val bytes = StitchCodec.encode(book); StitchCodec.decode(bytes)
        val stream = file.startWrite()
        // On failure, failWrite drops the partial write and the error is rethrown, so no token is
        // returned.
        try { stream.write(bytes); file.finishWrite(stream) } catch (error: Exception) { file.failWrite(stream); throw error }
        return token(bytes)
    }

    @Synchronized fun raw(): ByteArray =
        requireNotNull(currentBytes(30 * 1024 * 1024)) { "Сохранённой книги нет" }
}
