/*
 * Exposes the controller's readFormula member as a function value that takes a Box.
 */
package com.jallevio.assistant.ui

import com.jallevio.assistant.StudyController
import com.jallevio.assistant.domain.Box

fun StudyController.readFormulaRef(): (Box) -> Unit = ::readFormula
