package com.drabenex.xmediator.core.api.entities

/** What the app learns of a load: network and ecpm are null when nothing filled. */
data class LoadResult(
    val lifecycleId: String,
    val placementId: String,
    val network: String?,
    val ecpm: Float?,
)

data class ImpressionData(
    val id: String,
    val placementId: String,
    val adSpace: String?,
    val network: String,
    val ecpm: Float?,
) {
    companion object {
        // No impression data without the network that showed the ad
        fun from(id: String, apiLoadResult: LoadResult, placementId: String, adSpace: String?): ImpressionData? =
            apiLoadResult.network?.let { ImpressionData(id, placementId, adSpace, it, apiLoadResult.ecpm) }
    }
}
