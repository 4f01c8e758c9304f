/*
 * Reducer that copies UiState with error set to the exception's message, which can be null.
 */
package com.lorlafen.app

class AdvanceFailureUpdate(private val e: Exception) : (UiState) -> UiState {
    override fun invoke(state: UiState): UiState = state.copy(error = e.message)
}
