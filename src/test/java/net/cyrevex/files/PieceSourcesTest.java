/*
 * Tests how PieceSources chooses a source for each piece, and how mismatches, errors, stalls and
 * slow transfers change later choices. Time comes from a nanosecond clock held in a one-element
 * array that advance moves forward, so cooldowns, stalls and rescues depend only on the time each
 * test sets. The sources helper builds the origin plus the two MIRRORS entries with default Tuning
 * and adds equal 1000-byte pieces. Each test then calls next, wrote, failed, complete and monitor
 * in the order a download loop would, and reads the outcome from flights, sources and After
 * results.
 */
package net.cyrevex.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Which source fetches which piece, and what a failure costs it. */
public class PieceSourcesTest {
    /**
     * A one-element array so that the clock lambda in sources reads the value advance has just
     * changed; it starts at 1,000,000,000,000 ns, which is 1000 s.
     */
    final long[] nanos = {1_000_000_000_000L};
    static final String ORIGIN = "https://play.game.example/";
    /**
     * Both entries are accepted; the first has share 1, and the first test expects the second's
     * share of 9 to come back as "5".
     */
    static final List<String[]> MIRRORS = Arrays.asList(
            PieceSources.mirror("https://mirror-3.game.example/g/", 1), PieceSources.mirror("https://x.example/g/", 9));

    PieceSources sources(int pieces) {
        // Every source here shares this clock, so nothing depends on the real time.
        PieceSources sources = new PieceSources(ORIGIN, MIRRORS, new PieceSources.Tuning(), () -> nanos[0]);
        for (int i = 0; i < pieces; i++) sources.add("p" + i, 1000);
        return sources;
    }

    /**
     * Converts milliseconds to clock nanoseconds: advance(250) adds 250,000,000.
     */
    void advance(long ms) { nanos[0] += ms * 1_000_000L; }

    @Test
    public void mirrorEntriesAreCheckedAndNumbered() {
        // The test expects null for a base with no path below the host and for a plain http base.
        assertNull(PieceSources.mirror("https://mirror-1.game.example/", 1));
        assertNull(PieceSources.mirror("http://mirror-1.game.example/g/", 1));
        assertEquals("5", PieceSources.mirror("https://a.example/g/", 9)[1]);
        PieceSources sources = sources(0);
        assertEquals(2, sources.mirrors());
        // The mirrors sit at positions 1 and 2 of all(), in MIRRORS order, and the test expects
        // them numbered 3 and 2.
        assertEquals(3, sources.all().get(1).n);
        assertEquals(2, sources.all().get(2).n);
    }

    @Test
    public void unmeasuredSourcesGetDepthFromTheirShare() {
        // origin (share 2): its slot and 3 more; the mirror of share 1: 1 more; share 5: up to its cap
        Map<PieceSources.Source, Integer> targets = sources(20).targets();
        // The assertion relies on the map iterating in origin, first mirror, second mirror order.
        assertEquals(Arrays.asList(4, 2, 8), Arrays.asList(targets.values().toArray()));
    }

    @Test
    public void mirrorFirstKeepsTheOriginForPiecesNoMirrorCanServe() {
        PieceSources sources = sources(1);
        sources.setMirrorFirst(true);
        // With mirror-first on, the origin's target is 0 while a mirror can still take the piece.
        assertEquals(0, (int) sources.targets().get(sources.origin()));
        // Each mirror gets the single piece once, writes all of it and fails with MISMATCH, which
        // must set that mirror's why.
        for (int i = 0; i < 2; i++) {
            PieceSources.Flight flight = sources.next();
            assertFalse(flight.source.isOrigin());
            sources.wrote(flight, 1000);
            sources.failed(flight, PieceSources.MISMATCH, null);
        }
        assertTrue(sources.all().get(1).why != null && sources.all().get(2).why != null);
        // Only after both mirrors carry a why does the same piece go to the origin.
        assertSame(sources.origin(), sources.next().source);
        // A null result means that checkInvariants found nothing inconsistent.
        assertNull(sources.checkInvariants());
    }

    @Test
    public void mirrorOnlyNeverUsesTheOriginAndEndsWhenNoMirrorIsLeft() {
        PieceSources sources = sources(1);
        sources.setMirrorOnly(true);
        sources.setMirrorFirst(true);
        // Asking for mirror-first while mirror-only is set leaves mirrorFirst false.
        assertFalse(sources.mirrorFirst());
        for (int i = 0; i < 2; i++) {
            PieceSources.Flight flight = sources.next();
            assertFalse(flight.source.isOrigin());
            sources.wrote(flight, 1000);
            long[] lost = {0};
            // The callback receives the bytes that are lost: all 1000 written bytes of the
            // mismatched piece.
            sources.failed(flight, PieceSources.MISMATCH, n -> lost[0] += n);
            assertEquals(1000, lost[0]);
        }
        // With both mirrors marked and the origin excluded, next has nothing to offer.
        assertNull(sources.next());
        assertTrue(sources.mirrorsUnavailable());
    }

