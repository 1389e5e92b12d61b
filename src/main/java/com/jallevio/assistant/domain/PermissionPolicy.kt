/*
 * Pure boolean checks deciding whether overlay start or capture may proceed.
 */
package com.jallevio.assistant.domain

object PermissionPolicy {
    fun mayStartOverlay(granted: Boolean): Boolean = granted
    /**
     * Capture is allowed only when the result is OK and data came back.
     */
    fun mayCapture(resultOk: Boolean, hasData: Boolean): Boolean = resultOk && hasData
}
