// Stand-in for the Flutter embedding's transparency mode (the host program, not served): whether
// the Flutter activity's window is opaque or transparent.
package io.flutter.embedding.android

/**
 * Transparency of the Flutter activity, chosen by its getTransparencyMode().
 */
enum class TransparencyMode {
    opaque,
    transparent
}