    @Test
    public void errorsCoolAMirrorDownAndDropItButAnOutageBlamesNobody() {
        PieceSources sources = new PieceSources(ORIGIN, MIRRORS.subList(0, 1), new PieceSources.Tuning(), () -> nanos[0]);
        for (int i = 0; i < 6; i++) sources.add("p" + i, 1000);
        sources.setMirrorFirst(true);
        PieceSources.Source mirror = sources.all().get(1);
        // keep stays open the whole time; writing one byte to it around each failure shows that
        // other flights are still receiving, and the test expects such errors to count against the
        // mirror.
        PieceSources.Flight keep = sources.next(), quiet = null;
        for (int i = 1; i <= 4; i++) {
            PieceSources.Flight flight = sources.next();
            assertSame(mirror, flight.source);
            sources.wrote(keep, 1);
            sources.failed(flight, PieceSources.ERROR, null);
            // The mirror stays live through three errors and is dropped on the fourth.
            assertEquals(i < 4, mirror.live());
            // the piece the mirror failed goes to the origin
            quiet = sources.next();
            assertSame(sources.origin(), quiet.source);
            // After 20 s the mirror is offered the next piece again, as the assertSame at the top
            // of the loop checks.
            advance(20_000);
            sources.wrote(keep, 1);
        }
        assertEquals("unreachable", mirror.why);
        advance(10_000);
        // This error comes 10 s after keep's last byte; the test expects it to cost the origin a
        // 1000 ms backoff but no error in its row.
        PieceSources.After after = sources.failed(quiet, PieceSources.ERROR, null);
        assertEquals(1000, after.backoffMs);
        assertEquals(0, quiet.source.errorsInRow);
        // Right after that backoff starts, no flight is offered.
        assertNull(sources.next());
    }

    @Test
    public void theOriginIsFatalOnlyAfterRepeatedMismatches() {
        PieceSources sources = new PieceSources(ORIGIN, Arrays.asList(), new PieceSources.Tuning(), () -> nanos[0]);
        sources.add("p", 10);
        for (int i = 1; i <= 3; i++) {
            PieceSources.Flight flight = sources.next();
            sources.wrote(flight, 10);
            PieceSources.After after = sources.failed(flight, PieceSources.MISMATCH, null);
            // The first two MISMATCH results are not fatal; the third one is.
            assertEquals(i == 3, after.fatal != null);
            advance(3_000);
        }
        // Even after a fatal result, the origin stays live.
        assertTrue(sources.origin().live());
    }

    @Test
    public void aFlightWithoutAFirstByteStallsWhileOthersReceive() {
        PieceSources sources = sources(3);
        PieceSources.Flight silent = sources.next(), busy = sources.next();
        // After 9 s only busy receives bytes, so silent is the only flight without a first byte.
        advance(9_000);
        sources.wrote(busy, 10);
        List<PieceSources.Flight> stops = sources.monitor();
        assertEquals(Arrays.asList(silent), stops);
        assertEquals(PieceSources.STOP_STALL, silent.stop);
        // The stall does not stop busy, and complete returns true for it.
        assertTrue(sources.complete(busy));
        sources.failed(silent, PieceSources.STOPPED, null);
        // Failing the stopped flight records exactly one entry in its job's failedBy.
        assertEquals(1, silent.job.failedBy.size());
        assertNull(sources.checkInvariants());
    }

    @Test
    public void aMeasuredFasterSourceRescuesASlowPiece() {
        PieceSources sources = new PieceSources(ORIGIN, MIRRORS.subList(0, 1), new PieceSources.Tuning(), () -> nanos[0]);
        sources.add("big", 10_000_000);
        for (int i = 0; i < 8; i++) sources.add("p" + i, 2_000_000);
        PieceSources.Flight slow = sources.next(), quick = sources.next();
        while (quick.source == slow.source) quick = sources.next();
        // Each 250 ms tick gives slow 2,000 bytes (8 KB/s) and quick 250,000 bytes (1 MB/s), for
        // at most 40 ticks, that is 10 s.
        for (int tick = 0; tick < 40 && !slow.stopped(); tick++) {
            advance(250);
            sources.wrote(slow, 2_000);
            sources.wrote(quick, 250_000);
            sources.monitor();
        }
        // monitor stops slow for a rescue and names quick's source as its target.
        assertEquals(PieceSources.STOP_RESCUE, slow.stop);
        assertSame(quick.source, slow.rescueTo);
        sources.failed(slow, PieceSources.STOPPED, null);
        sources.complete(quick);
        // Once slow has failed and quick has completed, next hands slow's job to the faster
        // source.
        PieceSources.Flight rescued = sources.next();
        assertSame(slow.job, rescued.job);
        assertSame(quick.source, rescued.source);
    }
}
