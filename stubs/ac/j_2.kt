// Stand-in for the Flutter method call (the host program, not served): the method name and the
// arguments that the Dart side sent over a method channel.
package ac

/**
 * One method call. a is the method name; a(key) reads one argument.
 */
class j_2(@JvmField val a: String?, val arguments: Any?) {

    /**
     * The argument under key when the arguments are a map; null otherwise or when absent.
     */
    fun a(key: String): Any? = (arguments as? Map<*, *>)?.get(key)
}
