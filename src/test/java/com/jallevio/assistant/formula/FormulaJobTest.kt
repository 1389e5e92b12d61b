/*
 * Covers reading and applying formulas. The controller is seeded directly through
 * controller.mutable, then readFormula is tried without the math models. A pending FormulaResult
 * is applied to the question text or to an option, then reviewed, revised or dismissed.
 * FormulaSupport's rules for validating LaTeX, cropping, finding candidate lines, attaching and
 * revising are tested on their own. So is the KaTeX page that FormulaPreviewView loads from the
 * app's assets.
 */
package com.jallevio.assistant.formula

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import com.jallevio.assistant.StudyState
import com.jallevio.assistant.VisionApp
import com.jallevio.assistant.domain.Box
import com.jallevio.assistant.domain.FormulaResult
import com.jallevio.assistant.domain.FormulaSupport
import com.jallevio.assistant.domain.OcrLine
import com.jallevio.assistant.domain.Option
import com.jallevio.assistant.domain.Question
import com.jallevio.assistant.stubs.FakeAndroidKeyStore
import com.jallevio.assistant.ui.FormulaPreviewView
import kotlinx.coroutines.flow.update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FormulaJobTest {
    /**
     * The annotation that applying a formula without an option label adds to the question text.
     */
    private fun note(latex: String) = "\n\nRumus dari gambar (LaTeX; periksa hasil OCR):\n\\[ $latex \\]"
    /**
     * Passes only when the block throws IllegalArgumentException; any other exception, or none,
     * fails.
     */
    private fun fails(block: () -> Unit) = assertTrue(runCatching(block).exceptionOrNull() is IllegalArgumentException)

    @Test
    fun readWithoutModelsThenApplyReviewAndDismiss() {
        FakeAndroidKeyStore.install()
        val app = RuntimeEnvironment.getApplication() as VisionApp
        val controller = app.controller
        val bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            Canvas(this).drawText("x + 1 = 2", 20f, 60f, Paint().apply { textSize = 30f })
        }
        // The state is set without OCR: a bitmap, the text and one question with options A and B.
        controller.mutable.value = StudyState(bitmap = bitmap, text = "1. Hitung\nA. 1\nB. 2",
            questions = listOf(Question(1, "Hitung", listOf(Option("A", "1"), Option("B", "2")))))

        // No math model is installed, and the download size reported is a fixed byte count.
        assertFalse(controller.mathAvailable())
        assertEquals(178_952_787L, controller.mathDownloadBytes)
        // Reading over the whole bitmap ends with the "package not ready" message and no pending
        // formula.
        controller.readFormula(Box(0f, 0f, 200f, 100f))
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); if (!controller.state.value.busy) return@repeat; Thread.sleep(50) }
        val read = controller.state.value
        assertFalse(read.busy)
        assertEquals("Paket rumus belum siap atau rusak. Unduh paket rumus di Pengaturan → Pembacaan soal.", read.message)
        assertNull(read.pendingFormula)

        // A reading applied to the question text, then revised through review.
        controller.mutable.update { it.copy(pendingFormula = FormulaResult("\\frac{1}{2}", Box(10f, 10f, 90f, 60f), 5)) }
        // The correction replaces the pending LaTeX before it is applied; the single space inside
        // "{ 3}" is kept.
        controller.correctFormula("\\frac{1}{ 3}")
        // The annotation goes both into the question and into the text, after the question line
        // and before the options.
        controller.applyFormula(null)
        var state = controller.state.value
        assertEquals("Hitung" + note("\\frac{1}{ 3}"), state.questions[0].text)
        assertEquals("1. Hitung" + note("\\frac{1}{ 3}") + "\nA. 1\nB. 2", state.text)
        // Reviewing makes the stored formula the one under review, so the next correction and
        // apply revise that annotation in place: one formula, holding only "x^{2}".
        controller.reviewFormula(state.formulas.single())
        assertEquals(state.formulas.single(), controller.state.value.reviewingFormula)
        controller.correctFormula("x^{2}")
        controller.applyFormula(null)
        state = controller.state.value
        assertEquals("Hitung" + note("x^{2}"), state.questions[0].text)
        assertEquals("x^{2}", state.formulas.single().latex)

        // A reading applied to option B replaces its text; review then dismiss drops it again.
        controller.mutable.update { it.copy(pendingFormula = FormulaResult("\\sqrt{2}", Box(10f, 10f, 90f, 60f), 5)) }
        // With a label, the option's text becomes the LaTeX, and its line in the text changes with
        // it.
        controller.applyFormula("B")
        state = controller.state.value
        assertEquals(Option("B", "\\sqrt{2}"), state.questions[0].options[1])
        assertTrue(state.text.endsWith("\nA. 1\nB. \\sqrt{2}"))
        controller.reviewFormula(state.formulas.last())
        // Dismissing clears both the pending and the reviewed formula.
        controller.dismissFormula()
        assertNull(controller.state.value.pendingFormula)
        assertNull(controller.state.value.reviewingFormula)
        // A formula pointing at question 9, which does not exist, is refused with a message.
        controller.reviewFormula(state.formulas.last().copy(questionId = 9))
        assertEquals("Soal asal rumus tidak ditemukan. Baca ulang area rumus.", controller.state.value.message)
    }

    @Test
    fun formulaSupportRules() {
        // validate
        assertEquals("a + b", FormulaSupport.validate("  a  +\n b "))
        // An escaped brace is not counted as an open group.
        assertEquals("\\{ x", FormulaSupport.validate("\\{ x"))
        // Rejected: an unclosed group, a close before an open, the "[UNK]" token, a blank string
        // and a control character.
        listOf("\\frac{1}{2", "}{", "x [UNK]", " ", "a\u0001").forEach { fails { FormulaSupport.validate(it) } }
        // crop
        assertEquals(Box(2f, 3f, 11f, 21f), FormulaSupport.crop(Box(10.4f, 3.6f, 2.2f, 20.1f), 100, 100))
        // Edges are clamped to the 100×100 image: top -5 becomes 0 and right 130 becomes 100.
        assertEquals(Box(90f, 0f, 100f, 10f), FormulaSupport.crop(Box(90f, -5f, 130f, 10f), 100, 100))
        // A 7-pixel-wide box and a NaN edge both give null, while the 10-pixel-wide box above
        // passed.
        assertNull(FormulaSupport.crop(Box(0f, 0f, 7f, 50f), 100, 100))
        assertNull(FormulaSupport.crop(Box(0f, 0f, Float.NaN, 50f), 100, 100))
        // candidates: the numbered line, the option and the prose are skipped; padding stops at neighbours
        val lines = listOf(
            OcrLine("1. Berapakah nilai x", Box(10f, 10f, 200f, 30f)),
            OcrLine("x^2 + 3 = 7", Box(20f, 40f, 120f, 60f)),
            OcrLine("A. 4", Box(20f, 70f, 60f, 90f)),
            OcrLine("Jawablah dengan benar = ya", Box(20f, 100f, 200f, 120f)),
        )
        // Only "x^2 + 3 = 7" is a candidate; its box 20,40,120,60 grows by 6 on each side and by 7
        // above and below, staying clear of the line ending at 30 and the one starting at 70.
        assertEquals(listOf(Box(14f, 33f, 126f, 67f)), FormulaSupport.candidates(lines, 300, 200))
        // attach / revise
        val question = Question(1, "Hitung", listOf(Option("A", "1", Box(0f, 0f, 50f, 50f)), Option("B", "2")))
        val inside = FormulaResult("y", Box(5f, 5f, 40f, 40f), 1, questionId = 1)
        // The formula lies inside option A's box, so A keeps that box; at right 60 it spills past
        // 50 and the box is dropped.
        assertEquals(Box(0f, 0f, 50f, 50f), FormulaSupport.attach(question, inside, "A").options[0].box)
        assertNull(FormulaSupport.attach(question, inside.copy(box = Box(5f, 5f, 60f, 40f)), "A").options[0].box)
        // There is no option "E".
        fails { FormulaSupport.attach(question, inside, "E") }
        fails { FormulaSupport.revise(question, inside.copy(questionId = 2), inside) }
        fails { FormulaSupport.revise(question, inside, inside) } // its annotation is no longer in the text
        // Attaching without a label adds the annotation, and revising then replaces its LaTeX with
        // "z".
        assertEquals("Hitung" + note("z"), FormulaSupport.revise(FormulaSupport.attach(question, inside), inside, inside.copy(latex = "z")).text)
    }

    @Test
    fun previewLoadsKatexFromAssets() {
        val context = RuntimeEnvironment.getApplication()
        val view = FormulaPreviewView(context)
        // The input holds a quote and a closing script tag, so the embedding must escape both.
        view.showLatex("\\frac{a}{b}\"</script>")
        val loaded = shadowOf(view).lastLoadDataWithBaseURL
        // The asset base URL lets the relative "katex/..." paths resolve.
        assertEquals("file:///android_asset/", loaded.baseUrl)
        assertTrue(loaded.data.contains("<script src=\"katex/katex.min.js\">"))
        assertTrue(loaded.data.contains("href=\"katex/katex.min.css\""))
        // The LaTeX is embedded as a JavaScript string: backslashes doubled, the quote escaped and
        // "</" written as "<\/".
        assertTrue(loaded.data.contains("katex.render(\"\\\\frac{a}{b}\\\"<\\/script>\""))
        assertTrue(loaded.data.contains("throwOnError: false"))
        // JavaScript is on while network loads are blocked, so the page works from bundled files
        // only.
        assertTrue(view.settings.javaScriptEnabled && view.settings.blockNetworkLoads)
        // The script and a KaTeX font are present in the assets themselves.
        assertTrue(context.assets.open("katex/katex.min.js").bufferedReader().use { it.readText() }.contains("renderToString"))
        assertTrue(context.assets.list("katex/fonts")!!.contains("KaTeX_Main-Regular.woff2"))
    }
}
