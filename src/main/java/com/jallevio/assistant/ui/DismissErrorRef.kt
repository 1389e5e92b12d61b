/*
 * Exposes the controller's dismissError member as a bound function value that takes no arguments.
 */
package com.jallevio.assistant.ui

import com.jallevio.assistant.StudyController

fun StudyController.dismissErrorRef(): () -> Unit = ::dismissError
