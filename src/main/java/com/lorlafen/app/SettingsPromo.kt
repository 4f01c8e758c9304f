/*
 * Applies the promo switch through the player service when one was given, and otherwise stores it
 * under the "promo" preference.
 */
package com.lorlafen.app

class SettingsPromo(val svc: PlayerService?, val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        if (svc != null) svc.setPromo(enabled) else activity.prefs.edit().putBoolean("promo", enabled).apply()
    }
}
