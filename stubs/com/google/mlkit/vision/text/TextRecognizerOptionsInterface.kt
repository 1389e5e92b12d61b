package com.google.mlkit.vision.text

interface TextRecognizerOptionsInterface
