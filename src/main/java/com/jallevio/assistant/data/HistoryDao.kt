package com.jallevio.assistant.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface HistoryDao {
    /** Newest first; a blank query matches every row. */
    @Query(
        "SELECT * FROM history WHERE question LIKE '%' || :query || '%' OR explanation LIKE '%' || :query || '%' " +
            "OR subject LIKE '%' || :query || '%' ORDER BY createdAt DESC, id DESC"
    )
    fun search(query: String): Flow<List<HistoryEntry>>

    @Insert
    suspend fun insert(entry: HistoryEntry): Long

    @Query("DELETE FROM history WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT * FROM history ORDER BY createdAt DESC, id DESC")
    suspend fun all(): List<HistoryEntry>

    @Query("DELETE FROM history")
    suspend fun clear()
}
