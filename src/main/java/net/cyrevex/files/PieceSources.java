package net.cyrevex.files;

import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Schedules piece downloads across the origin server and its mirrors:
 * decides which source fetches which piece, watches running requests for
 * stalls and slow transfers that another source could beat, and keeps the
 * per-source rates the decisions are based on.
 *
 * All state is guarded by this object's monitor.
 */
final class PieceSources {

    // job states
    static final int QUEUED = 0, ACTIVE = 1, DONE = 2;

    // request outcomes passed to failed()
    static final int RUN = 0, ERROR = 1, MISMATCH = 2, STOPPED = 3;

    static final String ORIGIN = "origin", MIRROR = "mirror";
    static final int MAX_MIRRORS = 32;

    private static final int MAX_SHARE = 5;

    // mirror hosts named "mirror-N." keep their number N
    private static final Pattern MIRROR_N = Pattern.compile("^mirror-(\\d{1,4})\\.");

    // Encode one https mirror list entry (url, share). Returns null for URLs
    // that are too long or not a plain https base directory.
    static String[] mirror(String url, int share) {
        if (url == null || url.length() > 200) {
            return null;
        }
        if (!url.matches("https://[A-Za-z0-9.-]+(:\\d{1,5})?/[A-Za-z0-9._/-]*/")) {
            return null;
        }
        // Share is clamped to 1..MAX_SHARE. Example: 9 becomes "5" and 0 becomes "1".
        return new String[] { url, String.valueOf(Math.max(1, Math.min(MAX_SHARE, share))) };
    }

    static final class Tuning {
        int budget = 16; int originWeight = 2; int perSourceCap = 8; int probeSlots = 2;
        long connectTimeoutMs = 10_000; long readTimeoutMs = 10_000;
        long tickMs = 250; long graceMs = 3_000; long stallMs = 6_000; long firstByteMs = 8_000;
        long aliveWindowMs = 2_000; long rateWindowMs = 4_000;
        double rescueRatio = 2.0; long rescueMinGainMs = 5_000; long switchCostMs = 800;
        long rescueCooldownMs = 5_000; int maxRescues = 3; long reserveMs = 3_000;
        long failRetryMs = 2_000; long failForgetMs = 30_000;
        long cooldownMs = 1_000; long cooldownMaxMs = 16_000; int dropAfterErrors = 4;
        long measureMinBytes = 256 * 1024; long measureMinMs = 1_500; long measureStaleMs = 60_000;
        long outageMs = 5_000; long outageBackoffMaxMs = 8_000; long giveUpMs = 120_000;
        int maxPieceFailures = 8; int maxOriginMismatches = 3;
    }

    // one download source: the origin or a mirror
    static final class Source {
        final String kind, base, host; final int share, n, order;
        final AtomicLong bytes = new AtomicLong();
        int active; int errorsInRow; long cooldownUntil, cooldownMs;
        double rate; double ttfbMs; long measuredAt; long sampleBytes, sampleMs; boolean measured;
        volatile String state = "ok";
        volatile String why;
        long lastTurn;
        // screen rate state, updated by tick()
        double uiRate; long uiAt, uiBytes;
        // last time this source wrote bytes
        long lastProgress;
        Source(String kind, String base, int share, int n, int order) {
            this.kind = kind; this.base = base; this.share = share;
            this.n = n; this.order = order;
            this.host = base.replaceFirst("^https?://", "").split("[/:]")[0].toLowerCase(Locale.ROOT);
        }
        boolean isOrigin() { return ORIGIN.equals(kind); }
        boolean live() { return !"dropped".equals(state); }
        /** The rate shown on screen, as measured by tick(). */
        double screenRate() { return uiRate; }
    }

    /** One piece to download and its progress. */
    static final class Job {
        final Object piece; final long len;
        long have; MessageDigest md;
        int state = QUEUED; Flight owner;
        final Map<Source, Long> from = new IdentityHashMap<>(); // bytes kept per source
        final Map<Source, Long> failedBy = new IdentityHashMap<>(); // when each source last failed this piece
        /**
         * Set far in the past so the first rescue isn't held back by the cooldown, while now -
         * lastSwitch still does not overflow.
         */
        Source reservedFor; long reservedUntil; long lastSwitch = Long.MIN_VALUE / 2;
        int rescues, failures, completions, originMismatches;
        boolean wholeFromOne; // set after a mismatch of mixed-source bytes: any later stop restarts the piece from zero
        Job(Object piece, long len) { this.piece = piece; this.len = len; }
    }

