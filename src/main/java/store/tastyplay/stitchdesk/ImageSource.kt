package store.tastyplay.stitchdesk

import android.graphics.Bitmap

/** A decoded source image and its size. */
data class ImageSource(val bitmap: Bitmap, val width: Int, val height: Int)
