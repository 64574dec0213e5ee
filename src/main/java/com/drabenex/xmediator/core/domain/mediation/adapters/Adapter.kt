package com.drabenex.xmediator.core.domain.mediation.adapters

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.rewarded.RewardListener

/** A network's adapter for one waterfall instance; load answers through loadListener. */
interface Adapter {
    var loadListener: AdapterLoadListener?
    fun load()
    fun isReady(): Boolean
    fun destroy()
}

interface AdapterLoadListener {
    fun onLoaded()
    fun onFailedToLoad()
}

interface Showable<T> {
    var showListener: AdapterShowListener?
    fun show(host: T)
}

/** Shows over an Activity; rewarded ads also call their rewardListener. */
interface FullscreenAdapter : Adapter, Showable<Activity> {
    var rewardListener: RewardListener?
}
