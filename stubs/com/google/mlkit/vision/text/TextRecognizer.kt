// Stand-in for ML Kit's TextRecognizer interface; the recognizers are in TextRecognition.kt.
package com.google.mlkit.vision.text

import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

interface TextRecognizer : OptionalModuleApi, Closeable {
    fun process(image: InputImage): Task<Text>
    override fun close()
}
