package com.google.mlkit.vision.text

object TextRecognition {
    @JvmStatic fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = TODO()
}
