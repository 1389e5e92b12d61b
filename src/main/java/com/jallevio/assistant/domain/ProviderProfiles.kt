/*
 * Keeps the saved provider profiles in Settings in step with the live provider fields. Each
 * operation first calls sync, which rebuilds the list so the active entry is a fresh snapshot of
 * the current settings. switch then copies a stored profile back into the live fields, and create
 * and remove end with switch.
 */
package com.jallevio.assistant.domain

object ProviderProfiles {
    fun id(value: String): String {
        // Accepts the literal "default" or any 36-character string of lowercase hex digits and
        // hyphens; where the hyphens fall is not checked.
        require(value == "default" || Regex("[a-f0-9-]{36}").matches(value)) { "ID profil tidak valid." }
        return value
    }

    fun name(value: String): String {
        val clean = value.trim()
        require(clean.isNotEmpty() && clean.length <= 60 && clean.none(Char::isISOControl)) { "Nama profil harus 1–60 karakter." }
        return clean
    }

    fun snapshot(s: Settings, name: String) = ProviderProfile(
        s.activeProfileId,
        name,
        s.provider,
        s.customBaseUrl,
        s.model,
        s.consent,
        s.customConsentEndpoint,
        s.geminiModel,
        s.geminiAutoModel,
        s.geminiConsent,
        s.timeout,
        s.retries
    )

    fun sync(s: Settings): Settings {
        id(s.activeProfileId)
        // Keeps the first entry for each ID, drops entries whose ID or name fails validation, and
        // keeps at most 20.
        val valid = s.providerProfiles.distinctBy { it.id }.filter { runCatching { id(it.id); name(it.name) }.isSuccess }.take(20)
        // Keeps the stored name of the active profile, or uses "Utama" when no stored entry has
        // that ID.
        val name = valid.firstOrNull { it.id == s.activeProfileId }?.name ?: "Utama"
        // The old active entry is replaced by a new snapshot, which always goes last in the list.
        return s.copy(providerProfiles = valid.filterNot { it.id == s.activeProfileId } + snapshot(s, name))
    }

    fun switch(s: Settings, id: String): Settings {
        val synced = sync(s)
        val target = synced.providerProfiles.firstOrNull { it.id == id }
            ?: throw IllegalArgumentException("Profil tidak ditemukan.")
        return synced.copy(
            activeProfileId = target.id,
            provider = target.provider,
            customBaseUrl = target.baseUrl,
            model = target.model,
            consent = target.consent,
            customConsentEndpoint = target.consentEndpoint,
            geminiModel = target.geminiModel,
            geminiAutoModel = target.geminiAuto,
            geminiConsent = target.geminiConsent,
            timeout = target.timeout,
            retries = target.retries
        )
    }

    fun create(s: Settings, title: String, id: String): Settings {
        val synced = sync(s)
        // Counted after sync, so the active snapshot counts toward the limit.
        require(synced.providerProfiles.size < 20) { "Maksimal 20 profil." }
        require(synced.providerProfiles.none { it.id == id })
        id(id)
        val created = synced.copy(providerProfiles = synced.providerProfiles + ProviderProfile(id, name(title)))
        return switch(created, id)
    }

    fun rename(s: Settings, title: String): Settings {
        val synced = sync(s)
        return synced.copy(providerProfiles = synced.providerProfiles.map {
            if (it.id == synced.activeProfileId) it.copy(name = name(title)) else it
        })
    }

    fun remove(s: Settings): Settings {
        val synced = sync(s)
        require(synced.providerProfiles.size > 1) { "Sisakan setidaknya satu profil." }
        // Because sync puts the active entry last, this picks the earliest other profile.
        val fallback = synced.providerProfiles.first { it.id != synced.activeProfileId }
        // The list comes from synced minus the old active entry, so the snapshot that switch's own
        // sync made for it is dropped.
        return switch(synced, fallback.id).copy(providerProfiles = synced.providerProfiles.filterNot { it.id == synced.activeProfileId })
    }
}
