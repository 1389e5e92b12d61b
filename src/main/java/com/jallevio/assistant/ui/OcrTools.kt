/*
 * Compose screens for on-device OCR: choosing and managing Tesseract language packs, cropping a
 * formula from the study bitmap and reviewing its LaTeX, and installing model packs. The language
 * and model sections collect StudyController flows with collectAsStateWithLifecycle and send every
 * action back to the controller. A revision flow keys each remembered pack check, so a check runs
 * again only when that counter changes. FormulaDialog works from a StudyState snapshot plus
 * callbacks, so its caller owns the OCR run and the state changes that follow. Download progress
 * is read as a fraction, so 0.42 shows as 42%.
 */
package com.jallevio.assistant.ui

import android.widget.FrameLayout
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jallevio.assistant.StudyController
import com.jallevio.assistant.StudyState
import com.jallevio.assistant.domain.Box
import com.jallevio.assistant.domain.FormulaSupport
import com.jallevio.assistant.domain.Settings
import com.jallevio.assistant.overlay.FormulaCropView

@Composable
fun OcrLanguageSelector(controller: StudyController, settings: Settings) {
    // Both are remembered in composition, so the dialog closes and the search text clears when
    // this selector leaves the screen.
    var show by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf("") }
    // Holds the code of the pack being downloaded, or null when none is, which both the progress
    // row and the per-language rows compare against.
    val downloading by controller.languageDownload.collectAsStateWithLifecycle()
    val progress by controller.languageProgress.collectAsStateWithLifecycle()
    val status by controller.languageStatus.collectAsStateWithLifecycle()
    val revision by controller.languageRevision.collectAsStateWithLifecycle()
    val languages = controller.ocrLanguages
    // Null when the saved code is not in the list, in which case the button falls back to printing
    // the raw code.
    val selected = languages.firstOrNull { it.code == settings.ocrLanguage }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedButton(onClick = { show = true }) {
            Text("Bahasa Tesseract: ${selected?.label ?: settings.ocrLanguage}")
        }
        if (downloading != null) {
            LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
            // Falls back to the raw code when the downloading pack has no entry in the list.
            val label = languages.firstOrNull { it.code == downloading }?.label ?: downloading
            // toInt truncates, so a progress of 0.378 shows as 37%.
            Text("Mengunduh $label: ${(progress * 100).toInt()}%", fontSize = 12.sp)
            TextButton(onClick = controller::cancelLanguageDownload) { Text("Batalkan unduhan") }
        }
        if (status.isNotBlank()) Text(status, fontSize = 12.sp)
    }
    if (show) AlertDialog(onDismissRequest = { show = false }, confirmButton = { TextButton({ show = false }) { Text("Tutup") } },
        title = { Text("${languages.size} paket bahasa") },
        text = { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Lite: Indonesia dan Inggris bawaan. Bahasa lain opsional. Paket lainnya diunduh gratis dari GitHub; gambar tidak diunggah.", fontSize = 12.sp)
            OutlinedTextField(search, { search = it }, singleLine = true, label = { Text("Cari bahasa") })
            // The height cap keeps the dialog bounded however many packs match the search.
            LazyColumn(Modifier.heightIn(max = 330.dp)) {
                // A blank search shows every pack; otherwise match label or code, ignoring case.
                items(languages.filter { search.isBlank() || it.label.contains(search, true) || it.code.contains(search, true) }, key = { it.code }) { language ->
                    // Re-read the pack state whenever the language revision changes.
                    val installed = remember(revision) { controller.languageInstalled(language.code) }
                    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                        Text("${language.label} (${language.code})")
                        // Sizes are decimal megabytes, so 12_345_678 bytes prints as 12.3 MB.
                        Text("Sumber: ${language.source} · ${"%.1f".format(language.sizeBytes / 1_000_000.0)} MB" +
                            if (language.changes > 0) " · ${language.changes} perubahan tib/eng" else "",
                            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        // The first matching branch wins. An active download hides every other
                        // state, and a ready pack that is both official and attested shows only
                        // the official label.
                        val action = when {
                            downloading == language.code -> "Mengunduh…"
                            installed == null -> "Memeriksa paket"
                            installed.ready && installed.official -> "Resmi · Play"
                            installed.ready && installed.attested -> "Integrity terverifikasi"
                            installed.ready && installed.legacy -> "Paket terpasang lama"
                            installed.ready -> "Terpasang · belum diverifikasi"
                            installed.corrupt -> "Paket rusak · aktif otomatis"
                            installed.needsUnmeteredConfirmation -> "Perlu Wi-Fi"
                            // A null byte count is treated as zero, giving "0.0 MB".
                            installed.interrupted -> "Sisa unduhan ${"%.1f".format((installed.downloadedBytes ?: 0L) / 1_000_000.0)} MB"
                            else -> "Belum terpasang"
                        }
                        Text(action, fontSize = 12.sp)
                        // This button chooser tests its states in a different order from the label
                        // above, so corrupt and interrupted packs are matched before ready ones
                        // here.
                        if (downloading == language.code) {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                            TextButton(onClick = controller::cancelLanguageDownload) { Text("Batalkan unduhan") }
                        } else when {
                            // A pending check shows no action at all.
                            installed == null -> Unit
                            installed.corrupt -> Button({
                                // The language is selected again only when the controller reports
                                // that removal succeeded.
                                if (controller.removeLanguage(language.code)) controller.selectLanguage(language)
                            }) { Text("Hapus paket rusak") }
                            installed.interrupted -> Button({ controller.downloadLanguage(language) }) {
                                Text(if (installed.resumable) "Lanjutkan" else "Unduh ulang")
                            }
                            installed.ready -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Choosing a pack also closes the dialog.
                                Button({ controller.selectLanguage(language); show = false }) { Text("Gunakan") }
                                if (installed.removable) OutlinedButton({
                                    if (controller.removeLanguage(language.code)) controller.selectLanguage(language)
                                }) { Text("Hapus") }
                                if (installed.legacy) OutlinedButton({ controller.downloadLanguage(language) }) {
                                    Text("Upgrade manifest")
                                }
                            }
                            // allowMetered = true passes the user's consent to download over a
                            // metered connection.
                            installed.needsUnmeteredConfirmation -> Button({
                                controller.downloadLanguage(language, allowMetered = true)
                            }) { Text("Unduh via seluler") }
                            // When a pack is not downloadable, the final branch shows an
                            // explanation instead of a button.
                            installed.downloadable -> Button({ controller.downloadLanguage(language) }) { Text("Unduh") }
                            else -> Text("Unduhan dinonaktifkan: sumber, ukuran, atau SHA-256 belum siap.",
                                color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                        }
                    }
                    HorizontalDivider()
                }
            }
        } })
}

