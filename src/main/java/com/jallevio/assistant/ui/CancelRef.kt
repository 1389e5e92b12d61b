package com.jallevio.assistant.ui

import com.jallevio.assistant.StudyController

/**
 * Bound reference, so invoking the lambda cancels on this same controller.
 */
private fun StudyController.cancelRef(): () -> Unit = ::cancel
