/*
 * Converts impression events to Room entities and writes them through the DAO, and updates a
 * stored duration by impression id. Both operations catch exceptions from the DAO and log a
 * warning instead of rethrowing, so a failed write shows up only in the logs.
 */
package com.drabenex.xmediator.core.domain.segmentation.impressions.repository.room

import com.drabenex.xmediator.core.domain.segmentation.impressions.ImpressionEvent
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

internal class ImpressionRoomRepository(
    private val dao: ImpressionDao,
) {
    suspend fun addImpression(impression: ImpressionEvent) {
        try {
            // Ad types are stored as short codes
            val adType = when (impression.adType) {
                AdType.BANNER -> "ban"
                AdType.INTERSTITIAL -> "itt"
                AdType.REWARDED -> "rew"
                AdType.APP_OPEN -> "apo"
            }

            // Duration is left null here and set afterwards through updateDuration.
            val entity = ImpressionEntity(
                impression.id,
                impression.date,
                impression.placementId,
                adType,
                impression.ecpm,
                impression.appAdSpace,
                null
            )

            dao.insert(entity)
        } catch (e: Exception) {
            XMediatorLogger.warning(Category.impressionRepository) { "Error adding impression: ${e.message}" }
        }
    }

    suspend fun updateDuration(impressionId: String, duration: Long) {
        try {
            dao.updateDuration(impressionId, duration)
        } catch (e: Exception) {
            XMediatorLogger.warning(Category.impressionRepository) { "Error updating duration: ${e.message}" }
        }
    }
}
