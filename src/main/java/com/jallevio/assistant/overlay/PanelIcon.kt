/*
 * Icon kinds passed to PanelIconDrawable, such as the close icon.
 */
package com.jallevio.assistant.overlay

enum class PanelIcon {
    SPARK,
    CAPTURE,
    EXPLANATION,
    HISTORY,
    WINDOWS,
    SETTINGS,
    HIDE,
    POWER,
    CLOSE,
    ARROW,
    STOP,
    PROVIDER,
    GAME
}
