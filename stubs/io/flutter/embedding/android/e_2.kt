// Stand-in for the Flutter embedding's background mode (the host program, not served): whether
// the Flutter activity's window is opaque or transparent.
package io.flutter.embedding.android

/**
 * Background mode of the Flutter activity, chosen by its q0().
 */
enum class e_2 {
    opaque,
    transparent
}
