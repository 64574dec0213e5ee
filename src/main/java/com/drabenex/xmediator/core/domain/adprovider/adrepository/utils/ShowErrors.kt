package com.drabenex.xmediator.core.domain.adprovider.adrepository.utils

import com.drabenex.xmediator.core.api.entities.ShowError

object ShowErrors {
    // The adapter never answered the show; no adapter code to give
    val SHOW_TIMEOUT = ShowError.ShowFailed(adapterCode = null, errorName = "ShowTimeout")
}
