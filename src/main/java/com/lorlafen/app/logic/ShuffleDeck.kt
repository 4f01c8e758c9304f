package com.lorlafen.app.logic

import kotlin.random.Random

/**
 * Konsum-Deck für eine Song-Liste: ALLE Einträge genau einmal pro Zyklus, dann neu mischen.
 */
class ShuffleDeck(
    pool: List<String>,
    private val store: KeyValueStore?,
    private val key: String,
    private val random: Random = Random.Default,
) {
    /** Der zuletzt gezogene Eintrag; verhindert eine Wiederholung über die Zyklus-Grenze hinweg. */
    var lastPlayed: String? = null
        private set

    var pool: List<String> = pool.filter { it.isNotEmpty() }.distinct()
        private set

    var remaining: MutableList<String> = mutableListOf()
        private set

    init { restore() }

    /** Pool komplett ersetzen: Einträge, die nicht mehr im Pool sind, fallen aus dem Restzyklus. */
    fun resetPool(newPool: List<String>) {
        val distinct = newPool.filter { it.isNotEmpty() }.distinct()
        if (distinct == pool) return
        pool = distinct
        remaining = remaining.filter(distinct::contains).toMutableList()
        save()
    }

    private fun refill() {
        remaining = pool.shuffled(random).toMutableList()
        // erster Zug eines frischen Zyklus ≠ letzter Treffer (Titelwiederholung über Grenzen hinweg)
        if (lastPlayed != null && remaining.size > 1 && remaining[0] == lastPlayed) {
            val swap = random.nextInt(remaining.size - 1) + 1
            val t = remaining[swap]; remaining[swap] = remaining[0]; remaining[0] = t
        }
    }

    /** Zieht den nächsten Eintrag; null wenn der Pool leer ist. */
    fun draw(): String? {
        if (pool.isEmpty()) return null
        if (remaining.isEmpty()) refill()
        // Zyklus-Grenze: vorn noch der zuletzt gespielte Eintrag → mit dem ersten anderen Eintrag
        // tauschen; gibt es keinen anderen, frisch mischen.
        if (pool.size > 1 && remaining.firstOrNull() == lastPlayed) {
            val idx = remaining.indexOfFirst { it != lastPlayed }
            if (idx > 0) { val t = remaining[idx]; remaining[idx] = remaining[0]; remaining[0] = t }
            else refill()
        }
        val next = remaining.removeFirstOrNull()
        if (next != null) lastPlayed = next
        save()
        return next
    }

    // Persistenz: beim Wiederherstellen fallen Einträge weg, die nicht (mehr) im Pool sind.
    private fun save() {
        val s = store ?: return
        s.put("$key:last", lastPlayed)
        s.put("$key:remaining", remaining.joinToString("\n"))
    }

    private fun restore() {
        val s = store ?: return
        lastPlayed = s.get("$key:last")?.takeIf { it.isNotEmpty() }
        val poolSet = pool.toSet()
        remaining = (s.get("$key:remaining") ?: "").split("\n")
            .filter { it.isNotEmpty() && it in poolSet }.distinct().toMutableList()
    }

    companion object {
        const val VOICE_KEY = "lorlafen:deck:voices"
        const val BUMPER_KEY = "lorlafen:deck:bumpers"
    }
}
