package com.lorlafen.app

/** Advances the queue. */
internal suspend fun PlayerService.waitForQueueStep() = advance()
