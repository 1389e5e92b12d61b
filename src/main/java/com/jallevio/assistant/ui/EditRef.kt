/*
 * Exposes the controller's edit member as a function value that takes a String.
 */
package com.jallevio.assistant.ui

import com.jallevio.assistant.StudyController

fun StudyController.editRef(): (String) -> Unit = ::edit
