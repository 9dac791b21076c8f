package com.velrelia.launcher.dualdisplay

/**
 * Display detection mode, stored and exchanged by its [wire] value.
 */
enum class DetectionMode(val wire: String) {
    AUTO("auto"),

    ALWAYS("always"),

    NEVER("never");

    companion object {
        /**
         * Matching is exact and case-sensitive; an unknown value throws instead of falling back to
         * a mode.
         */
        fun fromWire(value: String): DetectionMode =
            entries.firstOrNull { it.wire == value }
                ?: throw IllegalArgumentException("Unknown detection mode: $value")
    }
}
