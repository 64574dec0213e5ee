/*
 * Holds the value types the public API hands out: the app's custom properties, an HTTP failure,
 * and the sealed load and show errors that reach the listeners.
 */
package com.drabenex.xmediator.core.api.entities

/** The app's key/values, handed on with the waterfall request. */
data class CustomProperties(val values: Map<String, String> = emptyMap())

data class HttpError(val code: Int, val message: String)

/**
 * A load is refused with NoFill, with a failed server request, or because the ad was already used.
 */
sealed class LoadError {
    data object NoFill : LoadError()
    data class RequestFailed(val httpError: HttpError) : LoadError()
    data object AlreadyUsed : LoadError()
}

sealed class ShowError {
    data object NotRequested : ShowError()
    data object Loading : ShowError()
    data object AlreadyUsed : ShowError()
    data object NoLongerAvailable : ShowError()
    /**
     * Both fields are nullable. ShowErrors.SHOW_TIMEOUT, for example, has no adapter code.
     */
    data class ShowFailed(val adapterCode: Int?, val errorName: String?) : ShowError()
}
