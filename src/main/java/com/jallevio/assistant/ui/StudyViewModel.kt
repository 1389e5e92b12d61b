/*
 * Connects the UI to the app's controller and history store, turning the editable query into a
 * live list of matching entries; each new query cancels the previous search via flatMapLatest.
 */
package com.jallevio.assistant.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jallevio.assistant.StudyController
import com.jallevio.assistant.VisionApp
import com.jallevio.assistant.data.HistoryEntry
import com.jallevio.assistant.data.HistoryRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn

/** Exposes the [StudyController], a search query and the history matching it to the UI. */
class StudyViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Requires the process Application to be a VisionApp, otherwise construction throws
     * ClassCastException.
     */
    private val app = application as VisionApp
    val controller: StudyController = app.controller

    val query = MutableStateFlow("")

    /**
     * Starts as an empty list and stays collected for five seconds after the last subscriber
     * leaves.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val history: StateFlow<List<HistoryEntry>> = query.flatMapLatest { app.history.search(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val repository: HistoryRepository = app.history
}
