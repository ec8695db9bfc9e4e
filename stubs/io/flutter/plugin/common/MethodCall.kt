// Stand-in for the Flutter method call (the host program, not served): the method name and the
// arguments that the Dart side sent over a method channel.
package io.flutter.plugin.common

/**
 * One method call: the method name and its arguments.
 */
class MethodCall(@JvmField val method: String?, @JvmField val arguments: Any?) {

    /**
     * The argument under key when the arguments are a map; null otherwise or when absent.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
