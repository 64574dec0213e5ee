/*
 * Room table row for one impression, keyed by id, with the ad type as a short code and duration
 * null on insert.
 */
package com.drabenex.xmediator.core.domain.segmentation.impressions.repository.room

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "impressions")
internal data class ImpressionEntity(
    @PrimaryKey
    val id: String,
    val date: Long,
    val placementId: String,
    val adType: String,
    val ecpm: Float,
    val appAdSpace: String?,
    val duration: Long?
)
