/*
 * Suspending wrapper that only calls service.refreshNow.
 */
package com.lorlafen.app

suspend fun runRefreshNow(service: PlayerService) {
    service.refreshNow()
}
