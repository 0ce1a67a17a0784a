package net.cyrevex.files;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Transfer side of the full-game download.
 *
 * Worker threads take flights from PieceSources, fetch the remaining byte range of each piece, write it
 * into the piece's file channel and check the piece's SHA-256. A watcher thread aborts requests that
 * PieceSources flags by closing their sockets and connection.
 */
final class PieceDownload {

    /** Callbacks into the caller. */
    interface Host {
        boolean stopRequested();

        /** called once a piece has been verified and completed */
        void verified(Piece piece);
    }

    /** Opens one ranged request; the sockets it creates are added to {@code socketsOut}. */
    interface Opener {
        HttpURLConnection open(String url, String range, List<Socket> socketsOut, int connectMs, int readMs)
            throws IOException;
    }

    /** A part of a game file and the channel it is written to. */
    static final class Piece {
        /** the game file the part sits inside */
        final String name;
        final String path;
        final long start;
        final long len;
        final long fileSize;
        final String sha256;
        final FileChannel ch;
        final Object key;

        Piece(String name, String path, long start, long len, long fileSize, String sha256,
              FileChannel ch, Object key) {
            this.name = name;
            this.path = path;
            this.start = start;
            this.len = len;
            this.fileSize = fileSize;
            this.sha256 = sha256;
            this.ch = ch;
            this.key = key;
        }
    }

    private final PieceSources src;
    private final String release;
    private final Host host;
    /** bytes written in this session; taken back when a piece fails */
    private final AtomicLong done;
    /** bytes moved in this session */
    private final AtomicLong moved;
    private final Opener opener;

    PieceDownload(PieceSources src, String release, Host host, AtomicLong done, AtomicLong moved, Opener opener) {
        this.src = src;
        this.release = release;
        this.host = host;
        this.done = done;
        this.moved = moved;
        this.opener = opener;
    }

    private final AtomicReference<String> fatal = new AtomicReference<>();
    /** All threads stop once this is set. */
    private volatile boolean stopping;
    /** Set when the work ended because the host asked to stop, not because it failed. */
    private volatile boolean paused;

    /** Request counters for the caller. */
    final AtomicInteger aborts = new AtomicInteger();
    final AtomicInteger inRequest = new AtomicInteger();
    final AtomicInteger maxInRequest = new AtomicInteger();

