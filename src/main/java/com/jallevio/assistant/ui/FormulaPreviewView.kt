package com.jallevio.assistant.ui

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import com.jallevio.assistant.domain.appJson
import kotlinx.serialization.builtins.serializer

/** Renders LaTeX offline with the KaTeX files the build puts into assets/katex/; no network. */
@SuppressLint("SetJavaScriptEnabled")
class FormulaPreviewView(context: Context) : WebView(context) {
    init {
        settings.javaScriptEnabled = true
        settings.blockNetworkLoads = true
    }

    fun showLatex(latex: String) {
        // A JSON string is a valid JS string; "</" is escaped so the LaTeX cannot close the script.
        val source = appJson.encodeToString(String.serializer(), latex).replace("</", "<\\/")
        val html = """<!DOCTYPE html><html><head><meta charset="utf-8">
<link rel="stylesheet" href="katex/katex.min.css"><script src="katex/katex.min.js"></script></head>
<body><div id="formula"></div><script>katex.render($source, document.getElementById("formula"), {displayMode: true, throwOnError: false});</script></body></html>"""
        loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null)
    }
}
