/*
 * Turns a successful waterfall into something that can show full screen. ShowableResolver loads
 * through AdProviderService and keeps a fill only when its adapter is a FullscreenAdapter; any
 * other fill is reported as NoFill. LoadedAd forwards the listeners and calls to that adapter.
 * TrackingDetails is the set of show timings that AdNotifier attaches to every tracking event.
 */
package com.drabenex.xmediator.core.domain.fullscreen

import android.app.Activity
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.domain.adprovider.AdProviderService
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.mediation.adapters.FullscreenAdapter
import com.drabenex.xmediator.core.domain.rewarded.RewardListener
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.LoadFailure
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded

/** A filled waterfall whose adapter can show full screen. */
class LoadedAd(val waterfallResponse: WaterfallLoaded, private val adapter: FullscreenAdapter) {
    /**
     * There is no backing field, so the listener set here is exactly the one the adapter calls.
     */
    var showListener: AdapterShowListener?
        get() = adapter.showListener
        set(value) { adapter.showListener = value }
    var rewardListener: RewardListener?
        get() = adapter.rewardListener
        set(value) { adapter.rewardListener = value }

    fun isReady() = adapter.isReady()

    /**
     * adSpace is not passed on, because the adapter's show takes only the Activity.
     */
    @Suppress("UNUSED_PARAMETER")
    fun show(activity: Activity, adSpace: String?) = adapter.show(activity)

    fun destroy() = adapter.destroy()

    /**
     * Detaches every callback without destroying the adapter, so later adapter events reach
     * nobody.
     */
    fun clearListeners() {
        adapter.loadListener = null
        showListener = null
        rewardListener = null
    }
}

/**
 * Bound to one placement and ad type, so each controller resolves only its own placement.
 */
class ShowableResolver(
    private val placementId: String,
    private val adType: AdType,
    private val adProviderService: AdProviderService,
) {
    // A fill whose adapter cannot show full screen is no fill for this ad
    suspend fun resolve(customProperties: CustomProperties): Either<LoadFailure, LoadedAd> =
        when (val result = adProviderService.load(placementId, adType, customProperties)) {
            is Either.Error -> result
            is Either.Success -> (result.value.adapter() as? FullscreenAdapter)
                ?.let { Either.Success(LoadedAd(result.value, it)) }
                ?: Either.Error(LoadFailure.NoFill(result.value.loadResult()))
        }
}

/**
 * Each field is null until measured. For example, displayedTime stays null until an impression has
 * been tracked.
 */
data class TrackingDetails(val showLatency: Long?, val displayedTime: Long?, val loadLatency: Long?)
