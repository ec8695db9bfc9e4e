// Stand-in for the Flutter engine's messenger (the host program, not served): it keeps one handler
// per channel name and delivers the calls that the Dart side sends.
package io.flutter.plugin.common

/**
 * Channel handlers by name. A handler gets the method call and a reply function.
 */
class BinaryMessenger {
    private val handlers = HashMap<String, (MethodCall, (Any?) -> Unit) -> Unit>()

    /**
     * Registers the handler for the channel, replacing any earlier one; null removes it.
     */
    fun setMessageHandler(channel: String, handler: ((MethodCall, (Any?) -> Unit) -> Unit)?) {
        if (handler == null) {
            handlers.remove(channel)
        } else {
            handlers[channel] = handler
        }
    }

    /**
     * Plays a call from the Dart side: builds the method call and hands it to the channel's
     * handler on the calling thread. The handler answers through reply. Returns false, and
     * nothing happens, when the channel has no handler.
     */
    fun send(channel: String, method: String, arguments: Any?, reply: (Any?) -> Unit): Boolean {
        // Flutter answers a message on a channel with no handler with an empty reply, but here
        // reply is never called.
        val handler = handlers[channel] ?: return false
        handler(MethodCall(method, arguments), reply)
        return true
    }
}
