package com.midedor.app

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.test.SemanticsNodeInteraction
import org.robolectric.Shadows.shadowOf
import kotlin.math.roundToInt

/**
 * captureToImage() for Robolectric. The library's captureToImage() first forces a redraw and waits
 * for a frame-commit callback that Robolectric never sends (robolectric/robolectric#8071: it times
 * out after 2000 ms). This does the rest of what it does: PixelCopy of the node's bounds in the
 * window, which Robolectric's native graphics (@GraphicsMode(NATIVE)) renders.
 */
fun SemanticsNodeInteraction.captureToImage(window: Window): ImageBitmap {
    val b = fetchSemanticsNode().boundsInWindow
    val rect = Rect(b.left.roundToInt(), b.top.roundToInt(), b.right.roundToInt(), b.bottom.roundToInt())
    val bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
    var result = -1
    PixelCopy.request(window, rect, bitmap, { result = it }, Handler(Looper.getMainLooper()))
    shadowOf(Looper.getMainLooper()).idle()
    check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
    return bitmap.asImageBitmap()
}
