/*
 * Records ad impressions by stamping each event with the time provider's current milliseconds and
 * handing it to the Room-backed repository. Later duration updates are forwarded by the same
 * impression id, and any storage errors are handled in the repository rather than here.
 */
package com.drabenex.xmediator.core.domain.segmentation.impressions

import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.segmentation.impressions.repository.room.ImpressionRoomRepository
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType

internal class ImpressionRecorder(
    private val repository: ImpressionRoomRepository,
    private val timeProvider: TimeProvider
) : ImpressionStore {

    override suspend fun addImpression(
        id: String,
        placementId: String,
        adType: AdType,
        ecpm: Float,
        appAdSpace: String?
    ) {
        // The stored date is the time provider's milliseconds at the moment of recording.
        val impression = ImpressionEvent(
            id,
            timeProvider.now(),
            placementId,
            adType,
            ecpm,
            appAdSpace
        )
        repository.addImpression(impression)
    }

    /**
     * The duration is not checked here; it is passed straight through by id.
     */
    override suspend fun updateDuration(id: String, duration: Long) {
        repository.updateDuration(id, duration)
    }
}
