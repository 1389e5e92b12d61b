/*
 * Lists four OCR profile values; the enum itself adds no behavior.
 */
package com.jallevio.assistant.domain

enum class OcrProfile {
    AUTO,
    LATIN,
    JAPANESE,
    TESSERACT
}
