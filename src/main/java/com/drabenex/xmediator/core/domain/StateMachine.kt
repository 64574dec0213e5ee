package com.drabenex.xmediator.core.domain

import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

/** Holds the current state; onInvalid is told of each action that the state rejects. */
class StateMachine<S, A>(var currentState: S, private val onInvalid: (S, A) -> Unit) {
    val isBypassed: Boolean get() = XMediatorToggles.isStateMachineBypassEnabled

    companion object {
        fun <S, A> onInvalidTransition(machine: StateMachine<S, A>, state: S, action: A) {
            XMediatorLogger.warning(Category("STATE_MACHINE")) { "Invalid transition: $action in state $state" }
            machine.onInvalid(state, action)
        }
    }
}
