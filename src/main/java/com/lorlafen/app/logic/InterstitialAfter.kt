package com.lorlafen.app.logic

/**
 * Resolve what plays at this break. Room-code takes priority — only one of bumpers/
 * room-code callouts plays per gap.
 */
fun interstitialAfter(roomCall: Boolean, completed: Int, bumperEveryN: Int, bumpersEnabled: Boolean): Interstitial =
    when {
        // roomCall is decided by the caller; when true, a due bumper is skipped for this gap.
        roomCall -> Interstitial.ROOM_CODE
        Bumpers.shouldPlay(completed, bumperEveryN, bumpersEnabled) -> Interstitial.BUMPER
        else -> Interstitial.NONE
    }

/**
 * Resolver where room-code fires on the "every N songs" cadence (shouldPromo) and
 * takes priority over bumpers.
 */
fun interstitialAfter(completed: Int, promoEnabled: Boolean, bumperEveryN: Int, bumpersEnabled: Boolean): Interstitial =
    when {
        // Uses the 5-song cadence. At song 35 with bumpers every 7, the room code plays and the
        // bumper is skipped.
        RoomCode.shouldPromo(completed, enabled = promoEnabled) -> Interstitial.ROOM_CODE
        Bumpers.shouldPlay(completed, bumperEveryN, bumpersEnabled) -> Interstitial.BUMPER
        else -> Interstitial.NONE
    }
