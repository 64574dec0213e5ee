package com.drabenex.xmediator.core.domain.waterfall

import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.adapters.Adapter
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.Network
import com.drabenex.xmediator.core.domain.waterfall.entities.result.Viewability

/** The mediation server: answers a placement's waterfall request with its instances in order, or an HTTP error. */
interface WaterfallSource {
    suspend fun request(
        placementId: String,
        adType: AdType,
        customProperties: CustomProperties,
    ): Either<HttpError, List<WaterfallInstance>>
}

/** One instance of the waterfall; tfc is the longest close delay in ms, adapter makes its network's adapter. */
class WaterfallInstance(
    val network: Network,
    val ecpm: Float,
    val viewability: Viewability?,
    val tfc: Long?,
    val subNetwork: String? = null,
    val adapter: () -> Adapter,
)
