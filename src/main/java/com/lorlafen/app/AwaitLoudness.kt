/*
 * Suspends until the deferred loudness is ready; returns it or null, and rethrows if it failed.
 */
package com.lorlafen.app

import com.lorlafen.app.net.Loudness

import kotlinx.coroutines.Deferred

suspend fun awaitLoudness(loud: Deferred<Loudness?>): Loudness? = loud.await()
