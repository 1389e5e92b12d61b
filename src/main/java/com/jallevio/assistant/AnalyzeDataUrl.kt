/*
 * Converts a bitmap into a data URL by delegating to Images.
 */
package com.jallevio.assistant

import android.graphics.Bitmap

import com.jallevio.assistant.data.Images

fun analyzeDataUrl(bitmap: Bitmap): String = Images.dataUrl(bitmap)
