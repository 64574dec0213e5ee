/*
 * Describes a waterfall's outcome for one placement. LoadResult reads viewability, tfc and network
 * from the instance that filled. LoadFailure tells a no-fill result apart from a failed request.
 * WaterfallLoaded pairs a result with its adapter, and LoadResultConverter maps a result onto the
 * API's LoadResult.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.result

import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterImpressionInfo
import com.drabenex.xmediator.core.domain.mediation.adapters.Adapter
import com.drabenex.xmediator.core.domain.waterfall.WaterfallInstance
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.getNetworkName
import com.drabenex.xmediator.core.api.entities.LoadResult as ApiLoadResult

data class Lifecycle(val id: String)

data class Network(val name: String)

data class Viewability(val viewErrorThreshold: Long)

/** A waterfall's outcome; instance is the one that filled, null on no fill. */
data class LoadResult(
    val lifecycle: Lifecycle,
    val placementId: String,
    val adType: AdType,
    private val instance: WaterfallInstance?,
    val impressionInfo: AdapterImpressionInfo? = null,
) {
    /**
     * Both are null on no fill.
     */
    val viewability get() = instance?.viewability
    val tfc get() = instance?.tfc

    // The revenue the network reports with its impression wins over the waterfall's ecpm
    val ecpm get() = impressionInfo?.ecpm ?: instance?.ecpm

    fun networkDetails() = instance

    /**
     * Missing values print as "-", e.g. "placementId: p network: - ecpm: -" on no fill.
     */
    fun toLog() = "placementId: $placementId network: ${getNetworkName() ?: "-"} ecpm: ${ecpm ?: "-"}"

    /**
     * A null info returns this unchanged, so impression info already set is never cleared.
     */
    fun withImpressionInfo(info: AdapterImpressionInfo?) = if (info == null) this else copy(impressionInfo = info)
}

sealed class LoadFailure {
    data class NoFill(val loadResult: LoadResult) : LoadFailure()
    data class RequestFailed(val httpError: HttpError) : LoadFailure()
}

class WaterfallLoaded(private val loadResult: LoadResult, private val adapter: Adapter) {
    fun loadResult() = loadResult
    fun adapter() = adapter
}

/**
 * Goes through the same ecpm getter, so the network's reported revenue wins here too.
 */
object LoadResultConverter {
    fun toLoadResult(loadResult: LoadResult) =
        ApiLoadResult(loadResult.lifecycle.id, loadResult.placementId, loadResult.getNetworkName(), loadResult.ecpm)
}
