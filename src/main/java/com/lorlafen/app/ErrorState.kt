package com.lorlafen.app

/** Records a failure for the UI to display. */
class ErrorState(private val e: Exception) : (UiState) -> UiState {
    /**
     * A null exception message leaves error null, which looks the same as no failure.
     */
    override fun invoke(state: UiState): UiState =
        state.copy(error = e.message)
}
