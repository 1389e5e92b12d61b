/*
 * Groups thirteen no-argument callbacks, one for each floating-menu command, into a single value
 * that is passed around as a unit.
 */
package com.jallevio.assistant.overlay

internal data class FloatingMenuActions(
    val analyze: () -> Unit, val explanation: () -> Unit, val screenshot: () -> Unit,
    val endSession: () -> Unit, val history: () -> Unit,
    val windows: () -> Unit, val settings: () -> Unit, val hide: () -> Unit,
    val stop: () -> Unit,
    val collapse: () -> Unit,
    val aiSettings: () -> Unit, val miniGame: () -> Unit, val cancel: () -> Unit,
)
