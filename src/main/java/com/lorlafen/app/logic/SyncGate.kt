package com.lorlafen.app.logic

/** Echo-Gate: verhindert, dass ältere externe Schnappschüsse lokale Änderungen
 *  (Play/Pause, Seek, Track-Wechsel) zurückdrehen. */
class SyncGate(private val graceMs: Long = 6000L) {
    var lastLocalStateAt = 0L
        private set
    var lastTransitionAt = 0L
        private set

    fun localState(now: Long) { lastLocalStateAt = now }
    fun transition(now: Long) { lastTransitionAt = now }

    /** Extern dürfen nur Anfragen ab der letzten Transition den Track wechseln. */
    fun mayChangeTrack(requestedAt: Long): Boolean = requestedAt >= lastTransitionAt

    /** State übernehmen nur für Anfragen ab dem letzten lokalen State und der letzten Transition,
     *  und erst nach einer ruhigen Grace-Phase seit dem letzten lokalen State. */
    fun mayApplyState(requestedAt: Long, now: Long): Boolean =
        requestedAt >= lastLocalStateAt && requestedAt >= lastTransitionAt &&
            now - lastLocalStateAt >= graceMs
}