    /** One running request of a piece from a source. */
    static final class Flight {
        final Job job; final Source source; final long started; final long startAt;
        long firstByte = -1; long lastProgress; long tickGot;
        // (time, bytes) samples for the recent rate
        final Deque<long[]> window = new ArrayDeque<>();
        volatile int stop = RUN;
        volatile Runnable abort; // aborts the in-flight request
        Source rescueTo;
        Flight(Job job, Source source, long started) {
            this.job = job; this.source = source; this.started = started;
            // The start offset lets measureWhole count only this flight's bytes when it resumes
            // kept ones.
            this.startAt = job.have;
            this.lastProgress = started; this.tickGot = job.have;
            this.window.add(new long[] { started, job.have });
        }
        boolean stopped() { return stop != RUN; }
    }

    static final int STOP_RESCUE = 1, STOP_STALL = 2, STOP_PAUSE = 3, STOP_SESSION = 4;

    private final List<Source> list = new ArrayList<>();
    private final Deque<Job> queue = new ArrayDeque<>();
    private final List<Job> jobs = new ArrayList<>();  // for the invariant checker and done counting
    private final List<Flight> flights = new ArrayList<>();
    int maxActive; int doubleWriters;
    private long lastAnyProgress;
    private long lastMonitor;
    private long outageUntil; private long outageBackoff;
    private boolean mirrorFirst;
    private boolean mirrorOnly;
    final Tuning t;
    private final LongSupplier clock; // nanoseconds

    PieceSources(String origin, List<String[]> mirrors, Tuning t, LongSupplier clock) {
        this.t = t; this.clock = clock;
        // The origin is always at index 0, which origin() and mirrors() depend on.
        this.list.add(new Source(ORIGIN, origin, t.originWeight, 0, 0));
        int order = 0;
        for (String[] m : mirrors) {
            order++;
            // Entries equal to the origin or to an earlier mirror are skipped, so the first one
            // wins.
            boolean dup = m[0].equals(origin);
            for (Source s : this.list) {
                if (s.base.equals(m[0])) { dup = true; }
            }
            if (dup) { continue; }
            String host = m[0].replaceFirst("^https://", "").split("[/:]")[0].toLowerCase(Locale.ROOT);
            Matcher numbered = MIRROR_N.matcher(host);
            // Otherwise n is the entry's position in the input, counting skipped duplicates.
            int n = numbered.find() ? Integer.parseInt(numbered.group(1)) : order;
            this.list.add(new Source(MIRROR, m[0], Integer.parseInt(m[1]), n, this.list.size()));
        }
        this.lastAnyProgress = now();
    }

    PieceSources(String origin, List<String[]> mirrors) {
        this(origin, mirrors, new Tuning(), () -> System.nanoTime());
    }

    synchronized void setMirrorOnly(boolean mirrorOnly) {
        // The policy may change only while no request is running; mirror-only also turns
        // mirror-first off.
        if (!flights.isEmpty()) {
            throw new IllegalStateException("Set download policy before starting");
        }
        this.mirrorOnly = mirrorOnly;
        if (mirrorOnly) { mirrorFirst = false; }
    }

    // true when mirror-only downloading is unfinished and no mirror is left
    synchronized boolean mirrorsUnavailable() {
        if (!mirrorOnly || finished()) { return false; }
        for (Source s : list) {
            if (!s.isOrigin() && s.live()) { return false; }
        }
        return true;
    }

    synchronized void setMirrorFirst(boolean on) {
        mirrorFirst = on && !mirrorOnly;
        notifyAll();
    }

    synchronized boolean mirrorFirst() { return mirrorFirst; }

    private boolean mirrorCanServe(Job j) {
        for (Source s : list) {
            if (!s.isOrigin() && s.live() && !j.failedBy.containsKey(s)) { return true; }
        }
        return false;
    }

    // under mirror-first, the origin only takes pieces no mirror can serve
    private boolean allowed(Job j, Source s) {
        if (!mirrorFirst) { return true; }
        // Under mirror-first the origin takes a piece only once every live mirror has failed it.
        if (s.isOrigin()) { return !mirrorCanServe(j); }
        return !j.failedBy.containsKey(s);
    }

    private boolean originNeeded() {
        for (Job j : queue) {
            if (!mirrorCanServe(j)) { return true; }
        }
        return false;
    }

