/*
 * Encodes a starter book, edits one chart's JSON by hand and feeds it to StitchCodec.decode, which
 * must throw IllegalArgumentException on each breach. A round trip keeps every field, and
 * StitchStore refuses a save whose load token no longer matches the file on disk.
 */
package store.tastyplay.stitchdesk

import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The book's strict codec and the store's guard against overwriting a changed book. */
@RunWith(RobolectricTestRunner::class)
class CodecTest {
    private val ABC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
    private fun base64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    /** The book with [chart] first, encoded, with [change] applied to that chart's JSON. */
    private fun encoded(chart: Chart = starters().charts[0], change: (JSONObject) -> Unit): ByteArray {
        // Swaps chart into first place so that change edits it, then serialises the edited tree
        // again as the bytes to decode.
        val root = JSONObject(String(StitchCodec.encode(starters().let { it.copy(charts = listOf(chart) + it.charts.drop(1)) })))
        change(root.getJSONArray("charts").getJSONObject(0))
        return root.toString().toByteArray()
    }

    @Test fun roundTripKeepsEveryField() {
        val book = starters().let { it.copy(charts = it.charts.map { c -> markColor(c, 3, true) }, theme = "sage") }
        val back = StitchCodec.decode(StitchCodec.encode(book))
        // Data class equality compares arrays by reference, so the charts are emptied here and
        // their arrays checked apart with assertArrayEquals.
        assertEquals(book.copy(charts = emptyList()), back.copy(charts = emptyList()))
        book.charts.zip(back.charts).forEach { (a, b) ->
            assertArrayEquals(a.cells, b.cells); assertArrayEquals(a.marked, b.marked)
            // Copying b's arrays into a leaves only the other fields to compare.
            assertEquals(a.copy(cells = b.cells, marked = b.marked), b)
        }
    }

    @Test fun rejectsWhatTheFormatDoesNotAllow() {
        val small = blankChart("Девять", 9, 9, baseColors())
        val rejected = listOf(
            encoded { it.put("photo", "x") },
            // 1024 bytes end in one byte, "xy==": a set spare bit in y decodes the same but is not canonical.
            encoded { it.put("cells", it.getString("cells").let { c -> c.dropLast(3) + ABC[ABC.indexOf(c[c.length - 3]) or 1] + "==" }) },
            encoded { it.put("cells", base64(ByteArray(32 * 32) { 12 })) },
            encoded { it.put("marked", base64(ByteArray(32 * 32 / 8) { -1 })) },
            encoded(small) { it.put("marked", base64(ByteArray(11).also { m -> m[10] = 2 })) },
        )
        rejected.forEach { bytes -> assertThrows(IllegalArgumentException::class.java) { StitchCodec.decode(bytes) } }
        StitchCodec.decode(encoded(small) { it.put("marked", base64(ByteArray(11))) })
    }

    @Test fun storeRefusesToSaveOverAChangedBook() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val store = StitchStore(context)
        val loaded = store.load()
        val other = StitchCodec.encode(loaded.book.copy(theme = "dark"))
        File(context.filesDir, "stitch-book.json").writeBytes(other)
        // The file no longer matches loaded.token, so save throws and writes nothing, as the next
        // two checks show.
        assertThrows(IllegalArgumentException::class.java) { store.save(loaded.book.copy(theme = "sage"), loaded.token) }
        assertArrayEquals(other, File(context.filesDir, "stitch-book.json").readBytes())
        assertEquals("dark", store.load().book.theme)
    }
}
