/*
 * Declares the callbacks an adapter makes while its ad is on screen. The two impression overloads
 * let a network report an impression with or without its revenue.
 */
package com.drabenex.xmediator.core.domain.fullscreen.listeners

import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError

interface AdapterShowListener {
    fun onShowed()
    fun onNetworkImpression()
    fun onNetworkImpression(info: AdapterImpressionInfo)
    fun onFailedToShow(adapterShowError: AdapterShowError)
    fun onClicked()
    fun onDismissed()
}

/** The revenue a network reports with its impression. */
data class AdapterImpressionInfo(val ecpm: Float)
