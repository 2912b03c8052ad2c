/*
 * Models the update-install progress as a closed set of states, where only Failed carries data.
 */
package com.galretec.app.compass

sealed interface InstallState {
    data object Idle : InstallState
    data object Downloading : InstallState
    data object ReadyToInstall : InstallState
    data object NeedPermission : InstallState
    data class Failed(val message: String) : InstallState
}