    long now() { return clock.getAsLong(); }
    private static long ms(long nanos) { return nanos / 1_000_000L; }
    private static long nanos(long ms) { return ms * 1_000_000L; }

    List<Source> all() { return Collections.unmodifiableList(list); }
    int mirrors() { return list.size() - 1; }
    Source origin() { return list.get(0); }

    synchronized void add(Object piece, long len) {
        Job j = new Job(piece, len);
        jobs.add(j); queue.add(j);
    }

    synchronized boolean finished() { return done == jobs.size(); }
    private int done;
    synchronized int doneCount() { return done; }

    synchronized List<Job> jobsForTest() { return new ArrayList<>(jobs); }
    synchronized List<Flight> flightsForTest() { return new ArrayList<>(flights); }
    synchronized int activeRequests() { return flights.size(); }

    private int cap(Source s) {
        // Example: a share of 1 allows 4 connections, and a share of 2 or more reaches
        // perSourceCap (8).
        return Math.max(1, Math.min(t.perSourceCap, s.share * 4));
    }

    private boolean fresh(Source s, long now) {
        return s.measured && ms(now - s.measuredAt) < t.measureStaleMs;
    }

    /**
     * Per-source connection targets. Unmeasured sources get probe slots,
     * measured ones one slot each, then unmeasured sources get some depth
     * from their share. Spare budget goes to measured sources by rate times
     * share, up to their cap; sources below 5% of the fastest rate get none.
     */
    synchronized Map<Source, Integer> targets() { return targets(now()); }

    private Map<Source, Integer> targets(long now) {
        Map<Source, Integer> tgt = new LinkedHashMap<>();
        List<Source> measured = new ArrayList<>();
        List<Source> unmeasured = new ArrayList<>();
        for (Source s : list) {
            tgt.put(s, 0);
            if (!usable(s, now)) { continue; }
            if (mirrorFirst && s.isOrigin() && !originNeeded()) {
                // mirror-first: the origin gets no slot while mirrors can serve every queued piece
                continue;
            }
            (fresh(s, now) ? measured : unmeasured).add(s);
        }
        measured.sort(Comparator.<Source>comparingDouble(s -> -s.rate * s.share)
                .thenComparingInt(s -> s.order));
        // origin first, then least recently used
        unmeasured.sort(Comparator.<Source, Boolean>comparing(s -> !s.isOrigin())
                .thenComparingLong(s -> s.lastTurn)
                .thenComparingInt(s -> s.order));

        List<Source> race = new ArrayList<>();
        int bud = t.budget;
        // Probe slots are limited only when sources outnumber the budget. Then at most probeSlots
        // unmeasured sources go first, measured ones follow, and any unmeasured sources left take
        // whatever budget remains.
        int slots = (measured.size() + unmeasured.size() > t.budget)
                ? Math.min(t.probeSlots, unmeasured.size()) : unmeasured.size();
        int ui = 0;
        for (int i = 0; i < slots && bud > 0; i++, bud--) { race.add(unmeasured.get(ui++)); }
        for (int i = 0; i < measured.size() && bud > 0; i++, bud--) { race.add(measured.get(i)); }
        for (; ui < unmeasured.size() && bud > 0; ui++, bud--) { race.add(unmeasured.get(ui)); }
        for (Source s : race) { tgt.put(s, 1); }
        // unmeasured sources with a slot get depth up to twice their share
        for (Source s : unmeasured) {
            if (bud <= 0) { break; }
            if (tgt.get(s) == 0) {
                continue;
            }
            // Less one, because the source already holds its race slot. Example: a share of 2
            // allows min(8, 4) = 4 in all.
            int lane = Math.min(cap(s), s.share * 2) - 1;
            int give = Math.min(lane, bud);
            tgt.put(s, tgt.get(s) + give);
            bud -= give;
        }
        List<Source> water = new ArrayList<>();
        for (Source s : measured) {
            // anything below 5% of the fastest measured rate gets no extra connections
            double fastest = 0;
            for (Source m : measured) { fastest = Math.max(fastest, m.rate); }
            if (tgt.get(s) > 0 && tgt.get(s) < cap(s) && (fastest <= 0 || s.rate >= fastest * 0.05)) { water.add(s); }
        }
        while (bud > 0 && !water.isEmpty()) {
            double totalScore = 0;
            // A rate below 1 counts as 1 so unrated sources still get a score.
            for (Source s : water) { totalScore += Math.max(1.0, s.rate) * s.share; }
            double pool = bud;
            int made = 0;
            Iterator<Source> it = water.iterator();
            while (it.hasNext() && bud > 0) {
                Source s = it.next();
                // Each round splits the remaining budget by score, rounded down and limited by the
                // cap. Example: with 6 slots left and scores 300 and 100, the sources get 4 and 1;
                // the next round has 1 slot, both shares round to 0, and the leftover pass below
                // hands it out.
                int give = Math.min((int) Math.floor(pool * Math.max(1.0, s.rate) * s.share / totalScore),
                        cap(s) - tgt.get(s));
                give = Math.min(give, bud);
                if (give > 0) {
                    tgt.put(s, tgt.get(s) + give);
                    bud -= give;
                    made += give;
                }
                // Sources at their cap leave the pool; together with the leftover pass this makes
                // sure the loop ends.
                if (tgt.get(s) >= cap(s)) { it.remove(); }
            }
            // every share rounded down to 0: hand out the leftovers one at a time so the loop ends
            if (made == 0) {
                Iterator<Source> it2 = water.iterator();
                while (it2.hasNext() && bud > 0) {
                    Source s = it2.next();
                    tgt.put(s, tgt.get(s) + 1);
                    bud--;
                    if (tgt.get(s) >= cap(s)) { it2.remove(); }
                }
            }
        }
        return tgt;
    }

