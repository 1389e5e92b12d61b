// Stand-in for Google Play services' module install API (play-services-base), which is a device
// service: it keeps, in the app's preferences, which optional modules were "installed", so ML Kit
// counts as not ready until the app installs its module. Only the members Aster calls.
package com.google.android.gms.common.moduleinstall

import android.content.Context
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object ModuleInstall {
    @JvmStatic fun getClient(context: Context): ModuleInstallClient = ModuleInstallClient(context.applicationContext)
}

/** A module is named by the class of the API that needs it (one class per ML Kit recognizer). */
class ModuleInstallClient internal constructor(context: Context) {
    private val installed = context.getSharedPreferences("gms_modules", Context.MODE_PRIVATE)

    private fun has(api: OptionalModuleApi) = installed.getBoolean(api.javaClass.name, false)

    fun areModulesAvailable(vararg apis: OptionalModuleApi): Task<ModuleAvailabilityResponse> =
        Tasks.forResult(ModuleAvailabilityResponse(apis.all(::has)))

    /** Installs at once: the listener hears the download and completion before the task completes. */
    fun installModules(request: ModuleInstallRequest): Task<ModuleInstallResponse> {
        if (request.apis.all(::has)) return Tasks.forResult(ModuleInstallResponse(true))
        val total = request.apis.size.toLong()
        request.listener?.onInstallStatusUpdated(ModuleInstallStatusUpdate(ModuleInstallStatusUpdate.InstallState.STATE_DOWNLOADING, ModuleInstallStatusUpdate.ProgressInfo(0, total)))
        installed.edit().apply { request.apis.forEach { putBoolean(it.javaClass.name, true) } }.commit()
        request.listener?.onInstallStatusUpdated(ModuleInstallStatusUpdate(ModuleInstallStatusUpdate.InstallState.STATE_COMPLETED, ModuleInstallStatusUpdate.ProgressInfo(total, total)))
        return Tasks.forResult(ModuleInstallResponse(false))
    }

    fun unregisterListener(listener: InstallStatusListener): Task<Boolean> = Tasks.forResult(true)
}

class ModuleAvailabilityResponse(private val available: Boolean) {
    fun areModulesAvailable() = available
}

class ModuleInstallResponse(private val alreadyInstalled: Boolean) {
    fun areModulesAlreadyInstalled() = alreadyInstalled
}

fun interface InstallStatusListener {
    fun onInstallStatusUpdated(update: ModuleInstallStatusUpdate)
}

class ModuleInstallStatusUpdate(val installState: Int, val progressInfo: ProgressInfo?) {
    class ProgressInfo(val bytesDownloaded: Long, val totalBytesToDownload: Long)
    object InstallState {
        const val STATE_DOWNLOADING = 2
        const val STATE_CANCELED = 3
        const val STATE_COMPLETED = 4
        const val STATE_FAILED = 5
    }
}

class ModuleInstallRequest private constructor(val apis: List<OptionalModuleApi>, val listener: InstallStatusListener?) {
    class Builder {
        private val apis = mutableListOf<OptionalModuleApi>()
        private var listener: InstallStatusListener? = null
        fun addApi(api: OptionalModuleApi) = apply { apis += api }
        fun setListener(listener: InstallStatusListener) = apply { this.listener = listener }
        fun build() = ModuleInstallRequest(apis.toList(), listener)
    }
    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}
