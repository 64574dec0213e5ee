/*
 * Holds a show failure as an adapter reports it, with an optional network code and error name.
 */
package com.drabenex.xmediator.core.domain.mediation.errors

sealed class AdapterShowError {
    data class ShowFailed(val adapterCode: Int?, val errorName: String?) : AdapterShowError()
}
