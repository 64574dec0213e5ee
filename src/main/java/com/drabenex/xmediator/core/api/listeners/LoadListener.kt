/*
 * Holds the callbacks the app implements: LoadListener hears how a load ended, and ShowListener
 * follows a show from display or failure through clicks and impressions to dismissal.
 */
package com.drabenex.xmediator.core.api.listeners

import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError

interface LoadListener {
    fun onLoaded(result: LoadResult)
    /**
     * The result is nullable, so a failure with no load result behind it can leave it out.
     */
    fun onFailedToLoad(error: LoadError, result: LoadResult?)
}

interface ShowListener {
    fun onShowed()
    fun onFailedToShow(error: ShowError)
    fun onClicked()
    fun onDismissed()
    fun onImpression(impressionData: ImpressionData)
}