/**
 * The user drags a box over the bitmap and "Baca rumus" passes it to read. When
 * state.pendingFormula arrives, its LaTeX can be edited and then applied with either a null target
 * or an option label, after which the dialog closes.
 */
@Composable
fun FormulaDialog(
    state: StudyState,
    read: (Box) -> Unit,
    apply: (String?, String) -> Unit,
    cancel: () -> Unit,
    clear: () -> Unit,
    close: () -> Unit
) {
    // Nothing is drawn until a bitmap exists.
    val bitmap = state.bitmap ?: return
    // The crop view's callback is built once in the AndroidView factory, so it must read this
    // updated state to reach the newest clear lambda.
    val latestClear by rememberUpdatedState(clear)
    // Keyed on the bitmap, so a new image discards the old selection and view reference.
    var selection by remember(bitmap) { mutableStateOf<Box?>(null) }
    var view by remember(bitmap) { mutableStateOf<FormulaCropView?>(null) }
    // Starts on the option label of the formula under review, and resets whenever that review
    // changes.
    var target by remember(state.reviewingFormula) { mutableStateOf(state.reviewingFormula?.optionLabel) }
    // getOrNull gives a null question for an out-of-range index, and then no option chips are
    // drawn.
    val question = state.questions.getOrNull(state.selected)
    // While busy, dismissing cancels the running read instead of closing the dialog.
    AlertDialog(onDismissRequest = { if (state.busy) cancel() else close() },
        confirmButton = { Button(onClick = { selection?.let(read) }, enabled = selection != null && !state.busy) { Text("Baca rumus") } },
        dismissButton = { TextButton({ if (state.busy) cancel() else close() }) { Text(if (state.busy) "Batalkan" else "Tutup") } },
        title = { Text("OCR rumus lokal") }, text = { Column(Modifier.heightIn(max = 540.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Seret kotak mengelilingi satu rumus. Hindari paragraf dan label pilihan. Tidak memerlukan API key dan gambar tidak dikirim ke penyedia OCR.", fontSize = 12.sp)
            AndroidView({ ctx ->
                FormulaCropView(ctx, bitmap) { selection = it; latestClear() }.also {
                    // Kept so the "Pilih seluruh crop" button can call selectAll on the view.
                    view = it
                    it.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                }
            }, Modifier.fillMaxWidth().height(260.dp)) { it.isEnabled = !state.busy }
            TextButton({ view?.selectAll() }, enabled = !state.busy) { Text("Pilih seluruh crop") }
            if (state.busy) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Text(state.status, fontSize = 12.sp)
            }
            state.message?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
            state.pendingFormula?.let {
                // elapsedMs of 2350 prints as 2.4 detik.
                Text("LaTeX · ${it.engine} · ${"%.1f".format(it.elapsedMs / 1000.0)} detik", fontSize = 12.sp)
                // Keyed on the pending result, so edits survive recomposition but reset when a new
                // result arrives.
                var formula by remember(it) { mutableStateOf(it.latex) }
                FormulaComparison(bitmap, it, formula)
                // Input longer than 8,000 characters is cut to that length.
                OutlinedTextField(formula, { formula = it.take(8_000) }, Modifier.fillMaxWidth(), maxLines = 6, minLines = 2, label = { Text("LaTeX") })
                // Any exception from validate marks the formula incomplete, which disables
                // "Terapkan".
                val complete = runCatching { FormulaSupport.validate(formula) }.isSuccess
                if (!complete) Text("Struktur LaTeX belum lengkap.", color = MaterialTheme.colorScheme.error)
                Text("Periksa hasil terhadap gambar sebelum menerapkan.", fontSize = 12.sp)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // While a formula is under review, every chip is disabled, which locks the
                    // target to the reviewed option.
                    FilterChip(target == null, { target = null }, label = { Text("Simpan sebagai tes") }, enabled = state.reviewingFormula == null)
                    question?.options?.forEach { option -> FilterChip(target == option.label, { target = option.label }, label = { Text("Ganti isi ${option.label}") }, enabled = state.reviewingFormula == null) }
                }
                target?.let { chosen ->
                    Text("Isi pilihan $chosen akan diganti dengan hasil LaTeX ini. Label tetap sama.", fontSize = 12.sp)
                }
                // A null target keeps the formula instead of replacing an option's content.
                Button({ apply(target, formula); close() }, enabled = !state.busy && complete) { Text("Terapkan") }
            }
        } })
}

