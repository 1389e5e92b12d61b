// Stand-in for ML Kit's TextRecognizerOptionsInterface, the type TextRecognition.getClient takes.
package com.google.mlkit.vision.text

interface TextRecognizerOptionsInterface