    /** Thrown when a flight or the whole download was stopped. */
    static final class Stopped extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Stopped() {
            super("stopped");
        }
    }

    /**
     * Downloads all pieces with {@code budget} worker threads and one watcher thread. Blocks until the
     * workers have ended; {@code onDone} runs when the last worker finishes.
     */
    void run(Runnable onDone) throws IOException {
        PieceSources.Tuning tuning = src.t;
        int threads = tuning.budget;
        CountDownLatch all = new CountDownLatch(threads);
        AtomicInteger remaining = new AtomicInteger(threads);
        AtomicReference<Throwable> error = new AtomicReference<>();
        // runs onDone once the last worker has ended
        Runnable oneDone = () -> {if (remaining.decrementAndGet() == 0) onDone.run();};
        List<Thread> workers = new ArrayList<>();
        for (int i = 0; i < threads; i++) {
            Thread t = new Thread(() -> {
                try {
                    work();
                } catch (Throwable e) {
                    // Only the first error is kept; setting stopping makes the other workers leave
                    // their loops.
                    error.compareAndSet(null, e);
                    stopping = true;
                } finally {
                    oneDone.run();
                    all.countDown();
                }
            }, "wan-full-" + i);
            // Workers still busy after the bounded wait below must not keep the process alive.
            t.setDaemon(true);
            workers.add(t);
        }
        Thread watcher = new Thread(this::watch, "wan-full-watch");
        watcher.setDaemon(true);
        for (Thread t : workers) t.start();
        watcher.start();
        try {
            // Waking every tick lets a stop set by a worker or the watcher end the wait early.
            while (!all.await(tuning.tickMs, TimeUnit.MILLISECONDS) && !stopping) {
            }
            if (stopping) {
                // STOP_PAUSE is used when the host asked to stop and STOP_SESSION on failure or shutdown.
                abortAll(PieceSources.STOP_SESSION);
                // give aborted requests time to return
                all.await(tuning.connectTimeoutMs + tuning.readTimeoutMs + 5000, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            stopping = true;
            abortAll(PieceSources.STOP_SESSION);
        } finally {
            // Set on every path so the watcher's loop ends even after a normal finish.
            stopping = true;
            watcher.interrupt();
            try {
                watcher.join(2000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        if (error.get() != null) {
            throw new IOException("The download stopped: " + error.get(), error.get());
        }
        if (fatal.get() != null) throw new IOException(fatal.get());
        // A stop request only counts as a pause when pieces are still missing; a finished download
        // returns normally.
        if ((paused || host.stopRequested()) && !src.finished()) throw new Stopped();
        if (!src.finished()) {
            throw new IOException("Some parts of the game did not arrive. It will try again.");
        }
    }

    /**
     * Polls every tick: handles a stop request, aborts the flights PieceSources flags, and gives up when
     * nothing has arrived for too long.
     */
    private void watch() {
        PieceSources.Tuning tuning = src.t;
        while (!stopping) {
            try {
                Thread.sleep(tuning.tickMs);
            } catch (InterruptedException e) {
                return;
            }
            if (host.stopRequested()) {
                // Paused is set before stopping so run() throws Stopped instead of reporting a
                // failure.
                paused = true;
                stopping = true;
                abortAll(PieceSources.STOP_PAUSE);
                return;
            }
            for (PieceSources.Flight f : src.monitor()) abort(f);
            // nothing has arrived within giveUpMs
            if (!src.finished() && src.quietMs() >= tuning.giveUpMs) {
                fatal.compareAndSet(null, "Nothing has arrived for " + tuning.giveUpMs / 1000
                    + " s. It will try again.");
                stopping = true;
                abortAll(PieceSources.STOP_SESSION);
                break;
            }
        }
    }

    private void abortAll(int reason) {
        for (PieceSources.Flight f : src.stopAll(reason)) abort(f);
    }

    private void abort(PieceSources.Flight f) {
        Runnable a = f.abort;
        // The handler exists only while a request is open, so flights outside that window are
        // neither aborted nor counted.
        if (a != null) {
            aborts.incrementAndGet();
            a.run();
        }
    }

    /** Worker loop: takes flights from PieceSources until stopping. */
    private void work() throws InterruptedException {
        PieceSources.Tuning tuning = src.t;
        while (!stopping) {
            if (host.stopRequested()) {
                paused = true;
                stopping = true;
                return;
            }
            if (src.mirrorsUnavailable()) {
                fatal.compareAndSet(null, "Download mirrors unavailable. Please try again.");
                stopping = true;
                return;
            }
            PieceSources.Flight f = src.next();
            if (f == null) {
                // Nothing to take now; wait unless everything is finished.
                if (src.finished()) {
                    stopping = true;
                    return;
                }
                // Waits at most 200 ms so stop requests and mirror failures are noticed quickly.
                src.await(Math.min(200L, tuning.tickMs));
                continue;
            }
            fly(f);
        }
    }

    /** Runs one flight and reports its outcome to PieceSources. */
    private void fly(PieceSources.Flight f) throws InterruptedException {
        PieceSources.Job job = f.job;
        Piece piece = (Piece) job.piece;
        // Failure codes: STOPPED when the flight was stopped, MISMATCH on a digest mismatch, and
        // ERROR on an I/O error not caused by a stop.
        int failure = PieceSources.STOPPED;
        try {
            // A running digest is reused only when the job already holds bytes. fetch then
            // continues it from f.startAt instead of rehashing.
            if (job.md == null || job.have == 0) job.md = sha256();
            if (fetch(f, piece, f.startAt, job.md)) {
                if (src.complete(f)) host.verified(piece);
                return;
            }
            // digest mismatch
            failure = PieceSources.MISMATCH;
        } catch (Stopped e) {
            // reported as stopped
        } catch (IOException e) {
            // An I/O error raised after the flight was stopped stays reported as stopped.
            if (!f.stopped()) failure = PieceSources.ERROR;
        } catch (RuntimeException e) {
            // mark the flight failed before rethrowing
            stopFlight(f, PieceSources.STOP_SESSION);
            // The callback takes back from done the byte count PieceSources passes to it.
            src.failed(f, PieceSources.STOPPED, n -> done.addAndGet(-n));
            throw e;
        }
        PieceSources.After after = src.failed(f, failure, n -> done.addAndGet(-n));
        if (after.fatal != null) {
            fatal.compareAndSet(null, "A part of " + piece.name + " kept failing (" + after.fatal + "). It will try again.");
            stopping = true;
            abortAll(PieceSources.STOP_SESSION);
            return;
        }
        // An interrupt during the backoff propagates and ends this worker with an error.
        if (after.backoffMs > 0) Thread.sleep(after.backoffMs);
    }

    /**
     * Fetches the rest of a piece from the flight's source, writes it into the piece's channel and returns
     * whether the piece's SHA-256 matches. If nothing is left to fetch, only the digest is checked.
     */
    private boolean fetch(PieceSources.Flight f, Piece piece, long startAt, MessageDigest md) throws IOException {
        PieceSources.Tuning tuning = src.t;
        long off = startAt;
        // Nothing left to fetch means the digest already covers the whole piece.
        if (off >= piece.len) return hex(md.digest()).equals(piece.sha256);

        String url = f.source.base + piece.path + "?r=" + release;
        long pos = piece.start + off;
        // The range end is inclusive. For example, start 1000, len 500 and off 200 request
        // bytes=1200-1499.
        long end = piece.start + piece.len - 1;
        Sockets sockets = new Sockets();
        maxInRequest.accumulateAndGet(inRequest.incrementAndGet(), Math::max);
        HttpURLConnection conn;
        try {
            conn = opener.open(url, "bytes=" + pos + "-" + end, sockets, (int) tuning.connectTimeoutMs,
                (int) tuning.readTimeoutMs);
        } catch (IOException | RuntimeException e) {
            // The finally block below is not reached yet, so the counter is decremented here.
            inRequest.decrementAndGet();
            throw e;
        }
        // From here on the watcher can abort the request.
        f.abort = () -> {
            sockets.closeAll();
            try {conn.disconnect();} catch (RuntimeException ignored) {}
        };
        try {
            // Covers a stop that happened before the handler was set, when the watcher found no
            // handler.
            if (f.stopped()) throw new Stopped();
            int status = conn.getResponseCode();
            // Only 206 is accepted, so a 200 carrying the whole file is rejected.
            if (status != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + status + " instead of part of " + piece.name);
            }
            String contentRange = conn.getHeaderField("Content-Range");
            Matcher m = contentRange == null ? null : CONTENT_RANGE.matcher(contentRange);
            // Content-Range must repeat the requested range exactly, and its total must equal
            // fileSize unless it is "*".
            if (m == null || !m.matches()
                || Long.parseLong(m.group(1)) != pos || Long.parseLong(m.group(2)) != end
                || !"*".equals(m.group(3)) && Long.parseLong(m.group(3)) != piece.fileSize) {
                throw new IOException("the wrong part of " + piece.name + " (" + contentRange + ")");
            }
            long cl = conn.getContentLengthLong();
            // A length of -1 means none was sent and is accepted.
            if (cl >= 0 && cl != end - pos + 1) {
                throw new IOException("the wrong length for part of " + piece.name);
            }
            byte[] buf = new byte[64 * 1024];
            try (InputStream in = conn.getInputStream()) {
                while (off < piece.len) {
                    if (f.stopped()) throw new Stopped();
                    // a stop request ends this flight as paused
                    if (host.stopRequested()) {
                        stopFlight(f, PieceSources.STOP_PAUSE);
                        throw new Stopped();
                    }
                    // Never reads past the end of the piece, even if the server sends more.
                    int max = (int) Math.min(buf.length, piece.len - off);
                    int n = in.read(buf, 0, max);
                    if (n < 0) break;
                    if (f.stopped()) throw new Stopped();
                    ByteBuffer bb = ByteBuffer.wrap(buf, 0, n);
                    long to = piece.start + off;
                    // The positional write does not move the channel's position. It loops because
                    // a single write may take only part of the buffer.
                    while (bb.hasRemaining()) {
                        to += piece.ch.write(bb, to);
                    }
                    md.update(buf, 0, n);
                    off += n;
                    src.wrote(f, n);
                    done.addAndGet(n);
                    moved.addAndGet(n);
                }
            }
            // A body that ends early fails the flight as an I/O error.
            if (off < piece.len) throw new IOException("part of " + piece.name + " stopped arriving");
            return hex(md.digest()).equals(piece.sha256);
        } finally {
            // Clearing the handler first keeps the watcher from closing sockets this block is
            // already closing.
            f.abort = null;
            inRequest.decrementAndGet();
            for (Socket s : sockets) try {s.close();} catch (IOException ignored) {}
            conn.disconnect();
        }
    }

    private static void stopFlight(PieceSources.Flight f, int reason) {
        // keep the first stop reason
        if (f.stop == PieceSources.RUN) f.stop = reason;
    }

    static Opener opener(String userAgent) {
        return opener(userAgent, null);
    }

    /**
     * Opens ranged requests with the given User-Agent. For HTTPS the sockets are recorded so that an abort
     * can close them; {@code security} replaces the connection's default socket factory when given.
     */
    static Opener opener(String userAgent, SSLSocketFactory security) {
        return (url, range, made, connectMs, readMs) -> {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn instanceof HttpsURLConnection) {
                HttpsURLConnection tls = (HttpsURLConnection) conn;
                // Every socket from the default or the given factory is recorded, so an abort can
                // close it.
                tls.setSSLSocketFactory(recording(security == null ? tls.getSSLSocketFactory() : security, made));
            }
            conn.setConnectTimeout(connectMs);
            conn.setReadTimeout(readMs);
            conn.setUseCaches(false);
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setRequestProperty("Range", range);
            conn.setRequestProperty("Accept-Encoding", "identity");
            return conn;
        };
    }

    /** Wraps a factory so that every socket it creates is added to {@code made}. */
    static SSLSocketFactory recording(SSLSocketFactory base, List<Socket> made) {
        return new SSLSocketFactory() {
            @Override public String[] getDefaultCipherSuites() {return base.getDefaultCipherSuites();}
            @Override public String[] getSupportedCipherSuites() {return base.getSupportedCipherSuites();}
            @Override public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
                // layered socket: record the underlying socket too
                if (socket != null) made.add(socket);
                return keep(base.createSocket(socket, host, port, autoClose));
            }
            @Override public Socket createSocket() throws IOException {return keep(base.createSocket());}
            @Override public Socket createSocket(String host, int port) throws IOException {return keep(base.createSocket(host, port));}
            @Override public Socket createSocket(String host, int port, InetAddress localAddr, int localPort) throws IOException {
                return keep(base.createSocket(host, port, localAddr, localPort));
            }
            @Override public Socket createSocket(InetAddress host, int port) throws IOException {return keep(base.createSocket(host, port));}
            @Override public Socket createSocket(InetAddress host, int port, InetAddress localAddr, int localPort) throws IOException {
                return keep(base.createSocket(host, port, localAddr, localPort));
            }
            private Socket keep(Socket s) {made.add(s); return s;}
        };
    }

    /** Socket list that also closes sockets added after {@link #closeAll()}. */
    static final class Sockets extends CopyOnWriteArrayList<Socket> {
        private static final long serialVersionUID = 1L;
        private volatile boolean closed;

        /**
         * A socket created after closeAll is closed at once, so an aborted connection cannot open
         * a live one late.
         */
        @Override public boolean add(Socket socket) {
            boolean added = super.add(socket);
            if (closed) quietClose(socket);
            return added;
        }

        void closeAll() {
            closed = true;
            for (Socket socket : this) quietClose(socket);
        }

        private static void quietClose(Socket socket) {
            try { socket.close(); }
            catch (IOException ignored) {}
        }
    }

    /** Content-Range: first byte, last byte, and the total length or * */
    private static final Pattern CONTENT_RANGE =
        Pattern.compile("^\\s*bytes\\s+(\\d{1,18})-(\\d{1,18})/(\\d{1,18}|\\*)\\s*$");

    static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Without SHA-256 this becomes unchecked; fly marks the flight failed and the worker
            // ends with it.
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] digest) {
        StringBuilder sb = new StringBuilder(digest.length * 2);
        // Produces lower-case hex, e.g. 0x0a gives "0a". piece.sha256 is compared with equals, so
        // it must be lower case to match.
        for (byte b : digest) sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        return sb.toString();
    }
}
