/*
 * Wraps the coroutine dispatcher, defaulting to Dispatchers.Default so tests can inject their own.
 * LoadStopWatch measures time since startTime, and getNetworkName reads the filled instance's
 * network name.
 */
package com.drabenex.xmediator.core.utils

import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.waterfall.entities.result.LoadResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class DispatcherProvider(val default: CoroutineDispatcher = Dispatchers.Default)

class LoadStopWatch(val clock: TimeProvider) {
    var startTime = 0L

    fun elapsed() = clock.now() - startTime
}

fun LoadResult.getNetworkName() = networkDetails()?.network?.name
