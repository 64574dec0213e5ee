/*
 * Declares Room's access to the impressions table, which inserts an entity and sets a duration by
 * id. build opens the named database file with its queries running on the coroutine context it is
 * given.
 */
package com.drabenex.xmediator.core.domain.segmentation.impressions.repository.room

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import kotlin.coroutines.CoroutineContext

@Dao
internal interface ImpressionDao {
    @Insert
    suspend fun insert(entity: ImpressionEntity)

    /**
     * If the id has not been inserted yet, this updates no rows, which is why AdNotifier waits for
     * the insert first.
     */
    @Query("UPDATE impressions SET duration = :duration WHERE id = :id")
    suspend fun updateDuration(id: String, duration: Long)
}

/**
 * There is one schema version and no exported schema file.
 */
@Database(entities = [ImpressionEntity::class], version = 1, exportSchema = false)
internal abstract class ImpressionDatabase : RoomDatabase() {
    abstract fun impressionDao(): ImpressionDao

    companion object {
        const val NAME = "xmediator_impressions.db"

        /**
         * Each call builds a new database object for the same file, and Rewarded.controller calls
         * it once per ad.
         */
        fun build(context: Context, queryContext: CoroutineContext): ImpressionDatabase =
            Room.databaseBuilder(context, ImpressionDatabase::class.java, NAME)
                .setQueryCoroutineContext(queryContext)
                .build()
    }
}
