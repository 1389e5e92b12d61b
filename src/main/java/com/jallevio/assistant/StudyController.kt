/*
 * Runs the study workflow: it imports or captures a screenshot, reads it with OCR into questions,
 * lets the user edit them or attach recognised formulas, sends the selected question to an AI
 * provider and saves the analysis to history. It also manages provider profiles, API keys, model
 * lists, connection tests and offline language and model downloads. Screenshot, OCR, formula and
 * analysis work goes through `work`, which holds the `gate` mutex and the `busy` flag, so only one
 * such task runs at a time. The UI observes many separate `MutableStateFlow`s. Settings changes
 * are written to `SettingsStore` asynchronously and reach `settings` only after the store emits.
 */
package com.jallevio.assistant

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import com.jallevio.assistant.data.CredentialStore
import com.jallevio.assistant.data.FormulaOcrEngine
import com.jallevio.assistant.data.HistoryRepository
import com.jallevio.assistant.data.Images
import com.jallevio.assistant.data.LanguagePack
import com.jallevio.assistant.data.LanguageStatus
import com.jallevio.assistant.data.OcrEngine
import com.jallevio.assistant.data.OcrModelAssets
import com.jallevio.assistant.data.ProviderException
import com.jallevio.assistant.data.SettingsStore
import com.jallevio.assistant.domain.AIModel
import com.jallevio.assistant.domain.AIProvider
import com.jallevio.assistant.domain.AIRepository
import com.jallevio.assistant.domain.Box
import com.jallevio.assistant.domain.CustomEndpoint
import com.jallevio.assistant.domain.FormulaResult
import com.jallevio.assistant.domain.FormulaSupport
import com.jallevio.assistant.domain.GeminiKeys
import com.jallevio.assistant.domain.OcrProfile
import com.jallevio.assistant.domain.ProviderProfiles
import com.jallevio.assistant.domain.Question
import com.jallevio.assistant.domain.QuestionParser
import com.jallevio.assistant.domain.Settings
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

