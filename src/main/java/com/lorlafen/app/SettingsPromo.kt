package com.lorlafen.app

class SettingsPromo(val svc: PlayerService?, val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(z: Boolean) {
        // Without a running service, the choice is only saved under the "promo" pref.
        if (svc != null) svc.setPromo(z) else activity.prefs.edit().putBoolean("promo", z).apply()
    }
}
