/*
 * Immutable bumper settings; the explicit toString gives the same format the data class would.
 */
package com.lorlafen.app.net

/** Bumper/Jingles zwischen den Songs. */
data class BumperConfig(val enabled: Boolean, val everyN: Int, val srcs: List<String>) {
    override fun toString(): String = "BumperConfig(enabled=$enabled, everyN=$everyN, srcs=$srcs)"
}
