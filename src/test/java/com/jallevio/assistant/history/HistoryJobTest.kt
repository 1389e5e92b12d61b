/*
 * Saves three analyses to history through the controller and then exercises the UI helpers built
 * on StudyViewModel: search, image loading, export, deleting one entry and clearing all. The
 * checks also cover where screenshots are written and which paths safeFile accepts. Every save
 * seeds the state with a bitmap and a result, then waits for a saved id before the next one.
 */
package com.jallevio.assistant.history

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import com.jallevio.assistant.StudyState
import com.jallevio.assistant.ai.startApp
import com.jallevio.assistant.ai.waitFor
import com.jallevio.assistant.domain.Analysis
import com.jallevio.assistant.domain.AnalysisResult
import com.jallevio.assistant.ui.*
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryJobTest {
    @Test
    fun saveSearchOpenDeleteClearExport() = runBlocking {
        val app = startApp()
        val c = app.controller
        val vm = StudyViewModel(app)
        // Sets a fresh state with a 40×30 bitmap and a result, then saves with or without the
        // screenshot.
        fun save(question: String, explanation: String, subject: String, screenshot: Boolean) {
            val analysis = Analysis(1, question, mapOf("A" to "3", "B" to "4"), "B", .9, explanation, "answered", subject)
            c.mutable.value = StudyState(bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), result = AnalysisResult(analysis, "m", "m", null, null))
            c.save(screenshot)
            waitFor { c.state.value.savedId != null }
        }
        save("Hitung 2 + 2", "Dua tambah dua", "Matematika", screenshot = true)
        // Saving the same state again adds no entry; the list below still has three.
        c.save(true)
        waitFor { !c.state.value.busy }
        save("Ibu kota?", "Jakarta", "Geografi", screenshot = false)
        save("Luas persegi", "Sisi kali sisi", "Geometri", screenshot = true)
        fun found(query: String) = runBlocking { app.history.search(query).first() }
        // An empty query lists every entry, newest first.
        assertEquals(listOf("Luas persegi", "Ibu kota?", "Hitung 2 + 2"), found("").map { it.question })
        // Matches the question, the explanation without regard to case ("jakarta"), and the
        // subject.
        assertEquals(listOf("Hitung 2 + 2", "Ibu kota?", "Luas persegi"), listOf("2 + 2", "jakarta", "Geometri").map { found(it).single().question })
        // Only two saves kept a screenshot; references are relative to filesDir, under
        // "screenshots". Newest first, shots[0] belongs to "Luas persegi" and shots[1] to "Hitung
        // 2 + 2".
        val shots = found("").mapNotNull { it.screenshotReference }.map { File(app.filesDir, it) }
        assertTrue(shots.size == 2 && shots.all { it.isFile && it.parentFile!!.name == "screenshots" })
        val first = found("Hitung").single()
        // The loaded image has the saved bitmap's width of 40.
        assertEquals(40, loadHistoryImage(first, vm)!!.width)
        val out = File(app.cacheDir, "export.json")
        exportHistory(vm, app, Uri.fromFile(out), mutableStateOf(null))
        // The export includes the entries' text but no screenshot paths.
        assertTrue(out.readText().contains("Sisi kali sisi") && !out.readText().contains("screenshots/"))
        deleteHistoryEntry(vm, first)
        // Deleting "Hitung 2 + 2" removes its screenshot (shots[1]) and leaves two entries.
        assertEquals(listOf(true, false, 2), shots.map { it.exists() } + found("").size)
        clearHistory(vm)
        assertEquals(listOf(false, 0), listOf(shots[0].exists(), found("").size))
        // A path climbing out with ".." is refused, while one inside screenshots is accepted.
        assertEquals(null, app.history.safeFile("../shared_prefs/credentials.xml"))
        assertNotNull(app.history.safeFile("screenshots/a.jpg"))
    }
}