class StudyController(
    internal val context: Context,
    private val scope: CoroutineScope,
    val settingsStore: SettingsStore,
    val credentials: CredentialStore,
    val history: HistoryRepository,
    private val ai: AIRepository,
    internal val ocr: OcrEngine
) {
    /**
     * Eagerly started, so `settings.value` holds the default `Settings()` until the store's first
     * emission arrives. Every later read of `settings.value` is a snapshot of the last emission.
     */
    val settings = settingsStore.flow.stateIn(scope, SharingStarted.Eagerly, Settings())
    /**
     * Single source of truth for the screen state. Most updates go through `update { copy(...) }`
     * so that fields set concurrently are not lost; `process` and `clearImage` replace the whole
     * state on purpose.
     */
    internal val mutable = MutableStateFlow(StudyState())
    val state = mutable.asStateFlow()
    val assistantActive = MutableStateFlow(false)
    val captureInProgress = MutableStateFlow(false)
    val captureSessionActive = MutableStateFlow(false)
    val capturePermissionPending = MutableStateFlow(false)
    val credentialBusy = MutableStateFlow(false)
    /**
     * Starts from `hasKey()` with no arguments, before any provider or profile is known.
     * `refreshKeyState` later corrects it for the selected provider and profile.
     */
    val keyPresent = MutableStateFlow(credentials.hasKey())
    val keyCount = MutableStateFlow(0)
    val connection = MutableStateFlow("")
    val testing = MutableStateFlow(false)
    val models = MutableStateFlow<List<AIModel>>(emptyList())
    val modelsLoading = MutableStateFlow(false)
    val modelsStatus = MutableStateFlow("")

    init {
        // Keeps the stored key state in sync with the selected provider and profile.
        scope.launch {
            // `distinctUntilChanged` drops identical consecutive values, so the collector runs
            // again only when the emitted value actually changes, not on every settings write.
            SettingsTripleFlow(settings)
                .distinctUntilChanged()
                .collect(KeyStateCollector(this@StudyController))
        }
    }

    private var connectionJob: Job? = null
    private var modelsJob: Job? = null
    private var job: Job? = null
    /**
     * Held for the whole run of a `work` block. `tryLock` makes overlapping requests return
     * immediately instead of waiting in a queue.
     */
    internal val gate = Mutex()
    internal val ocrAssets = OcrModelAssets(context.applicationContext)
    /**
     * Lazy, so the formula engine is created on the first `readFormula` call only.
     */
    private val formulaEngine by lazy { FormulaOcrEngine(context.applicationContext) }
    val languageDownload = MutableStateFlow<String?>(null)
    val languageProgress = MutableStateFlow(0f)
    val languageStatus = MutableStateFlow("")
    val languageRevision = MutableStateFlow(0)
    val modelDownload = MutableStateFlow<String?>(null)
    val modelProgress = MutableStateFlow(0f)
    val modelStatus = MutableStateFlow("")
    val modelRevision = MutableStateFlow(0)
    private var languageJob: Job? = null
    private var modelJob: Job? = null

    /**
     * Reads presence and count for one provider, endpoint and profile. It does not check that the
     * arguments match the current selection.
     */
    internal fun refreshKeyState(provider: AIProvider, endpoint: String?, profileId: String?) {
        keyPresent.value = credentials.hasKey(provider, endpoint, profileId)
        // Example: a Gemini entry that parses into three keys gives a count of 3. If the stored
        // Gemini value fails to parse, the count is 0 while `keyPresent` stays true. Any other
        // provider with a stored key counts as 1.
        keyCount.value = if (keyPresent.value) {
            if (provider == AIProvider.GEMINI) {
                runCatching { GeminiKeys.parse(credentials.read(provider, endpoint, profileId)).size }
                    .getOrDefault(0)
            } else {
                1
            }
        } else {
            0
        }
    }

    fun applyCustomEndpoint(value: String) {
        // This guard is shared by the profile and provider mutators, so settings that affect
        // credentials cannot change during a key operation, an analysis, a test, a model fetch or
        // a pending capture permission.
        if (credentialBusy.value || state.value.busy || testing.value || modelsLoading.value || capturePermissionPending.value) return
        val normalized = CustomEndpoint.normalize(value)
        // An unchanged endpoint returns here, so re-submitting the same URL does not wipe the key
        // or the consent.
        if (normalized == settings.value.customBaseUrl) return
        // A new endpoint invalidates the stored custom key for the active profile and every cached
        // result tied to it.
        credentials.clear(AIProvider.CUSTOM, settings.value.activeProfileId)
        keyPresent.value = false
        keyCount.value = 0
        connection.value = ""
        models.value = emptyList()
        modelsStatus.value = ""
        // Consent and image sending are reset to false, so the user must consent again before
        // content reaches the new endpoint.
        updateSettings {
            it.copy(
                model = "",
                customBaseUrl = normalized,
                consent = false,
                sendImages = false,
                customConsentEndpoint = ""
            )
        }
    }

    private fun changeProfile(block: (Settings) -> Settings) {
        if (credentialBusy.value || state.value.busy || testing.value || modelsLoading.value || capturePermissionPending.value) return
        scope.launch {
            try {
                // `ProviderProfiles` functions report invalid input with
                // `IllegalArgumentException`, which is shown as a message instead of crashing the
                // scope.
                settingsStore.update(block)
            } catch (e: IllegalArgumentException) {
                message(e.message ?: "Profil tidak valid.")
            }
        }
    }

    fun selectProfile(id: String) = changeProfile { ProviderProfiles.switch(it, id) }

    fun createProfile(name: String) = changeProfile {
        ProviderProfiles.create(it, name, UUID.randomUUID().toString())
    }

    fun renameProfile(name: String) = changeProfile { ProviderProfiles.rename(it, name) }

    fun deleteProfile() {
        if (credentialBusy.value || state.value.busy || testing.value || modelsLoading.value || capturePermissionPending.value) {
            return
        }
        scope.launch {
            try {
                // The credential clearing runs inside the update transform, after `remove` has
                // succeeded, and uses the id from `current`. So it wipes every provider's key for
                // the profile being removed, not for the profile that becomes active afterwards.
                settingsStore.update { current ->
                    val updated = ProviderProfiles.remove(current)
                    AIProvider.entries.forEach {
                        credentials.clear(it, current.activeProfileId)
                    }
                    updated
                }
            } catch (e: IllegalArgumentException) {
                message(e.message ?: "Profil tidak dapat dihapus.")
            }
        }
    }

    fun selectProvider(provider: AIProvider) {
        if (credentialBusy.value || state.value.busy || testing.value || modelsLoading.value || capturePermissionPending.value) return
        updateSettings { it.copy(provider = provider) }
    }

    fun refreshModels() {
        // Only one fetch runs at a time; further calls return until `finally` resets the flag.
        if (modelsLoading.value) return
        // The settings are captured before launching, so the list belongs to the provider and
        // profile active at the moment of the tap.
        val requestSettings = settings.value
        modelsLoading.value = true
        modelsStatus.value = "Mengambil daftar model..."
        modelsJob =
            scope.launch {
                try {
                    val availableModels = ai.availableModels(requestSettings)
                    models.value = availableModels
                    modelsStatus.value =
                        if (availableModels.isEmpty()) {
                            "Daftar model kosong. Isi model manual dan uji koneksi."
                        } else {
                            "${availableModels.size} model tersedia di daftar. Akses dipastikan melalui completion."
                        }
                } catch (cancelled: CancellationException) {
                    modelsStatus.value = "Pengambilan model dibatalkan."
                    // The cancellation is rethrown after updating the status so the coroutine
                    // still ends as cancelled; `finally` still clears the loading flag.
                    throw cancelled
                } catch (e: Exception) {
                    modelsStatus.value =
                        if (e is ProviderException || e is IllegalArgumentException) {
                            e.message ?: "Daftar model gagal."
                        } else {
                            "Tidak dapat mengambil daftar model."
                        }
                } finally {
                    modelsLoading.value = false
                }
            }
    }

    fun cancelModels() {
        modelsJob?.cancel()
    }

    val ocrLanguages: List<LanguagePack> get() = ocrAssets.languages

    fun languageAvailable(code: String): Boolean = ocrAssets.available(code)

    private fun languageFile(code: String) = File(ocrAssets.tessRoot, "tessdata/$code.traineddata")

    /**
     * Only what the files show: bundled packs are ready offline, a downloaded file is ready once it
     * verifies and corrupt when it doesn't. Null for a code the catalog doesn't list.
     */
    fun languageInstalled(code: String): LanguageStatus? {
        // Example with a catalogued code that is not bundled and whose downloaded file fails
        // `verify`: `downloaded` is true and `ready` is false, so `corrupt`, `removable` and
        // `downloadable` are true. `needsUnmeteredConfirmation` follows whether the active network
        // is metered.
        val pack = ocrLanguages.firstOrNull { it.code == code } ?: return null
        val bundled = code in ocrAssets.bundled
        val downloaded = !bundled && languageFile(code).isFile
        val ready = bundled || ocrAssets.verify(languageFile(code), pack)
        // Read on every call, so the answer tracks the current network rather than a cached value.
        val metered = context.getSystemService(ConnectivityManager::class.java).isActiveNetworkMetered
        return LanguageStatus(
            ready = ready,
            corrupt = downloaded && !ready,
            needsUnmeteredConfirmation = !ready && !bundled && metered,
            removable = downloaded,
            downloadable = !ready && !bundled
        )
    }

    // Bundled packs are never removed; the revision bump makes observers re-read the status.
    fun removeLanguage(code: String): Boolean =
        (code !in ocrAssets.bundled && languageFile(code).delete()).also { if (it) languageRevision.value++ }

    fun selectLanguage(pack: LanguagePack) = updateSettings { it.copy(ocrProfile = OcrProfile.TESSERACT, ocrLanguage = pack.code) }

    // On a metered network the download waits for the explicit confirmation (allowMetered).
    fun downloadLanguage(pack: LanguagePack, allowMetered: Boolean = false) {
        // When confirmation is needed, the only effect is a revision bump: observers re-read the
        // status and can ask the user, then call again with `allowMetered = true`.
        if (!allowMetered && languageInstalled(pack.code)?.needsUnmeteredConfirmation == true) languageRevision.value++
        else installLanguage(pack.code)
    }

    fun installLanguage(code: String) {
        // A non-null `languageDownload` means a download is running. A second request for any code
        // is ignored until `finally` clears it.
        if (languageDownload.value != null) return
        languageDownload.value = code
        languageProgress.value = 0f
        languageStatus.value = "Mengunduh model bahasa..."
        languageJob =
            scope.launch {
                try {
                    // The progress callback writes straight into `languageProgress`.
                    ocrAssets.installLanguage(code) { languageProgress.value = it }
                    // Only after a successful install does the OCR profile switch to Tesseract
                    // with the new language. A failed or cancelled download leaves the settings
                    // unchanged.
                    settingsStore.update {
                        it.copy(
                            ocrProfile = OcrProfile.TESSERACT,
                            ocrLanguage = code
                        )
                    }
                    // The revision bump prompts observers to re-read `languageInstalled` for the
                    // new file.
                    languageRevision.value++
                    languageStatus.value = "Paket bahasa siap digunakan offline."
                } catch (cancelled: CancellationException) {
                    languageStatus.value = "Unduhan dibatalkan."
                    throw cancelled
                } catch (e: Exception) {
                    languageStatus.value = e.message ?: "Paket bahasa gagal diunduh."
                } finally {
                    languageDownload.value = null
                }
            }
    }

    fun cancelLanguageDownload() {
        languageJob?.cancel()
    }

    val mathDownloadBytes: Long
        get() = ocrAssets.mathBytes

    fun mathAvailable(): Boolean = ocrAssets.mathAvailable()

    fun installModel(kind: String) {
        // Same single-download rule as languages, tracked by `modelDownload`.
        if (modelDownload.value != null) return
        modelDownload.value = kind
        modelProgress.value = 0f
        modelStatus.value = "Menyiapkan model..."
        // The job is kept so that `cancelModelDownload` can stop it.
        modelJob = scope.launch { installPack(kind) }
    }

    fun cancelModelDownload() {
        modelJob?.cancel()
    }

    /**
     * Replaces only the LaTeX of the pending reading with the validated text. If nothing is
     * pending, `pendingFormula` stays null.
     */
    fun correctFormula(latex: String) {
        if (state.value.busy) return
        mutable.update {
            it.copy(
                pendingFormula = it.pendingFormula?.copy(latex = FormulaSupport.validate(latex))
            )
        }
    }

    fun readFormula(box: Box) = work {
        val bitmap = state.value.bitmap ?: throw IllegalArgumentException("Impor screenshot terlebih dahulu.")
        // Clears any earlier reading before recognition, so a failed read does not leave the
        // previous formula on screen.
        mutable.update {
            it.copy(
                status = "Membaca rumus offline...",
                pendingFormula = null,
                reviewingFormula = null
            )
        }
        // Runs inside `work`, so a recognition failure is turned into a message by `work`'s
        // handlers.
        val formula = formulaEngine.recognize(bitmap, box)
        mutable.update {
            it.copy(
                status = "Rumus selesai dibaca. Periksa sebelum menerapkan.",
                pendingFormula = formula
            )
        }
    }

    fun reviewFormula(formula: FormulaResult) {
        if (state.value.busy) return
        mutable.update { current ->
            val index = current.questions.indexOfFirst { it.id == formula.questionId }
            if (index < 0) {
                current.copy(
                    message = "Soal asal rumus tidak ditemukan. Baca ulang area rumus."
                )
            } else {
                current.copy(
                    selected = index,
                    pendingFormula = formula,
                    reviewingFormula = formula
                )
            }
        }
    }

    fun dismissFormula() {
        if (!state.value.busy) {
            mutable.update {
                it.copy(pendingFormula = null, reviewingFormula = null)
            }
        }
    }

    fun applyFormula(optionLabel: String? = null) {
        if (state.value.busy) return
        try {
            val current = state.value
            // Returns quietly when there is no pending reading.
            val reading = current.pendingFormula ?: return
            val source =
                current.questions.getOrNull(current.selected)
                    ?: Question(
                        1,
                        "Baca dan jelaskan rumus berikut.",
                        emptyList()
                    )
            val reviewingOriginal = current.reviewingFormula
            // When revising, the option the original formula was attached to takes priority over
            // the caller's `optionLabel`.
            val targetOption = reviewingOriginal?.optionLabel ?: optionLabel
            val applied =
                reading.copy(
                    questionId = source.id,
                    optionLabel = targetOption
                )
            val revised =
                if (reviewingOriginal != null) {
                    FormulaSupport.revise(source, reviewingOriginal, applied)
                } else {
                    FormulaSupport.attach(source, applied, targetOption)
                }
            val questions =
                if (current.questions.isEmpty()) {
                    listOf(revised)
                } else {
                    current.questions.mapIndexed { index, item ->
                        if (index == current.selected) {
                            revised
                        } else {
                            item
                        }
                    }
                }
            // Rebuilds the editable text from the structured questions, for example `1. Hitung\nA.
            // 2\nB. 4`, with a blank line between questions, so the text view matches what will be
            // analysed.
            val visibleText =
                questions.joinToString("\n\n") { question ->
                    buildString {
                        append("${question.id}. ${question.text}")
                        question.options.forEach { option ->
                            append("\n${option.label}. ${option.text}")
                        }
                    }
                }
            mutable.update {
                // Dropping the reviewed original before appending `applied` means a revision
                // replaces the stored formula instead of duplicating it.
                val withoutPrevious =
                    it.formulas.filterNot { existing ->
                        existing == reviewingOriginal
                    }
                it.copy(
                status = "Rumus diterapkan. Periksa soal sebelum analisis.",
                questions = questions,
                text = visibleText,
                message = null,
                pendingFormula = null,
                    reviewingFormula = null,
                formulas = withoutPrevious + applied,
                result = null,
                savedId = null
            )
            }
        } catch (e: IllegalArgumentException) {
            // Formula validation or attachment failures arrive as `IllegalArgumentException` and
            // are shown as a message; the state is left as it was.
            message(e.message ?: "Rumus tidak dapat diterapkan.")
        }
    }

    fun message(value: String) {
        mutable.update { it.copy(message = value) }
    }

    fun dismissError() {
        mutable.update { it.copy(message = null) }
    }

    private fun work(block: suspend () -> Unit) {
        // A call made while another task holds the gate is dropped without any message.
        if (!gate.tryLock()) return
        mutable.update { it.copy(busy = true, message = null) }
        job = scope.launch {
            try {
                block()
            } catch (_: CancellationException) {
                mutable.update { it.copy(status = "Analisis dibatalkan", busy = false) }
            } catch (_: ProviderException) {
                mutable.update { it.copy(message = "Analisis gagal. Periksa penyedia, API key, atau jaringan.", busy = false) }
            } catch (_: IOException) {
                mutable.update { it.copy(message = "File tidak dapat dibuka.", busy = false) }
            } catch (e: IllegalArgumentException) {
                // `IllegalArgumentException` messages are shown verbatim. The validation steps in
                // this class throw them with user-facing text on purpose.
                mutable.update { it.copy(message = e.message ?: "Data screenshot atau pengaturan belum valid.", busy = false) }
            } catch (_: SecurityException) {
                mutable.update { it.copy(message = "Izin diperlukan.", busy = false) }
            } catch (_: Exception) {
                mutable.update { it.copy(message = "Kesalahan lokal. Input dan pengaturan tetap aman di perangkat.", busy = false) }
            } finally {
                // `finally` clears `busy` and releases the gate on every path, including
                // cancellation.
                mutable.update { it.copy(busy = false) }
                gate.unlock()
            }
        }
    }

    fun import(uri: Uri) = work {
        val loaded = Images.decode(context, uri)
        process(loaded, "Galeri", false)
    }

    fun receive(bitmap: Bitmap, autoAnalyze: Boolean) = work {
        process(bitmap, "Tangkapan layar", autoAnalyze)
    }

    private suspend fun process(source: Bitmap, sourceName: String?, autoAnalyze: Boolean) {
        // Resizing runs off the caller's thread. The source is recycled only when `resize`
        // returned a different bitmap, so the displayed bitmap is never recycled.
        val bitmap = withContext(Dispatchers.Default) { Images.resize(source) }
        if (bitmap !== source) source.recycle()
        // Replaces the whole state, dropping the previous questions, result, formulas and
        // messages, while keeping `busy` true for the rest of the task.
        mutable.value = StudyState(
            status = "Membaca soal...",
            busy = true,
            bitmap = bitmap,
            source = sourceName
        )
        // Each setting is read from `settings.value` at this moment. A change made mid-recognition
        // applies only to the next run.
        val requestedOcrProfile = settings.value.ocrProfile
        val result = ocr.recognize(
            bitmap,
            requestedOcrProfile,
            settings.value.enhanceOcr,
            settings.value.ocrLanguage,
            settings.value.autoFormulas
        )
        mutable.update {
            it.copy(
                status = "Mendeteksi pilihan...",
                text = result.text,
                questions = result.questions,
                notices = result.notices,
                formulas = result.formulas
            )
        }
        // The recognised text and notices are published before this check, so the user still sees
        // what OCR read when no question was found.
        if (result.questions.isEmpty()) {
            throw IllegalArgumentException("Teks soal tidak ditemukan. Konten mungkin dilindungi atau gambar kurang jelas. Impor screenshot lain atau masukkan teks manual.")
        }
        // Auto-analysis runs only when capture asked for it and OCR produced exactly one
        // analysable question; otherwise the user must choose.
        if (autoAnalyze && result.questions.size == 1 && result.questions.first().canAnalyze) {
            // Called directly, not through `analyze`, because this coroutine already holds the
            // gate, and `work` would drop a second request.
            analyzeNow()
        } else {
            mutable.update {
                it.copy(status = "Pilih dan periksa soal sebelum mengirim ke ${settings.value.provider.label}.")
            }
        }
    }

    fun reread() = work {
        val bitmap = state.value.bitmap ?: throw IllegalArgumentException("Impor screenshot terlebih dahulu.")
        // Clears the OCR engine's state first, so the same bitmap is recognised again rather than
        // answered from earlier work.
        ocr.clear()
        process(bitmap, state.value.source, false)
    }

    fun select(index: Int) {
        if (state.value.busy) return
        mutable.update {
            it.copy(
                selected = index.coerceIn(0, (it.questions.size - 1).coerceAtLeast(0)),
                result = null,
                savedId = null,
                pendingFormula = null,
                reviewingFormula = null
            )
        }
    }

    fun edit(text: String) {
        if (state.value.busy) return
        // Typed text has no image positions, so every question and option box is removed after
        // parsing.
        val questions = QuestionParser().parseText(text).map { question ->
            question.copy(
                box = null,
                options = question.options.map { choice -> choice.copy(box = null) }
            )
        }
        mutable.update {
            // Formulas and notices come from the image, so they are dropped once the text is
            // edited by hand.
            it.copy(
                text = text,
                questions = questions,
                notices = emptyList(),
                formulas = emptyList(),
                pendingFormula = null,
                reviewingFormula = null,
                selected = 0,
                result = null,
                savedId = null,
                message = null
            )
        }
    }

    fun analyze() = work { analyzeNow() }

    private suspend fun analyzeNow() {
        val snapshot = settings.value
        // Consent is checked first, so nothing leaves the device without it.
        if (!snapshot.transmissionAllowed) {
            throw IllegalArgumentException("Setujui pengiriman konten ke ${snapshot.provider.label} sebelum analisis.")
        }
        val question = state.value.questions.getOrNull(state.value.selected)
            ?: throw IllegalArgumentException("Pilih atau tulis soal terlebih dahulu.")
        if (!question.canAnalyze) {
            throw IllegalArgumentException("Teks soal belum terbaca. Coba screenshot lebih jelas atau masukkan teksnya.")
        }
        mutable.update { it.copy(status = "Menganalisis dengan AI...", result = null, savedId = null) }
        // The screenshot is encoded only when image sending is allowed and a bitmap exists;
        // otherwise only the question text is sent.
        val imageDataUrl = if (snapshot.imageTransmissionAllowed) {
            state.value.bitmap?.let { bitmap ->
                withContext(Dispatchers.Default) { Images.dataUrl(bitmap) }
            }
        } else {
            null
        }
        val analysis = ai.analyze(question, snapshot, imageDataUrl)
        // The result is published before the final status, so observers see the analysis while the
        // status still reads as in progress.
        mutable.update { it.copy(status = "Menyiapkan hasil...", result = analysis) }
        mutable.update { it.copy(status = "Selesai") }
    }

    fun cancel() {
        job?.cancel()
    }

    fun clearImage() {
        if (state.value.busy) return
        // Full reset to a fresh state, plus clearing the OCR engine, so nothing from the previous
        // screenshot remains.
        mutable.value = StudyState()
        ocr.clear()
    }

    fun save(includeScreenshot: Boolean) = work {
        // Already saved or no analysis yet: the task ends without doing anything, so saving twice
        // creates no duplicate history entry.
        if (state.value.savedId != null) return@work
        val analysis = state.value.result ?: return@work
        var relativePath: String? = null
        if (includeScreenshot) {
            state.value.bitmap?.let { bitmap ->
                val path = "screenshots/${UUID.randomUUID()}.jpg"
                relativePath = path
                // The screenshot is written before the history entry, and the relative path is
                // stored with it.
                withContext(Dispatchers.IO) { saveBitmap(bitmap, path) }
            }
        }
        try {
            val id = history.save(analysis, relativePath)
            mutable.update { it.copy(savedId = id, status = "Tersimpan ke riwayat") }
        } catch (e: Exception) {
            // If the history write fails, the screenshot just written is deleted under `filesDir`
            // and the error is rethrown so `work` reports it.
            relativePath?.let { File(context.filesDir, it).delete() }
            throw e
        }
    }

    fun updateSettings(transform: (Settings) -> Settings) {
        // Fire-and-forget: `settings.value` shows the change only after the store emits, so
        // callers must not read it back right away.
        scope.launch { settingsStore.update(transform) }
    }

    fun saveKey(key: String, append: Boolean = false) {
        val requestedSettings = settings.value
        val provider = requestedSettings.provider
        // Unlike the profile mutators, this guard does not check `capturePermissionPending`.
        if (credentialBusy.value || state.value.busy || testing.value || modelsLoading.value) return
        try {
            // Gemini input must parse as a key list. Any other key, after trimming, must be
            // non-empty and contain only printable ASCII from `!` (33) to `~` (126). Example: "ab
            // cd" fails on the space (32).
            if (provider == AIProvider.GEMINI) GeminiKeys.parse(key) else require(
                key.trim().isNotEmpty() &&
                    key.trim().all { it.code in 33..126 }
            ) { "Format API key tidak valid." }
        } catch (e: IllegalArgumentException) {
            connection.value = e.message ?: "Format API key tidak valid."
            return
        }
        // Set on the calling thread before launching, so a second tap is rejected at once.
        credentialBusy.value = true
        scope.launch(Dispatchers.IO) { saveKeyEntry(append, provider, requestedSettings, key) }
    }

    fun deleteKey() {
        val requestedSettings = settings.value
        val provider = requestedSettings.provider
        if (credentialBusy.value || state.value.busy || testing.value || modelsLoading.value) {
            return
        }
        credentialBusy.value = true
        scope.launch(Dispatchers.IO) {
            try {
                credentials.clear(provider, requestedSettings.activeProfileId)
                // Settings are re-read after clearing. The UI flows are reset only if the user is
                // still on the same profile and provider, so a key state shown for a different
                // selection is left alone.
                val selected = settings.value
                if (selected.activeProfileId == requestedSettings.activeProfileId &&
                    selected.provider == provider
                ) {
                    keyPresent.value = false
                    keyCount.value = 0
                    connection.value = "API key ${provider.label} dihapus."
                    models.value = emptyList()
                }
            } catch (e: Exception) {
                connection.value = "API key gagal dihapus."
            } finally {
                // Released on every path, so credential actions are unblocked even when clearing
                // fails.
                credentialBusy.value = false
            }
        }
    }

    fun test() {
        // Only one test runs at a time; `finally` resets the flag.
        if (testing.value) return
        testing.value = true
        connection.value = "Menguji autentikasi, model, completion, dan parsing..."
        connectionJob = scope.launch {
            try {
                // Reads `settings.value` inside the coroutine, so the test uses the settings
                // current when it starts.
                connection.value = ai.testConnection(settings.value)
            } catch (cancelled: CancellationException) {
                connection.value = "Uji dibatalkan."
                // The cancellation is rethrown so the job ends cancelled; the status text records
                // it first.
                throw cancelled
            } catch (e: Exception) {
                connection.value = if (e is ProviderException || e is IllegalArgumentException) {
                    e.message ?: "Uji gagal."
                } else {
                    "Uji koneksi gagal. Periksa jaringan atau API key."
                }
            } finally {
                testing.value = false
            }
        }
    }

    fun cancelTest() {
        connectionJob?.cancel()
    }
}
