/*
 * FileDetailsRequest calls it on the main thread with the reply code and its parsed body.
 */
package sa

/**
 * Receives the album server's replies, e.g. from a file details request.
 */
interface SettingsListener {
    fun onResponse(code: Int, response: Any)
}
