/*
 * Applies the leveling switch through the player service when one was given, and otherwise stores
 * it under the "leveling" preference.
 */
package com.lorlafen.app

class SettingsLeveling(val svc: PlayerService?, val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        if (svc != null) svc.setLeveling(enabled) else activity.prefs.edit().putBoolean("leveling", enabled).apply()
    }
}
