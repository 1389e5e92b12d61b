/*
 * Resizes a bitmap by delegating to Images.resize.
 */
package com.jallevio.assistant

import android.graphics.Bitmap

import com.jallevio.assistant.data.Images

fun resizeBitmap(source: Bitmap): Bitmap = Images.resize(source)
