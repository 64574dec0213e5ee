// Stand-in for an ad network's SDK and its adapter, which are not part of this project: it fills or
// not as its instance says; shown, it answers as a network would, or fails or stays silent when told.
// The app's user closing or clicking the ad is a call on it.
package com.drabenex.xmediator.stubs

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterImpressionInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.mediation.adapters.AdapterLoadListener
import com.drabenex.xmediator.core.domain.mediation.adapters.FullscreenAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardListener

class StubAdapter(private val instance: StubInstance) : FullscreenAdapter {
    override var loadListener: AdapterLoadListener? = null
    override var showListener: AdapterShowListener? = null
    override var rewardListener: RewardListener? = null

    /** The network's error code and name for the next show, if it is to fail. */
    var showFailure: AdapterShowError.ShowFailed? = null

    /** When true, a show gets no answer at all. */
    var silent = false
    var destroyed = false
        private set
    private var loaded = false

    override fun load() {
        loaded = instance.fills
        if (loaded) loadListener?.onLoaded() else loadListener?.onFailedToLoad()
    }

    override fun isReady() = loaded && !destroyed

    override fun show(host: Activity) {
        if (silent) return
        showFailure?.let {
            showListener?.onFailedToShow(it)
            return
        }
        loaded = false
        showListener?.onShowed()
        showListener?.onNetworkImpression(AdapterImpressionInfo(instance.ecpm))
        rewardListener?.onEarnReward()
    }

    fun click() = showListener?.onClicked()

    fun close() = showListener?.onDismissed()

    override fun destroy() {
        destroyed = true
    }
}
