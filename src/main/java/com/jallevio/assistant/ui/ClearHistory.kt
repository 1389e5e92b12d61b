/*
 * Suspending helper that calls clear on the view model's repository and returns its result.
 */
package com.jallevio.assistant.ui

suspend fun clearHistory(vm: StudyViewModel) = vm.repository.clear()
