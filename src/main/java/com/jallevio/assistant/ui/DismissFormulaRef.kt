/*
 * Exposes the controller's dismissFormula member as a bound function value that takes no
 * arguments.
 */
package com.jallevio.assistant.ui

import com.jallevio.assistant.StudyController

fun StudyController.dismissFormulaRef(): () -> Unit = ::dismissFormula
