package com.jallevio.assistant.ui

import android.content.Context
import android.webkit.WebView

class FormulaPreviewView(context: Context) : WebView(context) {
    fun showLatex(latex: String): Unit = TODO()
}
