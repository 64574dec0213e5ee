package com.drabenex.xmediator.core.domain.segmentation.impressions.repository.room

/**
 * adType holds a short code, not the enum name; duration is null on insert and filled in later by
 * id.
 */
internal data class ImpressionEntity(
    val id: String,
    val date: Long,
    val placementId: String,
    val adType: String,
    val ecpm: Float,
    val appAdSpace: String?,
    val duration: Long?
)
