/*
 * Shows a formula's region cut from the source bitmap beside a rendered preview of its LaTeX, in
 * two equal columns. The crop is built once per bitmap and box, and it is recycled when it leaves
 * composition. The preview view is created once, refreshed with the current LaTeX, and stopped and
 * destroyed on release.
 */
package com.jallevio.assistant.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.jallevio.assistant.domain.FormulaResult
import com.jallevio.assistant.domain.FormulaSupport

@Composable
fun FormulaComparison(bitmap: Bitmap, formula: FormulaResult, latex: String) {
    // Keyed on bitmap and box, so recompositions reuse the same cropped bitmap instead of
    // allocating a new one each time.
    val crop = remember(bitmap, formula.box) {
        val c = FormulaSupport.crop(formula.box, bitmap.width, bitmap.height)!!
        // The crop's float edges are truncated to whole pixels by toInt before copying.
        Bitmap.createBitmap(bitmap, c.left.toInt(), c.top.toInt(), c.width.toInt(), c.height.toInt())
    }

    // createBitmap may hand back the source itself; only recycle a real copy
    DisposableEffect(crop) {
        onDispose { if (crop !== bitmap) crop.recycle() }
    }

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Both columns take weight 1f, so they split the width left after the 8dp gap evenly.
        Column(Modifier.weight(1f)) {
            Text("Gambar asli", style = MaterialTheme.typography.labelSmall)
            Image(
                bitmap = crop.asImageBitmap(),
                contentDescription = "Potongan gambar rumus asli",
                modifier = Modifier.fillMaxWidth().height(150.dp),
                contentScale = ContentScale.Fit
            )
        }
        Column(Modifier.weight(1f)) {
            Text("Pratinjau LaTeX", style = MaterialTheme.typography.labelSmall)
            // The factory runs only once, while update re-applies latex whenever this composes
            // with a new value.
            AndroidView(
                factory = { ctx -> FormulaPreviewView(ctx) },
                modifier = Modifier.fillMaxWidth().height(150.dp),
                onRelease = { it.stopLoading(); it.destroy() },
                update = { it.showLatex(latex) }
            )
        }
    }
}
