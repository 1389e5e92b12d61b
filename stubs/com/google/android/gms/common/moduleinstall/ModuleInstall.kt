package com.google.android.gms.common.moduleinstall

import android.content.Context
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.tasks.Task

object ModuleInstall {
    @JvmStatic fun getClient(context: Context): ModuleInstallClient = TODO()
}

interface ModuleInstallClient {
    fun areModulesAvailable(vararg apis: OptionalModuleApi): Task<ModuleAvailabilityResponse>
    fun installModules(request: ModuleInstallRequest): Task<ModuleInstallResponse>
    fun unregisterListener(listener: InstallStatusListener): Task<Boolean>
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
        const val STATE_UNKNOWN = 0
        const val STATE_PENDING = 1
        const val STATE_DOWNLOADING = 2
        const val STATE_CANCELED = 3
        const val STATE_COMPLETED = 4
        const val STATE_FAILED = 5
        const val STATE_INSTALLING = 6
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
