package com.jallevio.assistant.ui

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object WindowApps {
    fun supported(context: Context) =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_FREEFORM_WINDOW_MANAGEMENT)

    /**
     * True in any lock task mode. launch() then refuses to open other apps.
     */
    fun blocked(context: Context) =
        context.getSystemService(ActivityManager::class.java).lockTaskModeState !=
            ActivityManager.LOCK_TASK_MODE_NONE

    /**
     * Centers a box 80% wide and 65% tall. For example, 1080x2400 gives 864x1560 at left 108, top
     * 420. An empty area throws. coerceAtLeast keeps a 1-pixel side from rounding to 0.
     */
    fun bounds(area: Rect): Rect {
        require(area.width() > 0 && area.height() > 0)
        val width = (area.width() * .8f).toInt().coerceAtLeast(1)
        val height = (area.height() * .65f).toInt().coerceAtLeast(1)
        val left = area.left + (area.width() - width) / 2
        val top = area.top + (area.height() - height) / 2
        return Rect(left, top, left + width, top + height)
    }

    /**
     * NEW_TASK lets the app start in its own task.
     */
    fun intent(component: ComponentName): Intent =
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(component)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    suspend fun apps(context: Context): List<App> = withContext(Dispatchers.IO) {
        context.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0,
        ).filter {
            // Skips disabled and non-exported activities and this app's own launcher entries.
            // Duplicate components are then dropped, and the list is sorted by label ignoring
            // case.
            it.activityInfo.enabled && it.activityInfo.exported &&
                it.activityInfo.packageName != context.packageName
        }
            .map { App(ComponentName(it.activityInfo.packageName, it.activityInfo.name), it.loadLabel(context.packageManager).toString()) }
            .distinctBy { it.component }.sortedBy { it.label.lowercase() }
    }

    /**
     * Returns a message for the user instead of throwing. The lock task check comes before the
     * freeform check.
     */
    fun launch(activity: Activity, app: App, floating: Boolean): String {
        if (blocked(activity)) return "Mode perangkat saat ini membatasi perpindahan aplikasi."
        if (floating && !supported(activity)) return "Sistem HP tidak menyediakan freeform melalui API Android. Coba menu Jendela mengambang pada layar Recent HP."
        return try {
            val options = if (floating) {
                // Before API 30, the full display metrics size is used as the window area.
                val area = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    activity.windowManager.maximumWindowMetrics.bounds
                } else {
                    @Suppress("DEPRECATION")
                    val metrics = DisplayMetrics().also { activity.windowManager.defaultDisplay.getMetrics(it) }
                    Rect(0, 0, metrics.widthPixels, metrics.heightPixels)
                }
                ActivityOptions.makeBasic().setLaunchBounds(bounds(area)).toBundle()
            } else null
            // options is null for a normal launch, so no bounds are requested.
            activity.startActivity(intent(app.component), options)
            if (floating) "Permintaan jendela dikirim. Bentuk akhir ditentukan sistem HP dan dukungan aplikasi." else "Aplikasi dibuka dalam mode biasa."
        } catch (e: Exception) {
            "Aplikasi tidak dapat dibuka. Periksa pemasangan atau kebijakan perangkat."
        }
    }

    data class App(val component: ComponentName, val label: String)
}
