// Stand-in for ML Kit's TextRecognition (com.google.mlkit:text-recognition, Play services models):
// each recognizer hands the image to Debian's `tesseract` (TesseractProcess) with Debian's own
// language files, eng for the Latin model and jpn for the Japanese one. One class per model, since
// the module-install stand-in names a module by the recognizer's class.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions
import com.jallevio.assistant.stubs.TesseractProcess
import java.util.concurrent.Executors

object TextRecognition {
    @JvmStatic fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer =
        if (options is JapaneseTextRecognizerOptions) JapaneseTextRecognizer() else LatinTextRecognizer()
}

internal class LatinTextRecognizer : TesseractTextRecognizer("eng")
internal class JapaneseTextRecognizer : TesseractTextRecognizer("jpn")

/** Works off the caller's thread, as ML Kit does; the image's rotation is 0 wherever Aster builds one. */
internal abstract class TesseractTextRecognizer(private val language: String) : TextRecognizer {
    private val executor = Executors.newSingleThreadExecutor()

    override fun process(image: InputImage): Task<Text> = Tasks.call(executor) {
        val blocks = TesseractProcess.read(image.bitmap, TesseractProcess.SYSTEM_TESSDATA, language, 3).lines.groupBy { it.block }.values.map { lines ->
            Text.TextBlock(
                lines.joinToString("\n") { it.text },
                Rect(lines.first().box).apply { lines.forEach { union(it.box) } },
                lines.map { line -> Text.Line(line.text, line.box, line.words.map { Text.Element(it.text, it.box) }) },
            )
        }
        Text(blocks.joinToString("\n") { it.text }, blocks)
    }

    override fun close() = executor.shutdown()
}
