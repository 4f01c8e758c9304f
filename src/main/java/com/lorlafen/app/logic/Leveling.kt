package com.lorlafen.app.logic

import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Music auto-levelling + master volume. Songs from varying sources are levelled
 * toward a target loudness; with leveling off no gain is applied.
 * `musicVolume` multiplies the auto-level gain by the master volume.
 */
object Leveling {
    const val UNKNOWN_GAIN = 0.7
    const val TARGET_LUFS = -14.0     // loudness to level every song to
    const val MIN_GAIN_DB = -15.0     // never over-attenuate
    private const val SILENCE_LUFS = -60.0 // below this the meter read nothing

    /** Gain in dB to bring a song to the target (never boost, floored at -15). */
    fun gainDb(lufs: Double?, target: Double = TARGET_LUFS): Double {
        // Null, non-finite or at/below -60 LUFS readings leave the song at 0 dB.
        if (lufs == null || lufs.isInfinite() || lufs.isNaN() || lufs <= SILENCE_LUFS) return 0.0
        // Only loud songs are cut: -8 LUFS gives -6 dB, and -20 LUFS gives 0, never a boost.
        val g = min(0.0, target - lufs)
        // Rounded to 0.1 dB, then floored: +5 LUFS asks for -19 dB and gets -15.
        return maxOf(MIN_GAIN_DB, (g * 10).roundToInt() / 10.0)
    }

    /** dB gain -> linear multiplier (3-decimal rounded), capped at 1. */
    fun dbToGain(db: Double): Double {
        if (db.isInfinite() || db.isNaN()) return 1.0
        // -6 dB gives about 0.501; positive dB is capped at 1.0.
        val v = min(1.0, 10.0.pow(db / 20))
        return (v * 1000).roundToInt() / 1000.0
    }

    fun normalizeMaster(v: Double?): Double {
        if (v == null || v.isInfinite() || v.isNaN()) return 1.0
        // Clamped into 0..1 and rounded to hundredths: 0.257 becomes 0.26, -1 becomes 0.
        val c = min(1.0, maxOf(0.0, v))
        return (c * 100).roundToInt() / 100.0
    }

    /** Combined music volume = (leveling on ? auto-gain : 1) x master volume. */
    fun musicVolume(enabled: Boolean, gain: Double?, master: Double?): Float {
        // Gain 0.5 with master 0.8 gives 0.4; leveling off or a bad gain uses master alone.
        val g = if (enabled && gain != null && !gain.isInfinite() && !gain.isNaN()) gain else 1.0
        val vol = min(1.0, maxOf(0.0, g * normalizeMaster(master)))
        return (vol * 1000).roundToInt() / 1000f
    }
}
