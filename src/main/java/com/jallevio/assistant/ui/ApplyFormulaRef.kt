/*
 * Exposes the controller's applyFormula member as a function value bound to this controller.
 */
package com.jallevio.assistant.ui

import com.jallevio.assistant.StudyController

fun StudyController.applyFormulaRef(): (String?) -> Unit = ::applyFormula
