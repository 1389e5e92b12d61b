/*
 * Renders question pages to PNG files and reads them with real OCR through the controller. Each
 * action is wrapped in read, which waits until the state is no longer busy, and
 * assertBothQuestions then checks the parsed questions and options. The first test covers import,
 * selection, re-reading, editing the text and a blank image under the default profile. The second
 * installs the latin ML Kit model, switches the OCR profile to it and expects the same questions
 * without the "model not ready" notice.
 */
package com.jallevio.assistant.ocr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import com.jallevio.assistant.StudyController
import com.jallevio.assistant.VisionApp
import com.jallevio.assistant.domain.OcrProfile
import com.jallevio.assistant.stubs.FakeAndroidKeyStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImportJobTest {
    /**
     * Looked up on each access, so every test sees the application Robolectric currently runs.
     */
    private val app get() = RuntimeEnvironment.getApplication() as VisionApp
    /**
     * Two questions: the first has two options per line, the second one option per line.
     */
    private val page = arrayOf(
        "1. Ibu kota negara Indonesia adalah", "A. Jakarta   B. Bandung", "C. Bogor   D. Surabaya",
        "2. Warna daun yang sehat adalah", "A. Merah", "B. Hijau", "C. Biru", "D. Hitam",
    )

    @Before fun keystore() = FakeAndroidKeyStore.install()

    /**
     * Draws each line in black 36-pixel text on a white 1000×700 page, 70 pixels apart from y 70,
     * and returns the saved file's Uri.
     */
    private fun png(name: String, vararg lines: String): Uri {
        val bitmap = Bitmap.createBitmap(1000, 700, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 36f }
        lines.forEachIndexed { i, line -> Canvas(bitmap).drawText(line, 40f, 70f + i * 70f, paint) }
        return Uri.fromFile(File(app.cacheDir, name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } })
    }

    private fun waitUntil(done: () -> Boolean) {
        // 1200 rounds of 50 ms allow about a minute for OCR to finish.
        repeat(1200) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(50) }
        fail("timed out")
    }

    private fun StudyController.read(run: () -> Unit) { run(); waitUntil { !state.value.busy } }

    /**
     * Question text is only checked for its start, so the OCR may read the rest of the line
     * differently.
     */
    private fun StudyController.assertBothQuestions() {
        val questions = state.value.questions
        assertEquals(listOf(1, 2), questions.map { it.id })
        questions.forEach { assertEquals(listOf("A", "B", "C", "D"), it.options.map { o -> o.label }) }
        assertEquals(listOf("Jakarta", "Bandung", "Bogor", "Surabaya"), questions[0].options.map { it.text })
        assertEquals(listOf("Merah", "Hijau", "Biru", "Hitam"), questions[1].options.map { it.text })
        assertTrue(questions[0].text, questions[0].text.startsWith("Ibu kota negara Indonesia"))
        assertTrue(state.value.text, state.value.text.contains("Warna daun yang sehat"))
    }

    @Test fun importEditSelectRereadAndEmptyImage() {
        val c = app.controller
        c.read { c.import(png("questions.png", *page)) }
        c.assertBothQuestions()
        // AUTO without an installed ML Kit model reads with the bundled Tesseract ind pack.
        assertTrue(c.state.value.notices.any { it.startsWith("Model ML Kit belum siap") })
        // Index 1 selects the second question.
        c.select(1)
        assertEquals(1, c.state.value.selected)
        // Re-reading replaces the state, which resets the selection and status.
        c.read { c.reread() }
        // The re-read replaces the state, so the selection starts over.
        assertEquals(0, c.state.value.selected)
        assertTrue(c.state.value.status, c.state.value.status.startsWith("Pilih dan periksa soal"))
        c.assertBothQuestions()
        // Typed text is parsed again and replaces the questions read from the image.
        c.edit("1. Hitung 2 + 2\nA. 3\nB. 4")
        assertEquals(listOf("Hitung 2 + 2"), c.state.value.questions.map { it.text })
        assertEquals(listOf("A" to "3", "B" to "4"), c.state.value.questions[0].options.map { it.label to it.text })
        // A page with no text ends with the "not found" message.
        c.read { c.import(png("blank.png")) }
        assertTrue(c.state.value.message, c.state.value.message!!.startsWith("Teks soal tidak ditemukan"))
    }

    @Test fun latinProfileReadsWithMlKitOnceInstalled() {
        val c = app.controller
        // The install counts as finished once no download is in progress.
        c.installModel("latin")
        waitUntil { c.modelDownload.value == null }
        assertEquals("Model siap digunakan offline.", c.modelStatus.value)
        // The profile change is stored asynchronously, so the test waits until the settings flow
        // shows it.
        c.updateSettings { it.copy(ocrProfile = OcrProfile.LATIN) }
        waitUntil { c.settings.value.ocrProfile == OcrProfile.LATIN }
        c.read { c.import(png("questions.png", *page)) }
        // With the model installed, no notice says it is missing.
        assertFalse(c.state.value.notices.any { it.startsWith("Model ML Kit belum siap") })
        c.assertBothQuestions()
    }
}
