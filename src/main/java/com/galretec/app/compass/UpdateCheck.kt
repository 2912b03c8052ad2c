/*
 * Outcome of one update check: a newer remote build, a remote build that is not newer, or a
 * failure message for the user.
 */
package com.galretec.app.compass

sealed interface UpdateCheck {
    data class Available(val remote: RemoteVersion) : UpdateCheck
    data class UpToDate(val remote: RemoteVersion) : UpdateCheck
    data class Failed(val message: String) : UpdateCheck
}