@Composable
private fun SelectionContainerCompat(value: String) {
    androidx.compose.foundation.text.selection.SelectionContainer {
        Text(value, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
    }
}

@Composable
fun ModelPacks(controller: StudyController) {
    val download by controller.modelDownload.collectAsStateWithLifecycle()
    val progress by controller.modelProgress.collectAsStateWithLifecycle()
    val status by controller.modelStatus.collectAsStateWithLifecycle()
    val revision by controller.modelRevision.collectAsStateWithLifecycle()
    // Re-checked whenever the model revision changes.
    val math = remember(revision) { controller.mathAvailable() }
    Text("Aster Lite · paket model pilihan", style = MaterialTheme.typography.titleSmall)
    Text("Indonesia/Inggris Tesseract siap offline. Model ML Kit Latin/Jepang dipasang melalui Google Play services. Paket rumus diunduh terpisah, lalu berjalan offline.", style = MaterialTheme.typography.bodySmall)
    OutlinedButton({ controller.installModel("latin") }, enabled = download == null) { Text("ULLE: Inggris, Latin, emoji, simbol") }
    OutlinedButton({ controller.installModel("japanese") }, enabled = download == null) { Text("Japanese v2: Jepang, Inggris, Latin, aksara Asia") }
    Text(
        if (math) "Paket rumus tersedia · offline" else "Paket rumus belum dipasang · %.1f MB".format(controller.mathDownloadBytes / 1_000_000.0),
        style = MaterialTheme.typography.bodySmall
    )
    OutlinedButton({ controller.installModel("math") }, enabled = download == null) {
        Text(if (math) "Periksa / perbaiki paket rumus" else "Unduh paket rumus")
    }
    if (download != null) {
        LinearProgressIndicator({ progress }, Modifier.fillMaxWidth())
        // download holds the name shown next to the truncated percentage.
        Text("$download · ${(progress * 100).toInt()}%", style = MaterialTheme.typography.labelSmall)
        TextButton(controller::cancelModelDownload) { Text("Batalkan unduhan") }
    }
    if (status.isNotBlank()) Text(status, style = MaterialTheme.typography.bodySmall)
}
