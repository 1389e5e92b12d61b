// Stand-in for ML Kit's JapaneseTextRecognizerOptions (text-recognition-japanese); chooses the Japanese recognizer.
package com.google.mlkit.vision.text.japanese

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class JapaneseTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    class Builder {
        fun build() = JapaneseTextRecognizerOptions()
    }
}
