/*
 * Builds an overlay panel in code for choosing a provider profile, entering API keys, picking a
 * model, granting consent and testing the connection, with every action handed to the
 * StudyController. render tears down and rebuilds all child views from a Settings snapshot.
 * refresh only re-runs each control's enable predicate and rewrites status text, switch states and
 * the key hint. While attached, collectors on the controller's flows call render when the profile,
 * provider or base URL changes and refresh otherwise; the binding flag stops switch listeners from
 * writing back during programmatic updates.
 */
package com.jallevio.assistant.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.jallevio.assistant.StudyController
import com.jallevio.assistant.domain.AIProvider
import com.jallevio.assistant.domain.CustomEndpoint
import com.jallevio.assistant.domain.GeminiKeys
import com.jallevio.assistant.domain.GeminiModels
import com.jallevio.assistant.domain.ProviderProfiles
import com.jallevio.assistant.domain.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

/**
 * The lint suppression is needed because the only constructor takes controller and callback
 * arguments, which XML inflation cannot supply.
 */
@SuppressLint("ViewConstructor")
internal class FloatingAISettingsView(
    context: Context,
    dark: Boolean,
    private val english: Boolean,
    private val c: StudyController,
    private val back: () -> Unit,
    private val allSettings: () -> Unit,
) : LinearLayout(context) {
    /**
     * Each palette value picks one of two colours by the dark flag: ink for primary text, muted
     * for secondary text and hints, accent for status lines and secondary button text, surface for
     * field and secondary button fills.
     */
    private val ink = if (dark) 0xFFF1F0FC.toInt() else 0xFF202039.toInt()
    private val muted = if (dark) 0xFFA5A7BD.toInt() else 0xFF77778E.toInt()
    private val accent = if (dark) 0xFFBDAFFF.toInt() else 0xFF6551CC.toInt()
    private val surface = if (dark) 0xFF242638.toInt() else 0xFFF0EDF9.toInt()
    private val backgroundColor = if (dark) 0xFF141722.toInt() else 0xFFFCFBFF.toInt()
    /**
     * Registry of every gated control and its predicate; refresh walks it, and render clears it
     * first so views from a previous layout are no longer updated.
     */
    private val enabled = mutableListOf<Pair<android.view.View, () -> Boolean>>()
    /**
     * These point into the current layout and are reassigned by render; key also marks whether a
     * layout exists, because refresh returns early while it is null.
     */
    private var key: EditText? = null
    private var model: EditText? = null
    private var endpoint: EditText? = null
    private var saved: TextView? = null
    private var activeModel: TextView? = null
    private var message: TextView? = null
    private var automatic: Switch? = null
    private var consent: Switch? = null
    /**
     * True while render or refresh set switch states, so the OnCheckedChange listeners do not push
     * those values back through updateSettings.
     */
    private var binding = false
    /**
     * Kept so onDetachedFromWindow can cancel every collector started on attach in one call.
     */
    private var collectorScope: CoroutineScope? = null
    // Profile, provider and base URL the current layout was built for; a change triggers a full re-render.
    private var identity: Triple<String, AIProvider, String> = Triple(
        "", AIProvider.CUSTOM, "",
    )

    /**
     * The first render happens at construction, so the panel is filled before it is attached; live
     * updates only begin once onAttachedToWindow starts the collectors.
     */
    init {
        orientation = VERTICAL
        setPadding(dp(18), dp(14), dp(18), dp(18))
        background = shape(backgroundColor, 26)
        render(c.settings.value)
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating, e.g. 18 dp at density 2.625
     * gives 47.25 + 0.5 = 47.75, so 47 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
    /**
     * Returns the second argument when english is set, otherwise the first.
     */
    private fun tr(id: String, en: String) = if (english) en else id
    private fun shape(color: Int, radius: Int = 14) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(radius).toFloat()
    }

    /**
     * Builds a full-width label with a 9 dp top margin; callers add it to a parent themselves.
     */
    private fun text(value: String, size: Float = 12f, color: Int = muted) =
        TextView(context).apply {
            text = value; textSize = size; setTextColor(color); includeFontPadding = false
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(9) }
        }

    /**
     * True only when no credential operation, busy state, connection test, model load or pending
     * capture permission is in progress; most predicates start with this, so those controls grey
     * out during any of them.
     */
    private fun mutable() = !c.credentialBusy.value &&
        !c.state.value.busy && !c.testing.value && !c.modelsLoading.value &&
        !c.capturePermissionPending.value

    /**
     * Always true for non-custom providers. For CUSTOM, it is true only when the typed URL, once
     * normalized, equals the saved customBaseUrl, so key, model, consent and test stay disabled
     * until an edited URL is applied. runCatching turns any exception from normalize into false.
     */
    private fun endpointReady(): Boolean {
        val settings = c.settings.value
        return settings.provider != AIProvider.CUSTOM ||
            runCatching {
                CustomEndpoint.normalize(endpoint?.text.toString()) ==
                    settings.customBaseUrl
            }.getOrDefault(false)
    }

    private fun allow(view: android.view.View, predicate: () -> Boolean) {
        enabled += view to predicate
    }

    /**
     * Builds a TextView that acts as a button. A click re-checks allowed(), because state may have
     * changed since the last refresh, runs the action, then calls refresh so enable states reflect
     * the action at once. The predicate defaults to mutable and is registered for refresh to grey
     * out.
     */
    private fun button(
        title: String,
        primary: Boolean = false,
        allowed: () -> Boolean = ::mutable,
        action: () -> Unit,
    ) = TextView(context).apply {
        text = title; textSize = 13f
        setTextColor(if (primary) 0xFFFFFFFF.toInt() else accent)
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        gravity = Gravity.CENTER
        minHeight = dp(48)
        setPadding(dp(10), dp(12), dp(10), dp(12))
        background = shape(if (primary) 0xFF6954CE.toInt() else surface)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) }
        isClickable = true; isFocusable = true
        setOnClickListener {
            if (allowed()) {
                action()
                refresh()
            }
        }
        allow(this, allowed)
    }

    /**
     * Adds a title label and then the EditText straight to this panel, and returns the field so
     * callers can attach a hint, predicate and watcher. Callers attach their TextWatcher after
     * this returns, so the initial setText does not trigger a refresh.
     */
    private fun field(
        title: String,
        value: String,
        tagName: String,
        password: Boolean = false,
        multiline: Boolean = false,
    ): EditText {
        addView(text(title, color = ink))
        return EditText(context).apply {
            tag = tagName
            contentDescription = title
            textSize = 14f; setTextColor(ink); setHintTextColor(muted); background = shape(surface)
            setPadding(dp(13), dp(12), dp(13), dp(12)); minHeight = dp(50)
            // Plain text plus one variation or flag: password, URI for the endpoint, otherwise no
            // suggestions.
            inputType = (if (password) InputType.TYPE_TEXT_VARIATION_PASSWORD else if (tagName == "ai-endpoint") InputType.TYPE_TEXT_VARIATION_URI else InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) or InputType.TYPE_CLASS_TEXT
            if (multiline) {
                inputType = inputType or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                minLines = 2; maxLines = 4; gravity = Gravity.TOP
            } else isSingleLine = true
            if (password) transformationMethod = PasswordTransformationMethod.getInstance()
            // The IME flags ask the keyboard not to open fullscreen extract mode and not to learn
            // typed text. Autofill is excluded for the field and its descendants, and
            // isSaveEnabled false keeps typed text, such as a key, out of saved instance state.
            imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or
                EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
            importantForAutofill = android.view.View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            isSaveEnabled = false
            setText(value)
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(5) }
            addView(this)
        }
    }

    /**
     * Lightweight update that keeps the current views and any typed text. It returns early if no
     * key field has been built yet.
     */
    fun refresh() {
        val editor = key ?: return
        val settings = c.settings.value
        enabled.forEach { (view, predicate) ->
            val enabled = predicate()
            view.isEnabled = enabled
            // A disabled control is drawn at 45% opacity, so greyed controls stay visible.
            view.alpha = if (enabled) 1f else .45f
        }
        // With a key present, the line shows the controller's count, e.g. "3 saved keys ·
        // encrypted"; otherwise it says no key is saved.
        saved?.text = tr(
            if (c.keyPresent.value) "${c.keyCount.value} key tersimpan · terenkripsi"
            else "Belum ada key untuk provider ini",
            if (c.keyPresent.value) "${c.keyCount.value} saved keys · encrypted"
            else "No key saved for this provider",
        )
        editor.hint = tr(
            if (c.keyPresent.value) "Isi untuk mengganti key" else "Masukkan API key",
            if (c.keyPresent.value) "Enter to replace saved keys" else "Enter API key",
        )
        activeModel?.text = "Model: ${settings.selectedModelLabel}"
        message?.text = c.connection.value
        // Switch updates are wrapped in binding so their listeners ignore them.
        binding = true
        consent?.isChecked = settings.transmissionAllowed
        automatic?.isChecked = settings.geminiAutoModel
        binding = false
    }

    /**
     * Full rebuild in a fixed order: header, profile, provider row, endpoint or base URL text,
     * key, key actions, auto-model switch, model, consent, test and settings links. Dynamic texts
     * are created empty and filled by the refresh at the end.
     */
    fun render(settings: Settings) {
        binding = true
        // endpoint and automatic are nulled because only one provider branch recreates each;
        // otherwise stale views would stay referenced.
        enabled.clear(); removeAllViews(); endpoint = null; automatic = null
        // Recorded so the settings collector can tell whether later settings need another rebuild.
        identity = Triple(settings.activeProfileId, settings.provider, settings.customBaseUrl)
        val custom = settings.provider == AIProvider.CUSTOM
        addView(
            LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    text(tr("Provider AI", "AI provider"), 20f, ink).apply {
                        typeface = Typeface.DEFAULT_BOLD
                    },
                    LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
                )
                addView(
                    button(tr("Kembali", "Back"), allowed = { true }, action = back),
                    LayoutParams(dp(84), dp(48)),
                )
            },
        )
        // first requires the active profile id to be among the synced profiles; otherwise it
        // throws NoSuchElementException.
        val profiles = ProviderProfiles.sync(settings).providerProfiles
        val activeProfile = profiles.first { it.id == settings.activeProfileId }
        val profilePanel = LinearLayout(context).apply {
            orientation = VERTICAL
            visibility = GONE
        }
        // With two or more profiles, a toggle button shows or hides a panel listing the other
        // profiles. Selecting one calls selectProfile; if that changes the active id, the
        // collector sees a new identity and re-renders.
        if (profiles.size > 1) {
            addView(button(
                "Profil: ${activeProfile.name}",
                action = {
                    profilePanel.visibility =
                        if (profilePanel.visibility == GONE) VISIBLE else GONE
                },
            ))
            profiles.filterNot { it.id == settings.activeProfileId }.forEach { profile ->
                profilePanel.addView(button(
                    "${profile.name} · ${profile.provider.label}",
                    allowed = { mutable() },
                    action = { c.selectProfile(profile.id) },
                ))
            }
            addView(profilePanel)
        } else {
            addView(text("Profil: ${activeProfile.name}"))
        }
        // One equal-width button per AIProvider entry, with the current provider drawn as primary.
        addView(LinearLayout(context).apply {
            AIProvider.entries.forEach { provider ->
                addView(button(provider.label, primary = settings.provider == provider, action = {
                    c.selectProvider(provider)
                }), LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                    topMargin = dp(10)
                    if (provider == AIProvider.CUSTOM) marginEnd = dp(8)
                })
            }
        })
        // Every edit calls refresh, so controls gated by endpointReady switch off as soon as the
        // typed URL differs from the saved one.
        if (custom) {
            endpoint = field("Base URL", settings.customBaseUrl, "ai-endpoint").apply {
                hint = "https://provider.example/v1/"
                allow(this) { mutable() }
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(text: CharSequence?, start: Int, before: Int, after: Int) = Unit
                    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
                    override fun afterTextChanged(editable: Editable?) = refresh()
                })
            }
            // Validation errors from applyCustomEndpoint are shown through connection, which
            // refresh copies into the message line.
            addView(button(
                tr("Terapkan URL", "Apply URL"),
                allowed = { mutable() && !endpoint?.text.isNullOrBlank() },
            ) {
                try {
                    c.applyCustomEndpoint(endpoint!!.text.toString())
                } catch (error: IllegalArgumentException) {
                    c.connection.value = error.message.orEmpty()
                }
            })
            addView(text(tr("Mengganti URL menghapus key custom, model, dan izin profil ini.",
                "Changing the URL clears this profile's custom key, model and consent."), 11f))
        } else addView(text(settings.provider.baseUrl, 11f))

        // The key field always starts empty and masked. For Gemini it is multiline, allowing
        // several keys, one per line.
        key = field(
            if (custom) "API key"
            else tr("API key Gemini · satu per baris", "Gemini API keys · one per line"),
            "",
            "ai-key",
            true,
            multiline = !custom,
        ).apply {
            allow(this) { mutable() && endpointReady() }
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(text: CharSequence?, start: Int, before: Int, after: Int) = Unit
                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(editable: Editable?) = refresh()
            })
        }
        saved = text("", 11f, accent)
        addView(saved)
        // Save key replaces the stored keys. The Gemini-only Add keys button appends instead and
        // needs no endpoint check, since endpointReady is always true for non-custom providers.
        addView(button(
            tr("Simpan key", "Save key"),
            primary = true,
            allowed = { mutable() && endpointReady() && !key!!.text.isNullOrBlank() },
        ) { save(custom, append = false) })
        addView(LinearLayout(context).apply {
            if (!custom) addView(
                button(
                    tr("Tambah key", "Add keys"),
                    allowed = { mutable() && !key!!.text.isNullOrBlank() },
                ) { save(custom, append = true) },
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                    topMargin = dp(8)
                    marginEnd = dp(8)
                },
            )
            // Delete is enabled only while the controller reports a stored key.
            addView(
                button(
                    if (custom) tr("Hapus key", "Delete key")
                    else tr("Hapus semua key", "Delete all keys"),
                    allowed = { mutable() && c.keyPresent.value },
                ) { c.deleteKey() },
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { topMargin = dp(8) },
            )
        })

        // If a toggle is ignored because the panel is busy, the next refresh resets isChecked from
        // settings, so the switch returns to its stored value.
        if (!custom) {
            automatic = Switch(context).apply {
                text = tr("Model otomatis", "Automatic model")
                setTextColor(ink); textSize = 13f; minHeight = dp(48)
                isChecked = settings.geminiAutoModel
                setOnCheckedChangeListener { _, value ->
                    if (!binding && mutable()) c.updateSettings { it.copy(geminiAutoModel = value) }
                }
                allow(this) { mutable() }
                addView(this)
            }
        }
        // The field is prefilled from model for custom and from geminiModel for Gemini. For Gemini
        // it stays disabled while automatic model selection is on.
        model = field(
            tr("ID model", "Model ID"),
            if (custom) settings.model else settings.geminiModel,
            "ai-model",
        ).apply {
            hint = if (custom) tr("ID model dari provider", "Provider model ID") else "gemini-..."
            allow(this) { mutable() && endpointReady() && (custom || !c.settings.value.geminiAutoModel) }
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(text: CharSequence?, start: Int, before: Int, after: Int) = Unit
                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(editable: Editable?) = refresh()
            })
        }
        // The typed ID is normalized by the provider-specific helper before storing. For Gemini,
        // applying an ID also turns automatic selection off. An IllegalArgumentException is
        // reported through connection.
        addView(button(
            tr("Terapkan model", "Apply model"),
            allowed = {
                mutable() && endpointReady() && !model!!.text.isNullOrBlank() &&
                    (custom || !c.settings.value.geminiAutoModel)
            },
        ) {
            try {
                val value = if (custom) CustomEndpoint.model(model!!.text.toString())
                else GeminiModels.normalize(model!!.text.toString())
                c.updateSettings {
                    if (custom) it.copy(model = value)
                    else it.copy(geminiAutoModel = false, geminiModel = value)
                }
            } catch (error: IllegalArgumentException) {
                c.connection.value = error.message.orEmpty()
            }
        })
        // Filled by refresh from selectedModelLabel.
        activeModel = text("").also(::addView)
        // Consent is stored through withConsent, and the label names the current provider.
        consent = Switch(context).apply {
            text = tr("Izinkan kirim teks soal ke ${settings.provider.label}",
                "Allow question text to ${settings.provider.label}")
            textSize = 12f; setTextColor(ink); minHeight = dp(56)
            setPadding(0, dp(8), 0, dp(8))
            setOnCheckedChangeListener { _, value ->
                if (!binding && mutable()) c.updateSettings { it.withConsent(value) }
            }
            allow(this) { mutable() && endpointReady() }
            addView(this)
        }
        // Testing needs a stored key plus, for custom, a configured endpoint, or, for Gemini,
        // either automatic selection or a non-blank model ID.
        addView(button(
            tr("Uji koneksi", "Test connection"),
            allowed = {
                val current = c.settings.value
                mutable() && endpointReady() && c.keyPresent.value && when {
                    custom -> current.customConfigured
                    else -> current.geminiAutoModel || c.settings.value.geminiModel.isNotBlank()
                }
            },
        ) { c.test() })
        // Gated only on testing, because mutable is false during a test and would otherwise keep
        // cancel disabled.
        addView(button(tr("Batalkan uji", "Cancel test"), allowed = { c.testing.value }) { c.cancelTest() })
        message = text("", color = accent).also(::addView)
        addView(text(tr("Uji koneksi memakai soal contoh dan dapat memakai kuota API.",
            "Connection testing uses a sample question and may consume API quota."), 11f))
        // Always enabled, like Back, so the panel can be left while busy.
        addView(button(tr("Pengaturan lengkap", "All settings"), allowed = { true }, action = allSettings))
        // binding is cleared before refresh, which sets it again around its own switch updates.
        binding = false
        refresh()
    }

    /**
     * Validates the typed text before handing it to saveKey, then clears the field. For Gemini,
     * the return value of GeminiKeys.parse is unused; the call only rejects input it throws on.
     * For a custom key, "ab cd" fails because a space lies outside '!'..'~'. Errors go to
     * connection.
     */
    private fun save(custom: Boolean, append: Boolean) {
        try {
            val raw = key!!.text.toString()
            // A custom key must be non-empty printable ASCII without whitespace.
            if (custom) require(raw.trim().run { isNotEmpty() && all { it in '!'..'~' } }) {
                tr("Format API key tidak valid.", "Invalid API key format.")
            } else GeminiKeys.parse(raw)
            c.saveKey(raw, append)
            key!!.text.clear()
        } catch (error: IllegalArgumentException) {
            c.connection.value = error.message.orEmpty()
        }
    }

    /**
     * Collectors run on the main dispatcher under a SupervisorJob, so one failing collector does
     * not cancel the others. Settings changes rebuild only when profile, provider or base URL
     * differ; other changes, such as toggling consent, just refresh, so text typed in the fields
     * survives.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        scope.launch { c.settings.collectLatest { settings ->
            val changed = identity != Triple(
                settings.activeProfileId, settings.provider, settings.customBaseUrl,
            )
            if (changed) render(settings) else refresh()
        } }
        scope.launch { c.credentialBusy.collectLatest { refresh() } }
        scope.launch { c.keyPresent.collectLatest { refresh() } }
        scope.launch { c.keyCount.collectLatest { refresh() } }
        scope.launch { c.connection.collectLatest { refresh() } }
        scope.launch { c.state.collectLatest { refresh() } }
        scope.launch { c.testing.collectLatest { refresh() } }
        scope.launch { c.modelsLoading.collectLatest { refresh() } }
        scope.launch { c.capturePermissionPending.collectLatest { refresh() } }
        collectorScope = scope
    }

    override fun onDetachedFromWindow() {
        // Cancels all collectors and clears any typed key, so it does not stay in the detached
        // view.
        collectorScope?.cancel(); collectorScope = null; key?.text?.clear()
        super.onDetachedFromWindow()
    }
}
