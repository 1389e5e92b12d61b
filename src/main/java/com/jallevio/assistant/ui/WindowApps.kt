/*
 * Lists the launchable activities of other apps and starts a chosen one, either normally or with
 * launch bounds that ask for a small freeform window. Each launch returns a user-facing status
 * string instead of throwing. The screen loads the list once on the IO dispatcher and filters it
 * by the search text. Each app gets two buttons: the first asks for a floating window and is
 * disabled when the freeform feature is absent, and the second opens the app normally. Launch
 * checks lock-task mode first, then freeform support, and only then measures the window area for
 * the bounds.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object WindowApps {
    fun supported(context: Context) =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_FREEFORM_WINDOW_MANAGEMENT)

    /**
     * Any lock task state other than none counts as blocked, so launch refuses both floating and
     * normal starts.
     */
    fun blocked(context: Context) =
        context.getSystemService(ActivityManager::class.java).lockTaskModeState !=
            ActivityManager.LOCK_TASK_MODE_NONE

    /**
     * Centers a box 80% as wide and 65% as tall as area. For example, area 0,0,1080,2400 gives
     * width 864 and height 1560, so left is 108 and top is 420, and the result is Rect(108, 420,
     * 972, 1980).
     */
    fun bounds(area: Rect): Rect {
        // An empty area throws IllegalArgumentException, which launch's catch turns into its
        // failure message.
        require(area.width() > 0 && area.height() > 0)
        // coerceAtLeast keeps a very narrow or short area from truncating a side to zero pixels.
        val width = (area.width() * .8f).toInt().coerceAtLeast(1)
        val height = (area.height() * .65f).toInt().coerceAtLeast(1)
        val left = area.left + (area.width() - width) / 2
        val top = area.top + (area.height() - height) / 2
        return Rect(left, top, left + width, top + height)
    }

    /**
     * NEW_TASK starts the target in its own task, and the explicit component skips any chooser.
     */
    fun intent(component: ComponentName): Intent =
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(component)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * The query runs on the IO dispatcher. distinctBy drops repeated entries for one component,
     * and sorting by the lowercased label makes the order case-insensitive.
     */
    suspend fun apps(context: Context): List<App> = withContext(Dispatchers.IO) {
        context.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0,
        ).filter {
            // Skips disabled and unexported activities and this app's own launcher entries.
            it.activityInfo.enabled && it.activityInfo.exported &&
                it.activityInfo.packageName != context.packageName
        }
            .map { App(ComponentName(it.activityInfo.packageName, it.activityInfo.name), it.loadLabel(context.packageManager).toString()) }
            .distinctBy { it.component }.sortedBy { it.label.lowercase() }
    }

    fun launch(activity: Activity, app: App, floating: Boolean): String {
        if (blocked(activity)) return "Mode perangkat saat ini membatasi perpindahan aplikasi."
        if (floating && !supported(activity)) return "Sistem HP tidak menyediakan freeform melalui API Android. Coba menu Jendela mengambang pada layar Recent HP."
        return try {
            val options = if (floating) {
                // API 30 and newer measure the maximum window metrics. Older versions fall back to
                // the deprecated display metrics, anchored at 0,0.
                val area = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    activity.windowManager.maximumWindowMetrics.bounds
                } else {
                    @Suppress("DEPRECATION")
                    val metrics = DisplayMetrics().also { activity.windowManager.defaultDisplay.getMetrics(it) }
                    Rect(0, 0, metrics.widthPixels, metrics.heightPixels)
                }
                // Only a floating start carries options. A null bundle gives a plain start.
                ActivityOptions.makeBasic().setLaunchBounds(bounds(area)).toBundle()
            } else null
            activity.startActivity(intent(app.component), options)
            if (floating) "Permintaan jendela dikirim. Bentuk akhir ditentukan sistem HP dan dukungan aplikasi." else "Aplikasi dibuka dalam mode biasa."
        } catch (e: Exception) {
            "Aplikasi tidak dapat dibuka. Periksa pemasangan atau kebijakan perangkat."
        }
    }

    data class App(val component: ComponentName, val label: String)
}

@Composable
fun WindowAppsScreen() {
    val context = LocalContext.current
    var apps by remember { mutableStateOf<List<WindowApps.App>?>(null) }
    var search by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    val supported = remember { WindowApps.supported(context) }
    // The Unit key loads the list once per composition entry. On failure the list becomes empty,
    // so the progress bar gives way to the empty-list text and the error message shows.
    LaunchedEffect(Unit) {
        apps = try {
            WindowApps.apps(context)
        } catch (e: Exception) {
            message = "Daftar aplikasi tidak dapat dibaca."
            emptyList()
        }
    }

    Text("Jendela aplikasi", style = MaterialTheme.typography.headlineSmall)
    Text(
        if (supported) {
            "Pilih aplikasi untuk meminta jendela kecil. Ukuran akhir mengikuti sistem HP dan aplikasi."
        } else {
            "Mode jendela kecil belum didukung sistem HP ini. Jika tersedia, gunakan Recent → ikon aplikasi → Jendela mengambang / Pop-up."
        },
        style = MaterialTheme.typography.bodyMedium,
    )
    if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.primary)
    OutlinedTextField(
        value = search,
        onValueChange = { search = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Cari aplikasi") },
        singleLine = true,
    )
    // The local copy lets the delegated nullable state be smart-cast in the branches below.
    val current = apps
    if (current == null) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    } else if (current.isEmpty()) {
        Text("Tidak ada aplikasi peluncur yang tersedia.")
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxWidth().heightIn(max = 460.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The filter reruns whenever the search text changes. An empty search keeps every app,
            // because contains of an empty string is true.
            val filtered = current.filter { it.label.contains(search, ignoreCase = true) }
            // The flattened component is unique after distinctBy, so it is a stable key. Both
            // buttons cast the context to Activity, so this screen must be hosted by an Activity.
            items(filtered, key = { it.component.flattenToString() }) { app ->
                Button(
                    onClick = { message = WindowApps.launch(context as Activity, app, true) },
                    enabled = supported,
                ) {
                    Text(app.label)
                }
                Button(onClick = { message = WindowApps.launch(context as Activity, app, false) }) {
                    Text(app.label)
                }
            }
        }
    }
}
