package com.jallevio.assistant.capture

import android.app.Activity
import android.content.Context

class CaptureEntry : Activity() {
    companion object {
        fun launch(context: Context, analyze: Boolean, openPanel: Boolean = false): Unit = TODO()
    }
}
