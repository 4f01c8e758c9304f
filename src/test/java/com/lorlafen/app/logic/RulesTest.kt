/*
 * Pins the pure logic of the hosting engine and Api.parseRoom to exact values: callout and
 * interstitial timing, room-code handling, the shuffle deck and its stored state, loudness
 * leveling, audio stream choice, the sync gate, update info and room parsing. Each test feeds
 * boundary inputs (just below and at a threshold, NaN, null, empty, duplicates), so a changed
 * default or threshold fails here first.
 */
package com.lorlafen.app.logic

import com.lorlafen.app.net.Api
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.random.Random

/** The pure rules the hosting engine and the screens rest on. */
class RulesTest {
    @Test fun roomCodeSettingsFallBackFieldByFieldAndDecideCallouts() {
        // parse falls back field by field: "no" is not a boolean so onStart keeps its default
        // true, the string "7" reads as 7 and 7.9 is cut to 7; an unknown mode, null, 0, NaN and
        // an overlarge 1e12 each give the default.
        val s = RoomCodeSettings.parse("minutes", "no", "7", 7.9)
        assertEquals(RoomCodeSettings("minutes", true, 7, 7), s)
        assertEquals(RoomCodeSettings(), RoomCodeSettings.parse("loud", null, 0, Double.NaN))
        assertEquals(5, RoomCodeSettings.parse(null, null, 1e12, null).everySongs)
        // In minutes mode with every 7, a first argument of 0 never calls; with 1 the call comes
        // at 420 000 ms and not one millisecond before.
        assertFalse(s.shouldCallAtBreak(0, 10_000_000, 0))
        assertTrue(s.shouldCallAtBreak(1, 7 * 60_000L, 0))
        assertFalse(s.shouldCallAtBreak(1, 7 * 60_000L - 1, 0))
        // Song mode calls on multiples: 6 is a multiple of 3, 4 is not.
        assertTrue(RoomCodeSettings(everySongs = 3).shouldCallAtBreak(6, 0, 0))
        assertFalse(RoomCodeSettings(everySongs = 3).shouldCallAtBreak(4, 0, 0))
        // Start mode calls at the start even with onStart false, and never at a break.
        assertTrue(RoomCodeSettings("start", onStart = false).shouldCallOnStart(false))
        assertFalse(RoomCodeSettings("start").shouldCallAtBreak(5, 0, 0))
        assertFalse(RoomCodeSettings("off").shouldCallOnStart(false))
        assertFalse(RoomCodeSettings().shouldCallOnStart(true))
        assertEquals("Says the join code at the start and about every 1 minute, between songs.",
            RoomCodeSettings("minutes", everyMinutes = 1).describe())
        assertEquals("Says the join code every 5 songs.", RoomCodeSettings(onStart = false).describe())
    }

    @Test fun aRoomCodeCalloutWinsTheBreakOverABumper() {
        // The room code wins although the bumper count divides evenly too (7 of 7); a divisor of 0
        // gives none. The Int-first overload follows the same rule with 35 and 7.
        assertEquals(Interstitial.ROOM_CODE, interstitialAfter(true, 7, 7, true))
        assertEquals(Interstitial.BUMPER, interstitialAfter(false, 14, 7, true))
        assertEquals(Interstitial.NONE, interstitialAfter(false, 14, 7, false))
        assertEquals(Interstitial.NONE, interstitialAfter(false, 3, 0, true))
        assertEquals(Interstitial.ROOM_CODE, interstitialAfter(35, true, 7, true))
        assertEquals(Interstitial.BUMPER, interstitialAfter(35, false, 7, true))
    }

    @Test fun roomCodesAreNormalizedAndReadDigitByDigit() {
        assertEquals("AB12C", RoomCode.normalize("  ab-12c "))
        assertFalse(RoomCode.isValid("a-b"))
        assertTrue(RoomCode.isValid(" 4 0 7 "))
        // The voice file comes first, then one /audio/room-code/N.mp3 per digit; a code with a
        // letter yields only the voice, and without a voice the list is empty.
        assertEquals(listOf("v", "/audio/room-code/4.mp3", "/audio/room-code/0.mp3", "/audio/room-code/7.mp3"),
            RoomCode.announcement("407", "v"))
        assertEquals(listOf("v"), RoomCode.announcement("12A", "v"))
        assertEquals(emptyList<String>(), RoomCode.announcement("12A", null))
    }

    @Test fun aDeckDealsEachEntryOncePerCycleWithoutRepeatsAcrossCyclesAndResumesFromItsStore() {
        val store = MapStore()
        // The duplicate "a" and the empty entry drop out, leaving a three-entry pool; the seeded
        // Random makes the deal repeatable.
        val deck = ShuffleDeck(listOf("a", "b", "c", "", "a"), store, "k", Random(1))
        var last: String? = null
        repeat(20) {
            val cycle = (1..3).map { deck.draw()!! }
            assertEquals(setOf("a", "b", "c"), cycle.toSet())
            // A new cycle never opens with the entry that closed the previous one.
            assertTrue(cycle.first() != last)
            last = cycle.last()
        }
        deck.draw()
        // Built on the same store and key, the new deck resumes the saved remaining entries and
        // last played one, even with the default Random.
        val resumed = ShuffleDeck(listOf("a", "b", "c"), store, "k")
        assertEquals(deck.remaining, resumed.remaining)
        assertEquals(deck.lastPlayed, resumed.lastPlayed)
        // Resetting the pool also trims remaining to entries of the new pool.
        resumed.resetPool(listOf("a"))
        assertEquals(listOf("a"), resumed.pool)
        assertTrue(resumed.remaining.all { it == "a" })
        assertNull(ShuffleDeck(emptyList(), null, "k").draw())
    }

