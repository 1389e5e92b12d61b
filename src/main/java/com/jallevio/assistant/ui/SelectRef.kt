/*
 * Exposes the controller's select member as a function value that takes an Int.
 */
package com.jallevio.assistant.ui

import com.jallevio.assistant.StudyController

fun StudyController.selectRef(): (Int) -> Unit = ::select
