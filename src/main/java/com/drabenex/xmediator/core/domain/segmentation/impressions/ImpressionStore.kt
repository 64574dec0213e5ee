/*
 * Defines how impressions are stored: each one is inserted once under its id, and its duration is
 * updated later by that same id. AdNotifier calls addImpression when the impression is tracked and
 * updateDuration when the ad is dismissed. ImpressionEvent is the recorded shape, with its date in
 * ms.
 */
package com.drabenex.xmediator.core.domain.segmentation.impressions

import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType

interface ImpressionStore {
    suspend fun addImpression(id: String, placementId: String, adType: AdType, ecpm: Float, appAdSpace: String?)
    suspend fun updateDuration(id: String, duration: Long)
}

/** An impression as recorded; date is in ms. */
data class ImpressionEvent(
    val id: String,
    val date: Long,
    val placementId: String,
    val adType: AdType,
    val ecpm: Float,
    val appAdSpace: String?,
)
