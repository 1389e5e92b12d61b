/*
 * Suspending call that delegates to clear on the view model's repository and returns its result.
 */
package com.jallevio.assistant.ui

suspend fun clearHistoryFromSettings(vm: StudyViewModel) = vm.repository.clear()
