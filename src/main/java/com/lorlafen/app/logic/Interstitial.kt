package com.lorlafen.app.logic

/** What plays at a break between songs. */
enum class Interstitial { NONE, ROOM_CODE, BUMPER }
