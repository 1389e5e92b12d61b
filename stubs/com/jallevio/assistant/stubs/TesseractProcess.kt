// Shared runner for the stand-ins of Tesseract's Android TessBaseAPI and ML Kit text recognition:
// hands a Bitmap to Debian's `tesseract` (5.x) and reads its TSV back as lines of words with their
// pixel boxes.
package com.jallevio.assistant.stubs

import android.graphics.Bitmap
import android.graphics.Rect
import java.io.File
import java.nio.file.Files

object TesseractProcess {
    /** Debian's own language files (tesseract-ocr-eng, -jpn, ...), not the app's. */
    const val SYSTEM_TESSDATA = "/usr/share/tesseract-ocr/5/tessdata"

    class Word(val text: String, val box: Rect)
    class Line(val block: Int, val box: Rect, val words: List<Word>) {
        // Tesseract splits CJK text into words; like its own text output, no space joins two of them.
        val text = words.map { it.text }.reduce { a, b -> if (cjk(a.last()) && cjk(b.first())) a + b else "$a $b" }
    }
    class Page(val lines: List<Line>, val hocr: String)

    fun read(bitmap: Bitmap, tessdata: String, language: String, psm: Int, hocr: Boolean = false): Page {
        val dir = Files.createTempDirectory("tesseract").toFile()
        try {
            val image = File(dir, "image.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
            val log = File(dir, "log")
            val command = listOf("tesseract", image.path, File(dir, "out").path, "--tessdata-dir", tessdata, "-l", language, "--psm", "$psm", "-c", "tessedit_create_tsv=1") +
                if (hocr) listOf("-c", "tessedit_create_hocr=1") else emptyList()
            val process = ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start()
            check(process.waitFor() == 0) { "tesseract: " + log.readText().trim() }
            // Columns: level page block par line word left top width height conf text; level 4 is a line, 5 a word.
            val rows = File(dir, "out.tsv").readLines().drop(1).map { it.split('\t') }.filter { it.size == 12 }
            val words = rows.filter { it[0] == "5" && it[11].isNotBlank() }.groupBy { it.subList(1, 5) }
            val lines = rows.filter { it[0] == "4" }.mapNotNull { row ->
                words[row.subList(1, 5)]?.let { list -> Line(row[2].toInt(), rect(row), list.map { Word(it[11].trim(), rect(it)) }) }
            }
            return Page(lines, if (hocr) File(dir, "out.hocr").readText() else "")
        } finally {
            dir.deleteRecursively()
        }
    }

    private fun rect(row: List<String>) = row.subList(6, 10).map(String::toInt).let { (l, t, w, h) -> Rect(l, t, l + w, t + h) }

    private fun cjk(c: Char) = Character.UnicodeScript.of(c.code) in setOf(Character.UnicodeScript.HAN, Character.UnicodeScript.HIRAGANA, Character.UnicodeScript.KATAKANA)
}
