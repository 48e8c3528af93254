package com.torrodor.sec;

/**
 * The saved state with no super state: BaseSavedState.EMPTY_STATE.
 */
public final class EmptySavedState extends BaseSavedState {
}
