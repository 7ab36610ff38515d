/*
 * Models update progress as a closed set of five states, so a when expression can cover every case
 * without an else branch.
 */
package nl.zalvoto.spinebound.update

sealed interface UpdateState {
    data object Idle : UpdateState

    data class Downloading(val percent: Int) : UpdateState

    data object Installing : UpdateState

    data object NeedsPermission : UpdateState

    data class Failed(val failure: UpdateFailure) : UpdateState
}
