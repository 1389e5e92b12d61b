/*
 * Runs the app under Robolectric to show its home screen. It installs a fake key store provider,
 * launches the launcher activity, waits until the home screen's text appears, prints each visible
 * text and tries to save a PNG of the window. The finally block settles pending work and removes
 * the provider even when a step throws, so later tests in the same JVM do not inherit it.
 */
package com.jallevio.assistant

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.jallevio.assistant.stubs.FakeAndroidKeyStore
import com.jallevio.assistant.ui.launch
import com.jallevio.assistant.ui.launcherIntent
import com.jallevio.assistant.ui.settle
import com.jallevio.assistant.ui.texts
import com.jallevio.assistant.ui.waitFor
import java.io.File
import java.security.Security
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's start command: `mvn -B -q test -Dtest=AsterStart` opens Aster from the launcher and shows its home screen. */
@RunWith(RobolectricTestRunner::class)
class AsterStart {
    @Test
    fun start() {
        FakeAndroidKeyStore.install()
        try {
            val activity = launch(launcherIntent())
            // The home screen counts as ready only once the import label is present and the other
            // text has gone, so the printout is taken from the finished screen.
            waitFor(activity) { "Impor screenshot" in it && "Ruang untuk lebih paham." !in it }
            texts(activity).forEach { println("Aster home: $it") }
            // Lets the home page finish fading in before it is drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val view = activity.window.decorView
            // Drawing is wrapped in runCatching, so a zero-size view or a rendering error only
            // prints a note and does not fail the start.
            runCatching {
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/aster-home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Aster home: picture in target/aster-home.png (${view.width}x${view.height})")
            }.onFailure { println("Aster home: no picture ($it)") }
        } finally {
            settle()
            Security.removeProvider("AndroidKeyStore")
        }
    }
}
