// Stand-in for the mediation server, which is not part of this project: it answers the waterfall
// request of each placement it was given with that placement's instances, and an HttpError for any other.
package com.drabenex.xmediator.stubs

import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.waterfall.WaterfallInstance
import com.drabenex.xmediator.core.domain.waterfall.WaterfallSource
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.Network
import com.drabenex.xmediator.core.domain.waterfall.entities.result.Viewability

/** One instance the server places in a waterfall; fills tells its network's adapter whether to fill. */
data class StubInstance(
    val network: String,
    val ecpm: Float,
    val viewErrorThreshold: Long?,
    val tfc: Long?,
    val fills: Boolean,
)

class StubMediationServer(private val placements: Map<String, List<StubInstance>>) : WaterfallSource {
    /** Every adapter made for an answered instance, in order: the network SDK's side of each ad. */
    val adapters = mutableListOf<StubAdapter>()

    override suspend fun request(
        placementId: String,
        adType: AdType,
        customProperties: CustomProperties,
    ): Either<HttpError, List<WaterfallInstance>> {
        val instances = placements[placementId] ?: return Either.Error(HttpError(404, "Unknown placement: $placementId"))
        return Either.Success(instances.map { instance ->
            WaterfallInstance(Network(instance.network), instance.ecpm, instance.viewErrorThreshold?.let(::Viewability), instance.tfc) {
                StubAdapter(instance).also(adapters::add)
            }
        })
    }
}
