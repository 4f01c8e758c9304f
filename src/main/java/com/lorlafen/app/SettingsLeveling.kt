package com.lorlafen.app

class SettingsLeveling(val svc: PlayerService?, val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(z: Boolean) {
        // Without a running service, the choice is only saved under the "leveling" pref.
        if (svc != null) svc.setLeveling(z) else activity.prefs.edit().putBoolean("leveling", z).apply()
    }
}
