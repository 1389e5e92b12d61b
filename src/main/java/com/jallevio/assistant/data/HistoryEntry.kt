package com.jallevio.assistant.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.jallevio.assistant.domain.AIProvider
import kotlinx.serialization.Serializable

/**
 * Fields with defaults (id, screenshotReference, providerLabel) may be missing when decoding; provider
 * then falls back to the CUSTOM label.
 */
@Serializable
@Entity(tableName = "history")
data class HistoryEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val question: String,
    val optionsJson: String,
    val predictedAnswer: String?,
    val explanation: String,
    val subject: String,
    val createdAt: Long,
    val requestedModel: String,
    val returnedModel: String,
    val confidence: Double,
    val analysisStatus: String,
    val screenshotReference: String? = null,
    val providerLabel: String = AIProvider.CUSTOM.label
)