    /** Starts the next request, or returns null when none may start now. */
    synchronized Flight next() {
        long now = now();
        if (closing || now < outageUntil) { return null; }
        if (flights.size() >= t.budget) { return null; }
        Map<Source, Integer> target = targets(now);
        // sources holding a reserved piece
        Set<Source> tailSources = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Job j : queue) {
            if (j.reservedFor != null && now < j.reservedUntil) { tailSources.add(j.reservedFor); }
        }
        // reserved sources first, then most connections owed below target,
        // then rate * share, then list order
        List<Source> ordered = new ArrayList<>(list);
        ordered.sort(Comparator.<Source>comparingInt(s -> tailSources.contains(s) ? 0 : 1)
                .thenComparingInt(s -> -(target.get(s) - s.active))
                .thenComparingDouble(s -> -(s.rate * s.share))
                .thenComparingInt(s -> s.order));
        for (Source s : ordered) {
            // a reserved source may exceed its target, but not its cap
            boolean tailOk = tailSources.contains(s) && s.active < cap(s);
            if (!usable(s, now) || (s.active >= target.get(s) && !tailOk)) { continue; }
            Job job = pick(s, now);
            if (job == null) { continue; }
            queue.remove(job);
            job.state = ACTIVE; job.reservedFor = null;
            Flight f = new Flight(job, s, now);
            // A piece that still has an owner when it starts again means two writers; the
            // invariant checker reports it.
            if (job.owner != null) { doubleWriters++; }
            job.owner = f;
            // With kept bytes the digest state carries over; with none it starts fresh.
            if (job.have == 0) { job.md = null; }
            flights.add(f);
            s.active++;
            s.lastTurn = now;
            maxActive = Math.max(maxActive, flights.size());
            return f;
        }
        return null;
    }

    private Job pick(Source s, long now) {
        for (Job j : queue) {
            if (!allowed(j, s)) { continue; }
            if (j.reservedFor == s && now < j.reservedUntil) { return j; }
        }
        for (Job j : queue) {
            if (!allowed(j, s)) { continue; }
            // Leave a piece to the source it is reserved for while the reservation lasts, unless
            // that source is no longer allowed to take it.
            if (j.reservedFor != null && j.reservedFor != s && now < j.reservedUntil && allowed(j, j.reservedFor)) { continue; }
            Long failedAt = j.failedBy.get(s);
            // A source that failed this piece in the last failForgetMs gives way to any other
            // source that can take it. It never retries within failRetryMs.
            if (failedAt != null && ms(now - failedAt) < t.failForgetMs) {
                if (someoneElseCan(j, s, now) || ms(now - failedAt) < t.failRetryMs) { continue; }
            }
            return j;
        }
        return null;
    }

    private boolean someoneElseCan(Job j, Source asking, long now) {
        for (Source o : list) {
            Long failedAt = j.failedBy.get(o);
            if (o == asking || !o.live() || !allowed(j, o) || (mirrorOnly && o.isOrigin())) { continue; }
            // Cooldown is ignored here: a live source that is only cooling down still counts as
            // able.
            if (failedAt == null || ms(now - failedAt) >= t.failForgetMs) { return true; }
        }
        return false;
    }

    synchronized void wrote(Flight f, int bytes) {
        long now = now();
        Job j = f.job;
        // Bytes from a flight that no longer owns the piece are not counted toward it; they are
        // only recorded as a second writer.
        if (j.owner != f) { doubleWriters++; return; }
        j.have += bytes;
        final long got = bytes;
        j.from.merge(f.source, got, Long::sum);
        f.source.bytes.addAndGet(got);
        if (f.firstByte < 0) {
            f.firstByte = now;
            double first = ms(now - f.started);
            f.source.ttfbMs = f.source.ttfbMs == 0 ? first : 0.7 * f.source.ttfbMs + 0.3 * first;
        }
        f.lastProgress = now; f.source.lastProgress = now; lastAnyProgress = now;
        // Any byte resets the global backoff, so the next outage starts again at 1 s.
        outageBackoff = 0;
    }

    /** Commits a completed piece. Returns false if the flight no longer owns it. */
    synchronized boolean complete(Flight f) {
        long now = now();
        Job j = f.job;
        // Ownership is read before release, which clears the flight from the running list.
        boolean mine = j.owner == f && j.state == ACTIVE;
        release(f);
        if (!mine) { return false; }
        j.state = DONE; j.owner = null; j.md = null;
        j.completions++;
        done++;
        f.source.errorsInRow = 0; f.source.cooldownMs = 0;
        measureWhole(f, now);
        notifyAll();
        return true;
    }

    /** Result of failed(): how long to back off, and a fatal reason or null. */
    static final class After {
        final long backoffMs;
        final String fatal;
        After(long backoffMs, String fatal) { this.backoffMs = backoffMs; this.fatal = fatal; }
    }

    synchronized After failed(Flight f, int outcome, LongConsumer bytesLost) {
        long now = now();
        Job j = f.job;
        boolean mine = j.owner == f && j.state == ACTIVE;
        release(f);
        // A flight that lost its piece changes nothing and causes no backoff.
        if (!mine) { return new After(0, null); }
        j.owner = null; j.state = QUEUED;
        Source s = f.source;
        boolean kept = j.have > 0;  // kept bytes return to the queue front
        String fatal = null; long backoff = 0;
        if (outcome == STOPPED && f.stop == STOP_RESCUE) {
            // The rescuing source has the piece reserved for reserveMs, and next() serves it
            // first.
            j.reservedFor = f.rescueTo; j.reservedUntil = now + nanos(t.reserveMs);
            j.rescues++; j.lastSwitch = now;
            if (j.wholeFromOne) { startOver(j, bytesLost); }
            kept = true; // a rescued piece always goes back first
        } else if (outcome == STOPPED && (f.stop == STOP_PAUSE || f.stop == STOP_SESSION)) {
            // paused or session stop: not the source's fault, no strike
            if (j.wholeFromOne) { startOver(j, bytesLost); }
        } else if (outcome == MISMATCH) {
            // Blame goes to the source only when it supplied every byte of the piece. A mirror is
            // dropped at once; the origin is fatal only after maxOriginMismatches such mismatches.
            if (j.from.size() == 1 && j.from.containsKey(s)) {
                if (s.isOrigin()) {
                    // the origin is only fatal after repeated mismatches
                    j.originMismatches++;
                    if (j.originMismatches >= t.maxOriginMismatches) {
                        fatal = "the game server's own part did not match its list";
                    }
                } else {
                    drop(s, "mismatch");
                }
                j.failedBy.put(s, now); j.wholeFromOne = false;
            } else {
                // With several sources the bad one can't be told apart, so later attempts restart
                // from zero on any stop until the piece passes whole from one source.
                j.wholeFromOne = true; // mixed sources: the culprit is unknown
            }
            j.failures++;
            startOver(j, bytesLost);
        } else { // ERROR, or a stalled flight
            // When nobody has delivered a byte for outageMs, the fault is taken as the network's.
            // Starts stop globally with a backoff of 1, 2, 4 then 8 s, and no source gets a strike
            // or a cooldown.
            boolean outage = ms(now - lastAnyProgress) >= t.outageMs;
            j.failedBy.put(s, now);
            if (outage) {
                // nothing arrived from anyone: back off globally instead of blaming the source
                outageBackoff = outageBackoff == 0 ? 1_000 : Math.min(t.outageBackoffMaxMs, outageBackoff * 2);
                outageUntil = now + nanos(outageBackoff);
                backoff = outageBackoff;
                if (ms(now - lastAnyProgress) >= t.giveUpMs) {
                    fatal = "nothing has arrived for " + (t.giveUpMs / 1000) + " s";
                }
            } else {
                j.failures++;
                s.errorsInRow++;
                // The cooldown doubles per error in a row: 1, 2, 4, 8, 16 s. The origin waits at
                // most 2 s, and only mirrors are dropped after dropAfterErrors.
                s.cooldownMs = s.cooldownMs == 0 ? t.cooldownMs : Math.min(t.cooldownMaxMs, s.cooldownMs * 2);
                s.cooldownUntil = now + nanos(s.isOrigin() ? Math.min(s.cooldownMs, 2_000) : s.cooldownMs);
                if (!s.isOrigin() && s.errorsInRow >= t.dropAfterErrors) { drop(s, "unreachable"); }
            }
            if (j.wholeFromOne) { startOver(j, bytesLost); }
        }
        // Under mirror-first a piece may fail once more per mirror before the run gives up,
        // because each mirror can try it in turn.
        if (fatal == null && j.failures >= t.maxPieceFailures + (mirrorFirst ? mirrors() : 0)) {
            fatal = "a part kept failing";
        }
        if (kept) { queue.addFirst(j); } else { queue.addLast(j); }
        notifyAll();
        return new After(backoff, fatal);
    }

    // discards the piece's bytes and takes them back from the source counters
    private void startOver(Job j, LongConsumer bytesLost) {
        // Bytes that are discarded are taken back from the source totals, so the counters only
        // hold bytes that were kept.
        for (Map.Entry<Source, Long> e : j.from.entrySet()) { e.getKey().bytes.addAndGet(-e.getValue()); }
        if (bytesLost != null && j.have > 0) { bytesLost.accept(j.have); }
        j.from.clear(); j.have = 0; j.md = null;
    }

    private void drop(Source s, String why) { // the origin is never dropped
        if (s.isOrigin()) { return; }
        s.state = "dropped";
        s.why = why;
    }

    private void release(Flight f) {
        // active is lowered only when the flight was still listed, so releasing twice cannot make
        // it negative.
        if (flights.remove(f)) { f.source.active--; }
    }

    private void measureWhole(Flight f, long now) {
        if (f.firstByte < 0) { return; }
        // Counts only the bytes this flight fetched, timed from its first byte so connection setup
        // is left out. Example: 3,000,000 bytes over 1,500 ms gives 2,000,000 B/s.
        long bytes = f.job.len - f.startAt;
        long ms = ms(now - f.firstByte);
        if (bytes > 0 && ms > 0) { sample(f.source, bytes, ms, now); }
    }

    private void sample(Source s, long bytes, long ms, long at) {
        double rate = bytes * 1000d / ms;
        // Smoothed 0.7 old to 0.3 new; a rate of 0 means no sample yet. A source counts as
        // measured once 256 KiB or 1.5 s of samples have built up. It stays measured, and fresh()
        // makes it go stale.
        s.rate = s.rate == 0 ? rate : 0.7 * s.rate + 0.3 * rate;
        s.sampleBytes += bytes; s.sampleMs += ms;
        if (s.sampleBytes >= t.measureMinBytes || s.sampleMs >= t.measureMinMs) {
            s.measured = true; s.measuredAt = at;
        }
    }

    /**
     * Watchdog, called once per tick. Samples source rates and returns the
     * flights to stop: stalled ones and ones another source would beat.
     */
    synchronized List<Flight> monitor() {
        long now = now();
        // Uses the real time since the last call so late ticks don't inflate the rate. The first
        // call falls back to tickMs, and the floor of 1 keeps the division defined.
        long tickMs = lastMonitor == 0 ? t.tickMs : Math.max(1, ms(now - lastMonitor));
        lastMonitor = now;
        List<Flight> stops = new ArrayList<>();
        Map<Source, long[]> rateSum = new IdentityHashMap<>();
        for (Flight f : flights) {
            long got = f.job.have;
            // Only flights that have had a first byte and are not stopped feed the rate, and ticks
            // with no progress count as zero. The sample is the mean per flight. Example: two
            // flights getting 100,000 and 0 bytes in 250 ms give 200,000 B/s.
            if (f.firstByte >= 0 && !f.stopped()) {
                // zero-progress ticks count too
                long[] rs = rateSum.computeIfAbsent(f.source, k -> new long[2]);
                rs[0] += Math.max(0, got - f.tickGot);
                rs[1]++;
            }
            f.tickGot = got;
            f.window.addLast(new long[] { now, got });
            // At least two samples are kept so recentRate always has a base to measure from.
            while (f.window.size() > 2 && ms(now - f.window.peekFirst()[0]) > t.rateWindowMs) { f.window.pollFirst(); }
        }
        // one sample per source per tick: the mean progress of its flights
        for (Map.Entry<Source, long[]> e : rateSum.entrySet()) {
            long[] rs = e.getValue();
            if (rs[1] > 0) { sample(e.getKey(), rs[0] / rs[1], tickMs, now); }
        }
        boolean alive = ms(now - lastAnyProgress) < t.aliveWindowMs;
        for (Flight f : flights) {
            if (f.stopped()) { continue; }
            if (ms(now - f.started) < t.graceMs) { continue; }
            long dry = ms(now - f.lastProgress);
            long limit = f.firstByte < 0 ? t.firstByteMs : t.stallMs;
            // A quiet flight is stopped only when the quiet is its own: others are receiving, or
            // another source has room to take the piece.
            if (dry >= limit && ((alive && othersReceiving(f, now)) || helperWaiting(f, now))) {
                // stalled while others receive or another source could take it
                f.stop = STOP_STALL; stops.add(f);
                continue;
            }
            Source to = rescuer(f, now);
            if (to != null) { f.stop = STOP_RESCUE; f.rescueTo = to; stops.add(f); }
        }
        if (!stops.isEmpty()) { notifyAll(); }
        return stops;
    }

    /** True if another source with a free slot could take the stalled flight's piece. */
    private boolean helperWaiting(Flight stalled, long now) {
        if (flights.size() >= t.budget) { return false; }
        for (Source s : list) {
            if (s == stalled.source || !usable(s, now) || !allowed(stalled.job, s) || s.active >= cap(s)) {
                continue;
            }
            if (mirrorFirst && !s.isOrigin() && !stalled.job.failedBy.containsKey(s)) {
                return true;
            }
            if (s.isOrigin() && !stalled.source.isOrigin() && s.active == 0 && !stalled.job.failedBy.containsKey(s)) {
                // an idle origin that has not failed this piece
                return true;
            }
            long age = ms(now - s.lastProgress);
            if (fresh(s, now) && s.rate > 0 && s.lastProgress != 0
                    && age < t.measureStaleMs / 6) {
                return true;
            }
        }
        return false;
    }

    private boolean othersReceiving(Flight stalled, long now) {
        for (Flight f : flights) {
            if (f != stalled && !f.stopped() && ms(now - f.lastProgress) < t.aliveWindowMs && f.firstByte >= 0) {
                return true;
            }
        }
        return false;
    }

    // a measured source that would finish the piece clearly sooner, or null
    private Source rescuer(Flight f, long now) {
        Job j = f.job;
        // Rescues are limited to maxRescues per piece and spaced rescueCooldownMs apart, and they
        // need a flight that has had its first byte.
        if (j.rescues >= t.maxRescues || ms(now - j.lastSwitch) < t.rescueCooldownMs || f.firstByte < 0) { return null; }
        long remaining = j.len - j.have;
        double current = recentRate(f, now);
        if (current <= 0 || ms(now - f.lastProgress) >= t.aliveWindowMs) { return null; } // dead flights are the stall check's job
        // stayMs and bestBar are both in milliseconds.
        double stayMs = remaining * 1000d / current;
        double bestBar = Double.MAX_VALUE; Source best = null;
        for (Source o : list) {
            if (o == f.source || !usable(o, now) || !allowed(j, o)) { continue; }
            if (!fresh(o, now) || o.rate <= 0) { continue; } // only measured sources can rescue
            Long failedAt = j.failedBy.get(o);
            // A source that failed this piece within five times failRetryMs can't rescue it.
            if (failedAt != null && ms(now - failedAt) < t.failRetryMs * 5) { continue; }
            // The cost is first-byte time (or switchCostMs while none is known), plus the wait for
            // a slot, plus the transfer of the remaining bytes at the measured rate.
            double cost = (o.ttfbMs > 0 ? o.ttfbMs : t.switchCostMs) + waitForSlot(o, now)
                    + remaining * 1000d / o.rate;
            if (cost < bestBar) { bestBar = cost; best = o; }
        }
        if (best == null) { return null; }
        // Rescue only when staying would take more than rescueRatio times the switch and would
        // also save at least rescueMinGainMs. Example: 8,000,000 bytes left at 100,000 B/s is
        // 80,000 ms; a source at 1,000,000 B/s with a 500 ms first byte costs 8,500 ms; 80,000
        // exceeds 17,000 and saves 71,500, so it rescues.
        if (stayMs <= t.rescueRatio * bestBar || stayMs - bestBar < t.rescueMinGainMs) { return null; }
        return best;
    }

    // estimated ms until the source has a free slot
    private double waitForSlot(Source s, long now) {
        if (s.active < cap(s)) { return 0; }
        double soonest = Double.MAX_VALUE;
        for (Flight f : flights) {
            if (f.source != s || f.stopped()) { continue; }
            double r = recentRate(f, now);
            double eta = r <= 0 ? Double.MAX_VALUE : 1000d * (f.job.len - f.job.have) / r;
            soonest = Math.min(soonest, eta);
        }
        // With no estimate, a full source is charged 1,000,000 ms, so it seldom wins.
        return soonest == Double.MAX_VALUE ? 1_000_000 : soonest;
    }

    private boolean usable(Source s, long now) {
        return (!mirrorOnly || !s.isOrigin()) && s.live() && now >= s.cooldownUntil;
    }

    // bytes per second over the flight's sample window
    private double recentRate(Flight f, long now) {
        long[] head = f.window.peekFirst();
        long got = f.job.have;
        if (head == null) { return 0; }
        long windowMs = ms(now - head[0]);
        return windowMs <= 0 ? 0 : 1000d * (got - head[1]) / windowMs;
    }

    /** Asks every running flight to stop and lets no new one start. */
    synchronized List<Flight> stopAll(int why) {
        // closing is never cleared, so next() returns null from here on.
        closing = true;
        List<Flight> stops = new ArrayList<>();
        for (Flight f : flights) {
            if (!f.stopped()) { f.stop = why; stops.add(f); }
        }
        notifyAll();
        return stops;
    }

    synchronized long quietMs() { return ms(now() - lastAnyProgress); }

    /** Waits until notified or the timeout passes. Callers re-check their own conditions. */
    synchronized void await(long timeoutMs) throws InterruptedException {
        // wait(0) would block until notified, so the timeout is at least 1 ms.
        wait(Math.max(1, timeoutMs));
    }

    private boolean closing;

    /** Screen tick: refreshes every source's displayed rate from the byte counters. */
    synchronized void tick(long now) {
        for (Source s : list) {
            long cur = s.bytes.get();
            if (s.uiAt == 0) { s.uiAt = now; s.uiBytes = cur; continue; }
            // The rate formula treats now here as milliseconds, unlike now(), which is in
            // nanoseconds.
            if (now - s.uiAt >= 1_000) {
                // The counters can fall when bytes are discarded, so a negative change counts as
                // zero.
                double rate = Math.max(0, cur - s.uiBytes) * 1000d / (now - s.uiAt);
                s.uiRate = s.uiRate == 0 ? rate : 0.6 * s.uiRate + 0.4 * rate;
                s.uiAt = now; s.uiBytes = cur;
            }
        }
    }

    /** True if the source has at least one live request. */
    synchronized boolean busy(Source s) {
        return s.active > 0;
    }

    /** Returns a description of the first broken invariant, or null. */
    synchronized String checkInvariants() {
        Map<Job, Integer> perJob = new HashMap<>();
        for (Flight f : flights) { perJob.merge(f.job, 1, Integer::sum); }
        for (Job j : jobs) {
            int inQueue = 0;
            for (Job q : queue) { if (q == j) { inQueue++; } }
            if (inQueue > 1) { return "a piece is queued " + inQueue + " times"; }
            if (j.state == QUEUED && inQueue != 1) { return "a queued piece is not in the queue"; }
            if (j.state != QUEUED && inQueue != 0) { return "a piece in the queue is not queued"; }
            if (j.completions > 1) { return "a piece completed twice"; }
            if (j.state == ACTIVE && (j.owner == null || !flights.contains(j.owner))) {
                return "an active piece has no flight";
            }
            if (perJob.getOrDefault(j, 0) > 1) { return "a piece has two flights"; }
        }
        if (doubleWriters > 0) { return "a second writer was seen"; }
        int active = 0;
        for (Source s : list) {
            if (s.active < 0) { return "negative connections"; }
            active += s.active;
        }
        if (active != flights.size()) { return "connection counts disagree"; }
        return null;
    }
}
