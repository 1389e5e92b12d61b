/*
 * Saves analysis results as history rows through the DAO, encoding the options map as JSON and
 * stamping the current time. Rows may point to a screenshot file. Delete and clear remove those
 * files only when safeFile resolves the name inside the app's files directory. Export returns all
 * rows as a JSON list with screenshot references removed.
 */
package com.jallevio.assistant.data

import android.content.Context
import com.jallevio.assistant.domain.AnalysisResult
import com.jallevio.assistant.domain.appJson
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

class HistoryRepository(private val context: Context, private val dao: HistoryDao) {
    fun search(query: String): Flow<List<HistoryEntry>> = dao.search(query)
    suspend fun save(result: AnalysisResult, screenshot: String? = null): Long = dao.insert(HistoryEntry(
        question = result.analysis.question,
        optionsJson = appJson.encodeToString(MapSerializer(String.serializer(), String.serializer()), result.analysis.options),
        predictedAnswer = result.analysis.predictedAnswer,
        explanation = result.analysis.explanation,
        subject = result.analysis.subject,
        createdAt = System.currentTimeMillis(),
        requestedModel = result.requestedModel,
        returnedModel = result.returnedModel,
        confidence = result.analysis.confidence,
        analysisStatus = result.analysis.status,
        screenshotReference = screenshot,
        providerLabel = result.provider.label
    ))
    /**
     * The row is deleted first; a screenshot name that resolves outside the files directory is
     * left on disk.
     */
    suspend fun delete(entry: HistoryEntry) { dao.delete(entry.id); entry.screenshotReference?.let { safeFile(it)?.delete() } }
    /**
     * Rows are read before clearing so their screenshot names are still known when the files are
     * deleted.
     */
    suspend fun clear() { val all = dao.all(); dao.clear(); all.forEach { it.screenshotReference?.let { p -> safeFile(p)?.delete() } } }
    suspend fun export(): String = appJson.encodeToString(ListSerializer(HistoryEntry.serializer()), dao.all().map { it.copy(screenshotReference = null) })
    // Only resolves names that stay inside the app's files directory.
    fun safeFile(name: String): File? = File(context.filesDir, name).takeIf { it.canonicalPath.startsWith(context.filesDir.canonicalPath + "/") }
}
