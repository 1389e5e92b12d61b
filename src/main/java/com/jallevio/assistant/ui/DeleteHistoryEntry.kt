/*
 * Suspending helper that passes the given history entry to delete on the view model's repository.
 */
package com.jallevio.assistant.ui

import com.jallevio.assistant.data.HistoryEntry

suspend fun deleteHistoryEntry(vm: StudyViewModel, entry: HistoryEntry) = vm.repository.delete(entry)
