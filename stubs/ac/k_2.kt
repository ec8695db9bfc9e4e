// Stand-in for the Flutter method channel (the host program, not served): it receives the Dart
// side's method calls on one channel name of the engine's messenger.
package ac

import io.flutter.plugin.common.BinaryMessenger

/**
 * Method channel named name on the messenger.
 */
class k_2(private val messenger: BinaryMessenger, private val name: String) {

    /**
     * Result of one call: a(result) sends the success value back to the caller.
     */
    interface d_2 {
        fun a(result: Any?)
    }

    /**
     * Registers the handler for this channel's calls; null removes it. Each call gets a result
     * that forwards to the sender's reply.
     */
    fun e(handler: ((j_2, d_2) -> Unit)?) {
        if (handler == null) {
            messenger.setMessageHandler(name, null)
            return
        }
        messenger.setMessageHandler(name) { call, reply ->
            handler(call, object : d_2 {
                override fun a(result: Any?) {
                    reply(result)
                }
            })
        }
    }
}
