/*
 * Runs ImpressionRoomRepository on an in-memory Room database and reads the impressions table back
 * with raw SQL.
 */
package com.drabenex.xmediator.core.domain.segmentation.impressions.repository.room

import androidx.room.Room
import com.drabenex.xmediator.core.domain.segmentation.impressions.ImpressionEvent
import com.drabenex.xmediator.core.domain.segmentation.impressions.ImpressionRecorder
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ImpressionRoomRepositoryTest {
    /**
     * Main-thread queries are allowed because the tests call the DAO from runBlocking on the test
     * thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), ImpressionDatabase::class.java)
        .allowMainThreadQueries()
        .build()
    private val repository = ImpressionRoomRepository(db.impressionDao())

    @Test
    fun storesEachAdTypeAsItsShortCodeAtTheGivenTimeThenTheDuration() = runBlocking {
        // Each impression gets its ad type's name as id and 7 from the clock lambda as its date.
        AdType.entries.forEach { ImpressionRecorder(repository) { 7L }.addImpression(it.name, "p", it, 1f, null) }
        repository.updateDuration(AdType.REWARDED.name, 1500)
        val rows = db.query("SELECT id, adType || date, duration FROM impressions ORDER BY id", null).use {
            generateSequence { if (it.moveToNext()) "${it.getString(0)} ${it.getString(1)} ${it.getString(2)}" else null }.toList()
        }
        // Rows come in id order. For example, REWARDED is stored as rew with date 7, giving rew7,
        // and only that row got the 1500 duration.
        assertEquals(listOf("APP_OPEN apo7 null", "BANNER ban7 null", "INTERSTITIAL itt7 null", "REWARDED rew7 1500"), rows)
    }

    @Test
    fun logsInsteadOfThrowingOnFailure() = runBlocking {
        val impression = ImpressionEvent("id", 1L, "p", AdType.BANNER, 1f, null)
        repository.addImpression(impression)
        // Adding the same impression twice makes the second insert fail, and the closed database
        // makes the update fail. Each failure is logged as a warning rather than thrown.
        repository.addImpression(impression)
        db.close()
        repository.updateDuration("id", 1)
        // Keeps only the text before the colon, dropping the error detail.
        val warnings = ShadowLog.getLogsForTag(XMediatorLogger.TAG).map { it.msg.substringBefore(":") }
        assertEquals(listOf("[IMPRESSION_REPOSITORY] Error adding impression", "[IMPRESSION_REPOSITORY] Error updating duration"), warnings)
    }
}
