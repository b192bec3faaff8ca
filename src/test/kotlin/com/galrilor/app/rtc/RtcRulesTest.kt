/*
 * Checks the RTC helpers: Frame's layout of channel byte, big-endian length and payload;
 * StageStats' per-name counters and windowed reports driven by an injected nanosecond clock; and
 * RemoteState's session phases and saved last session.
 */
package com.galrilor.app.rtc

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RtcRulesTest {
    @Test fun frameIsChannelThenBigEndianLengthThenPayload() {
        val payload = ByteArray(300) { it.toByte() }
        val bytes = Frame.encode(200, payload, 300)
        // Channel 200, then length 300 as four big-endian bytes 0, 0, 1, 44, since 1 * 256 + 44 =
        // 300.
        assertArrayEquals(byteArrayOf(200.toByte(), 0, 0, 1, 44), bytes.copyOf(5))
        val (channel, back) = Frame.decode(bytes)!!
        assertEquals(200, channel)
        assertArrayEquals(payload, back)
        // Only the first [length] bytes of the buffer are framed.
        assertEquals(8, Frame.encode(Frame.COMMAND, byteArrayOf(1, 2, 3, 4), 3).size)
    }

    @Test fun frameWithWrongLengthOrShortHeaderIsRefused() {
        val bytes = Frame.encode(Frame.CONTROL, byteArrayOf(1, 2, 3), 3)
        // decode needs the stated length to match the bytes exactly: one byte short or one extra
        // gives null, as does a header under 5 bytes.
        assertNull(Frame.decode(bytes.copyOf(7)))
        assertNull(Frame.decode(bytes + 0))
        assertNull(Frame.decode(byteArrayOf(0, 0, 0, 0)))
        assertEquals(0, Frame.decode(Frame.encode(Frame.AUDIO, ByteArray(0), 0))!!.second.size)
    }

    @Test fun stageTotalsAddUpPerNameAcrossInstancesUntilCleared() {
        StageStats.clear()
        // Totals add up per name across instances; add(null) counts a frame that has no capture
        // time.
        StageStats("encoded").add(null)
        StageStats("encoded").apply { add(null); add(null) }
        StageStats("capture").add(System.nanoTime())
        assertEquals(3L, StageStats.total("encoded"))
        assertEquals(1L, StageStats.total("capture"))
        assertEquals(0L, StageStats.total("other"))
        StageStats.clear()
        assertEquals(0L, StageStats.total("encoded"))
    }

    @Test fun stageReportsRateLargestGapAndAgeOncePerWindow() {
        var now = 1_000_000_000L
        val stats = StageStats("capture") { now }
        // Frames 100 ms apart, each captured 8 ms before it arrives; one 400 ms stall.
        for (i in 1..50) {
            // The report reads 9.4 fps, the 400 ms stall as the largest gap, and 8 ms as every
            // frame's age.
            now += if (i == 25) 400_000_000L else 100_000_000L
            stats.add(now - 8_000_000L)
        }
        assertEquals("capture: 9.4 fps, gap max 400 ms, age avg 8.0 ms", stats.lastReport)
        val encoded = StageStats("encoded") { now }
        now += StageStats.WINDOW_NS
        encoded.add(null)
        // A lone frame over a whole window reads 0.2 fps, one per 5 s; its gap is 0, and a null
        // capture time drops the age part.
        assertEquals("encoded: 0.2 fps, gap max 0 ms", encoded.lastReport)
    }

    @Test fun remoteStateAcrossASession() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // While idle a blocked assistant isn't recorded; while connecting it is.
        RemoteState.assistantBlocked("Claude")
        assertEquals(emptyList<String>(), RemoteState.waitingAssistants())
        // A session that never became active leaves no last session.
        RemoteState.connecting("Ann's iPhone")
        assertEquals(RemoteState.Phase.CONNECTING, RemoteState.phase)
        assertEquals("Ann's iPhone", RemoteState.controller)
        RemoteState.assistantBlocked("Claude")
        assertEquals(listOf("Claude"), RemoteState.waitingAssistants())
        RemoteState.idle(context)
        assertNull(RemoteState.lastSession(context))
        assertEquals(emptyList<String>(), RemoteState.waitingAssistants())

        RemoteState.connecting("Ann's iPhone")
        RemoteState.active()
        val since = RemoteState.since
        // A second active() keeps the first start time.
        RemoteState.active()
        assertEquals(since, RemoteState.since)
        Thread.sleep(5)
        RemoteState.idle(context)
        assertEquals(RemoteState.Phase.IDLE, RemoteState.phase)
        // Going idle resets since to 0 and saves the start and a duration of at least the 5 ms
        // slept for lastSession.
        assertEquals(0L, RemoteState.since)
        val (start, duration) = RemoteState.lastSession(context)!!
        assertEquals(since, start)
        assert(duration >= 5)
    }
}