    @Test fun levelingOnlyCutsAndMasterVolumeScalesIt() {
        // Cuts toward -14: -8 needs 6 dB down, -20 and -70 are never boosted, and 5 would need 19
        // dB but is held at -15.
        assertEquals(-6.0, Leveling.gainDb(-8.0), 0.0)
        assertEquals(0.0, Leveling.gainDb(-20.0), 0.0)
        assertEquals(-15.0, Leveling.gainDb(5.0), 0.0)
        assertEquals(0.0, Leveling.gainDb(-70.0), 0.0)
        // 10^(-6/20) is about 0.50119, kept to three decimals; positive dB clamp to unity.
        assertEquals(0.501, Leveling.dbToGain(-6.0), 0.0)
        assertEquals(1.0, Leveling.dbToGain(3.0), 0.0)
        // Master volume rounds to two decimals and clamps at 0; musicVolume multiplies gain by
        // master (0.5 × 0.8 = 0.4) only when leveling is on and the gain is a number.
        assertEquals(0.26, Leveling.normalizeMaster(0.257), 0.0)
        assertEquals(0.0, Leveling.normalizeMaster(-1.0), 0.0)
        assertEquals(0.4f, Leveling.musicVolume(true, 0.5, 0.8))
        assertEquals(0.8f, Leveling.musicVolume(false, 0.5, 0.8))
        assertEquals(0.8f, Leveling.musicVolume(true, Double.NaN, 0.8))
    }

    @Test fun theAudioPickPrefersTheBestStreamUnderTheCap() {
        val mp4 = AudioCandidate("m", 128, "M4A")
        val opus = AudioCandidate("o", 128, "WEBMA_OPUS")
        val high = AudioCandidate("h", 192, "M4A")
        // Under a 160 cap the 192 stream is out and the tie at 128 goes to Opus; when nothing fits
        // a cap of 100 the lower 128 stream is taken. A candidate with 0 kbps and no format is
        // still picked.
        assertEquals(opus, AudioPick.choose(listOf(mp4, opus, high), 160))
        assertEquals(mp4, AudioPick.choose(listOf(high, mp4), 100))
        assertEquals("u", AudioPick.choose(listOf(AudioCandidate("u", 0, "")), 160)?.url)
        assertNull(AudioPick.choose(emptyList(), 160))
        // The first flag forces the low rate; otherwise 5 000 is the inclusive threshold for the
        // high one.
        assertEquals(AudioPick.LOW_KBPS, AudioPick.targetKbps(true, 50_000))
        assertEquals(AudioPick.LOW_KBPS, AudioPick.targetKbps(false, 4_999))
        assertEquals(AudioPick.HIGH_KBPS, AudioPick.targetKbps(false, 5_000))
    }

    @Test fun theSyncGateHoldsOffOlderSnapshotsAndStatesWithinTheGrace() {
        val gate = SyncGate(6000)
        // Track changes need a first argument of at least 1000, the transition time. After the
        // local state at 2000, mayApplyState needs its first argument at least 2000 and its second
        // at least 2000 + 6000 = 8000.
        gate.transition(1000)
        assertFalse(gate.mayChangeTrack(999))
        assertTrue(gate.mayChangeTrack(1000))
        gate.localState(2000)
        assertFalse(gate.mayApplyState(2500, 7999))
        assertTrue(gate.mayApplyState(2500, 8000))
        assertFalse(gate.mayApplyState(1999, 9000))
    }

    @Test fun updateInfoJoinsARootRelativeApkToTheBase() {
        // The base's trailing slash and the path's leading slash merge into one; an absolute
        // apkUrl is kept as given.
        val info = UpdateInfo.parse("""{"versionCode":5,"versionName":"1.2","apkUrl":"/downloads/app.apk"}""", "http://h:1/")!!
        assertEquals("http://h:1/downloads/app.apk", info.apkUrl)
        // isNewerThan is strict, and an absent versionCode is not newer than 1; text that is not
        // JSON gives null.
        assertTrue(info.isNewerThan(4))
        assertFalse(info.isNewerThan(5))
        assertEquals("https://x/a.apk", UpdateInfo.parse("""{"apkUrl":"https://x/a.apk"}""", "http://h")!!.apkUrl)
        assertFalse(UpdateInfo.parse("""{"versionCode":9}""", "http://h")!!.isNewerThan(1))
        assertNull(UpdateInfo.parse("not json", "http://h"))
    }

    @Test fun roomsParseWithTheirDefaultsAndVotesFromVoters() {
        val room = Api.parseRoom(JSONObject("""{"code":"407","partyName":null,"participantCount":2,"playbackUnlocked":true,
            "nowPlaying":{"id":"t1","title":"A","authorName":"B","thumbnailUrl":"/t.jpg","voterIds":["x","y","z"]},
            "people":[{"id":"s1","nickname":"Ann","role":"host"}]}"""))
        // votes counts voterIds (3); people comes from participantCount, 2, not from the one-entry
        // people list, which nameOf searches by id. kind, playbackState, musicVolume and queueMode
        // take defaults when absent, and a JSON null partyName becomes null.
        assertEquals(3, room.nowPlaying!!.votes)
        assertEquals("youtube", room.nowPlaying!!.kind)
        assertEquals("B", room.nowPlaying!!.author)
        assertEquals("/t.jpg", room.nowPlaying!!.thumb)
        assertNull(room.partyName)
        assertTrue(room.unlocked)
        assertEquals(2, room.people)
        assertEquals("Ann", room.nameOf("s1"))
        assertEquals("idle", room.playbackState)
        assertEquals(1.0, room.musicVolume, 0.0)
        assertEquals("voting", room.queueMode)
    }
}
