package com.jallevio.assistant.ui

import android.app.Activity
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

@Composable
fun WindowAppsScreen() {
    val context = LocalContext.current
    // Null means still loading; an empty list means loading finished.
    var apps by remember { mutableStateOf<List<WindowApps.App>?>(null) }
    var search by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    val supported = remember { WindowApps.supported(context) }
    LaunchedEffect(Unit) {
        // A failure still yields an empty list, so the progress bar stops and the error message
        // shows instead.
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
    // A local copy lets the delegated state be smart-cast after the null check.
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
            val filtered = current.filter { it.label.contains(search, ignoreCase = true) }
            // Keys must be unique per item, so two entries with the same component would make the
            // list throw. An empty search matches every label, because contains("") is true.
            items(filtered, key = { it.component.flattenToString() }) { app ->
                Button(
                    onClick = { message = WindowApps.launch(context as Activity, app, true) },
                    enabled = supported,
                ) {
                    Text(app.label)
                }
                // This button passes false and stays enabled even when windowed launch is
                // unsupported.
                Button(onClick = { message = WindowApps.launch(context as Activity, app, false) }) {
                    Text(app.label)
                }
            }
        }
    }
}
