package com.jallevio.assistant.domain

/**
 * Pure tap-to-toggle state machine (collapsed ↔ expanded).
 * A tap from HIDDEN returns to COLLAPSED.
 */
object VisibilityReducer {
    /**
     * A tap never produces HIDDEN; it only alternates COLLAPSED and EXPANDED.
     */
    fun tap(mode: VisibilityMode): VisibilityMode = when (mode) {
        VisibilityMode.COLLAPSED -> VisibilityMode.EXPANDED
        VisibilityMode.EXPANDED, VisibilityMode.HIDDEN -> VisibilityMode.COLLAPSED
    }
}
