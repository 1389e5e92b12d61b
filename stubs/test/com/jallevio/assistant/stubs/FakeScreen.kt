// Stand-in for the device screen mirrored into a MediaProjection VirtualDisplay, which Robolectric
// lacks: while a surface is attached, the display draws FakeScreen.frame (the image a test puts on
// the "screen") into it, and the ImageReader hands out that posted frame instead of looping forever
// in acquireLatestImage (Robolectric's reader always reports a newer image).
package com.jallevio.assistant.stubs

import android.graphics.Bitmap
import android.graphics.Rect
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNativeImageReader

object FakeScreen {
    @Volatile var frame: Bitmap? = null
}

@Implements(VirtualDisplay::class)
class ShadowScreenDisplay {
    @Implementation
    fun setSurface(surface: Surface?) {
        val frame = FakeScreen.frame ?: return
        surface ?: return
        val canvas = surface.lockHardwareCanvas()
        canvas.drawBitmap(frame, null, Rect(0, 0, canvas.width, canvas.height), null)
        surface.unlockCanvasAndPost(canvas)
    }
}

@Implements(value = ImageReader::class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
class ShadowScreenReader : ShadowNativeImageReader() {
    @RealObject private lateinit var reader: ImageReader

    @Implementation
    fun acquireLatestImage(): Image? = reader.acquireNextImage()
}
