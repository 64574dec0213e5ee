/*
 * Gives the fullscreen ad's life as a transition table: LoadState.next maps a state and an action
 * to the next state, or to null to reject it. FullscreenStateMachine starts a StateMachine in
 * NotRequested. Its onInvalid turns rejected loads and shows into the four app-facing callbacks
 * and ignores every other rejected action.
 */
package com.drabenex.xmediator.core.domain.rewarded.states

import com.drabenex.xmediator.core.domain.StateMachine

enum class StateAction { Load, Fill, NoFill, RequestFailed, Show, FailedToShow, Dismissed, Destroy }

enum class LoadState {
    NotRequested, Loading, Ready, Showing, Used, Destroyed;

    /** The state that action leads to, or null when this state rejects it. */
    fun next(action: StateAction): LoadState? = when {
        // Destroy is accepted from every state except Destroyed, even Showing.
        action == StateAction.Destroy -> if (this == Destroyed) null else Destroyed
        this == NotRequested && action == StateAction.Load -> Loading
        this == Loading && action == StateAction.Fill -> Ready
        // A failed load returns to NotRequested, so the app can try loading again.
        this == Loading && (action == StateAction.NoFill || action == StateAction.RequestFailed) -> NotRequested
        this == Ready && action == StateAction.Show -> Showing
        // From Used only Destroy is accepted, so each ad is shown at most once.
        this == Showing && (action == StateAction.Dismissed || action == StateAction.FailedToShow) -> Used
        else -> null
    }
}

/** The fullscreen ad's life; rejected loads and shows reach the app through the four callbacks. */
class FullscreenStateMachine(
    onLoadAlreadyUsed: () -> Unit,
    onShowAlreadyUsed: () -> Unit,
    onShowNotRequested: () -> Unit,
    onShowLoading: () -> Unit,
) {
    /**
     * These are the states in which the ad has been shown or destroyed.
     */
    private val used = setOf(LoadState.Showing, LoadState.Used, LoadState.Destroyed)

    /**
     * Branch order matters. A rejected Load in a used state is reported first. Every other
     * rejected non-Show action, such as a Load while Ready or a Fill while Ready, is dropped
     * silently. A Show in Ready is valid, so it never reaches this block.
     */
    val machine = StateMachine<LoadState, StateAction>(LoadState.NotRequested) { state, action ->
        when {
            action == StateAction.Load && state in used -> onLoadAlreadyUsed()
            action != StateAction.Show -> Unit
            state == LoadState.NotRequested -> onShowNotRequested()
            state == LoadState.Loading -> onShowLoading()
            state in used -> onShowAlreadyUsed()
        }
    }
}
