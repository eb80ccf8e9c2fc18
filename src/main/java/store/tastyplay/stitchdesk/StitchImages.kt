/*
 * Loads a photo from a content URI as a size-capped, EXIF-oriented bitmap, then turns it into a
 * stitch chart by scaling, masking and reducing its colors. read buffers at most 16 MiB, checks
 * the decoded dimensions, decodes with a power-of-two sample so the longer side fits 1600 px, and
 * then applies the EXIF orientation. convert scales that bitmap to w×h, masks near-transparent and
 * optionally near-white pixels, and composites the rest over white. It then uses the supplied
 * swatches or builds a palette from a 15-bit histogram, weighted farthest-point seeding and seven
 * k-means rounds. Each active cell gets the index of its nearest swatch.
 */
package store.tastyplay.stitchdesk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.sqrt

object StitchImages {
    fun read(context: Context, uri: Uri): ImageSource {
        val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // The cap is checked before each write, so an oversized stream fails with
                // IllegalArgumentException rather than being copied in full.
                require(out.size() + read <= 16 * 1024 * 1024) { "Фото больше 16 МиБ" }
                out.write(buffer, 0, read)
            }
            out.toByteArray()
        } ?: error("Не удалось открыть фото")

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds the decoder only fills outWidth and outHeight and allocates no
        // pixels, so the size check below runs before any full decode.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outWidth.toLong() * bounds.outHeight <= 100_000_000L) {
            "Фото не поддерживается или больше 100 мегапикселей"
        }
        // Halve the sample size until the longer side fits within 1600 px
        var sample = 1
        // Integer division is used here. For a 4000×3000 photo, 4000/1 and 4000/2 are both above
        // 1600, while 4000/4 = 1000 is not, so sample becomes 4.
        while (max(bounds.outWidth, bounds.outHeight) / sample > 1600) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }) ?: throw IllegalArgumentException("Не удалось прочитать изображение")
        val orientation = runCatching { ExifInterface(ByteArrayInputStream(bytes)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val matrix = Matrix().apply {
            when (orientation) {
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
                ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
                // A 180° rotation followed by a horizontal mirror gives a vertical flip.
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> { setRotate(180f); postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_TRANSPOSE -> { setRotate(90f); postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
                ExifInterface.ORIENTATION_TRANSVERSE -> { setRotate(-90f); postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(-90f)
            }
        }
        // The identity case skips the copy, so unrotated photos keep the decoded bitmap itself.
        val rotated = if (matrix.isIdentity) decoded else Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        // The intermediate bitmap is freed only when a separate rotated copy exists.
        if (rotated !== decoded) decoded.recycle()
        return ImageSource(rotated, rotated.width, rotated.height)
    }

    fun convert(source: ImageSource, title: String, w: Int, h: Int, maxColors: Int, supplied: List<Swatch>?, removeWhite: Boolean): Chart {
        // maxColors is validated only when no palette is supplied.
        require(w in 8..MAX_SIDE && h in 8..MAX_SIDE && (supplied != null || maxColors in 2..MAX_COLORS))
        val scaled = Bitmap.createScaledBitmap(source.bitmap, w, h, true)
        val pixels = IntArray(w * h)
        scaled.getPixels(pixels, 0, w, 0, 0, w, h)
        // createScaledBitmap can return the source itself when the sizes already match, so the
        // source is never recycled here.
        if (scaled !== source.bitmap) scaled.recycle()
        val active = BooleanArray(pixels.size)
        for (i in pixels.indices) {
            val a = Color.alpha(pixels[i]); val r = Color.red(pixels[i]); val g = Color.green(pixels[i]); val b = Color.blue(pixels[i])
            // A pixel becomes a stitch if its alpha is at least 48. When removeWhite is set, it
            // must also not have every channel at 245 or above.
            active[i] = a >= 48 && !(removeWhite && r >= 245 && g >= 245 && b >= 245)
            // Composite over white background
            pixels[i] = Color.rgb((r * a + (255 - a) * 255) / 255, (g * a + (255 - a) * 255) / 255, (b * a + (255 - a) * 255) / 255) and 0xffffff
        }
        // This fails when the mask removed every pixel.
        require(active.any { it }) { "Не осталось стежков. Отключите удаление светлого фона или выберите другое фото." }
        // Weighted "redmean" color distance
        fun qualityDistance(a: Int, b: Int): Long {
            val meanRed = (((a shr 16) and 255) + ((b shr 16) and 255)) / 2L
            val dr = (((a shr 16) and 255) - ((b shr 16) and 255)).toLong()
            val dg = (((a shr 8) and 255) - ((b shr 8) and 255)).toLong()
            val db = ((a and 255) - (b and 255)).toLong()
            // The weights move from red toward blue as the mean red rises. Black against pure red
            // gives meanRed 127 and (639·65025)/256 = 162308.
            return ((512 + meanRed) * dr * dr) / 256 + 4 * dg * dg + ((767 - meanRed) * db * db) / 256
        }
        val swatches = supplied?.also { require(it.size in 1..MAX_COLORS) } ?: run {
            val histogram = LinkedHashMap<Int, Int>()
            pixels.forEachIndexed { index, color -> if (active[index]) {
                // Keeps the top five bits of each channel, so up to 32768 buckets.
                val quantized = ((color shr 19 and 31) shl 10) or ((color shr 11 and 31) shl 5) or (color shr 3 and 31)
                histogram[quantized] = (histogram[quantized] ?: 0) + 1
            } }
            // Buckets are sorted by pixel count, most frequent first. Each key is restored to its
            // bucket's center color, so a 5-bit value v becomes v·8+4, and 31 becomes 252.
            val buckets = histogram.entries.sortedByDescending { it.value }.map { entry ->
                val quantized = entry.key
                ((((quantized shr 10 and 31) * 8 + 4) shl 16) or (((quantized shr 5 and 31) * 8 + 4) shl 8) or ((quantized and 31) * 8 + 4)) to entry.value
            }
            // This never fails on an empty list, because at least one active pixel exists. The
            // most frequent bucket seeds the palette.
            val centers = mutableListOf(buckets.first().first)
            // Farthest-point seeding weighted by pixel count
            while (centers.size < minOf(maxColors, buckets.size)) {
                // The score is the distance to the nearest center times the square root of the
                // pixel count. This favors colors that are both distant and common, and existing
                // centers score 0.
                val next = buckets.maxByOrNull { (color, weight) -> (centers.minOf { qualityDistance(color, it) }.toDouble() * sqrt(weight.toDouble())) }?.first ?: break
                // Seeding stops early when every remaining bucket already coincides with a center.
                if (next in centers) break
                centers.add(next)
            }
            // Each round assigns every bucket to its nearest center and moves the center to the
            // count-weighted mean. A center with no buckets keeps its color.
            repeat(7) {
                val red = LongArray(centers.size); val green = LongArray(centers.size); val blue = LongArray(centers.size); val count = LongArray(centers.size)
                buckets.forEach { (color, weight) ->
                    val index = centers.indices.minBy { qualityDistance(color, centers[it]) }
                    red[index] += weight.toLong() * ((color shr 16) and 255); green[index] += weight.toLong() * ((color shr 8) and 255); blue[index] += weight.toLong() * (color and 255); count[index] += weight.toLong()
                }
                centers.indices.forEach { index -> if (count[index] > 0) centers[index] = (((red[index] / count[index]).toInt() shl 16) or ((green[index] / count[index]).toInt() shl 8) or (blue[index] / count[index]).toInt()) }
            }
            // Centers that converged to the same color collapse here, so the palette can be
            // smaller than maxColors.
            centers.distinct().mapIndexed { index, color -> Swatch("Фото · ${index + 1}", color) }
        }
        val chart = blankChart(title, w, h, swatches)
        // Cells store swatch indices as bytes. Masked cells keep whatever blankChart set.
        pixels.forEachIndexed { index, color -> if (active[index]) chart.cells[index] = swatches.indices.minBy { qualityDistance(color, swatches[it].rgb) }.toByte() }
        return chart.copy(note = "Создано из выбранного изображения. Цвета приблизительные; оригинал фото не хранится.")
    }

}
