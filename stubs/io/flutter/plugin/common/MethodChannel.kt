// Stand-in for the Flutter method channel (the host program, not served): it receives the Dart
// side's method calls on one channel name of the engine's messenger.
package io.flutter.plugin.common

/**
 * Method channel named name on the messenger.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    /**
     * Result of one call: success(result) sends the value back to the caller.
     */
    interface Result {
        /**
         * Flutter's Result also has error and notImplemented, but this stub offers only success.
         */
        fun success(result: Any?)
    }

    /**
     * Registers the handler for this channel's calls; null removes it. Each call gets a result
     * that forwards to the sender's reply.
     */
    fun setMethodCallHandler(handler: ((MethodCall, Result) -> Unit)?) {
        if (handler == null) {
            messenger.setMessageHandler(name, null)
            return
        }
        messenger.setMessageHandler(name) { call, reply ->
            handler(call, object : Result {
                override fun success(result: Any?) {
                    reply(result)
                }
            })
        }
    }
}
