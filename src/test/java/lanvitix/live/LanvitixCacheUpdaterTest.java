/*
 * Tests LanvitixCacheUpdater.update(verify, force) on a per-test cache root against the site that
 * StandInSite serves for the whole class. The tests check each Result, the version marker, files
 * kept in LIVE, the update lock, the install journal with its rollback, and resumed downloads. The
 * helpers build a Config, a listener that keeps log lines in log, and optionally a DirectoryMover
 * that fails when the downloaded LIVE moves in. remote is the site's trimmed cache_version.txt,
 * which the marker must equal after a good update.
 */
package lanvitix.live;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lanvitix.StandInSite;
import lanvitix.live.LanvitixCacheUpdater.Result;

class LanvitixCacheUpdaterTest {
    @TempDir
    static Path siteTemp;
    static StandInSite site;
    static String remote;

    @TempDir
    Path root;
    /**
     * Filled by every updater's listener; JUnit makes a new instance for each test method, so it
     * does not carry over between tests.
     */
    private final StringBuilder log = new StringBuilder();

    @BeforeAll
    static void serve() throws Exception {
        site = new StandInSite(siteTemp);
        remote = StandInSite.read(site.dir.resolve("cache_version.txt")).trim();
    }

    @AfterAll
    static void stop() {
        site.close();
    }

    @Test
    void installsTheCacheThenFindsItCurrent() throws Exception {
        assertEquals(Result.UPDATED, update(false, false));
        assertEquals(remote, marker());
        assertEquals(65536, Files.size(live("main_file_cache.dat2")));
        assertEquals(512, Files.size(root.resolve("cache/support.dat")));
        assertEquals(Result.CURRENT, update(false, false));
    }

    @Test
    void lineOrderLatestAndSourceLeaveTheIdentityAlone() throws Exception {
        update(false, false);
        // Reversed lines plus latest and source keys must still count as the same cache, and after
        // the run the marker again equals the server's text.
        List<String> lines = new ArrayList<>(Arrays.asList(remote.split("\n")));
        Collections.reverse(lines);
        lines.add("latest=1");
        lines.add("source=elsewhere");
        Files.write(root.resolve(LanvitixCacheUpdater.VERSION_FILE), lines);
        assertEquals(Result.CURRENT, update(false, false));
        assertEquals(remote, marker());
    }

    @Test
    void clientFilesAndPreferencesSurviveAnUpdate() throws Exception {
        update(false, false);
        Files.write(live("preferences.dat"), new byte[]{1, 2, 3});
        Files.createDirectories(live("screenshots"));
        Files.write(live("screenshots/one.png"), new byte[]{4});
        // Setting dat2sha256 to 64 zero digits makes the local identity differ from the server's,
        // forcing an UPDATED run; preferences.dat and the screenshots folder must survive it byte
        // for byte.
        Files.write(root.resolve(LanvitixCacheUpdater.VERSION_FILE),
                remote.replaceAll("dat2sha256=\\w+", "dat2sha256=" + String.format("%064d", 0)).getBytes(StandardCharsets.UTF_8));
        assertEquals(Result.UPDATED, update(false, false));
        assertEquals(remote, marker());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(live("preferences.dat")));
        assertArrayEquals(new byte[]{4}, Files.readAllBytes(live("screenshots/one.png")));
    }

    @Test
    void versionServerDownGivesUnverifiedOrAnException() throws Exception {
        // With the version file unreachable, an empty root gives an IOException, while an
        // installed cache gives UNVERIFIED.
        assertThrows(IOException.class, () -> updater("missing.txt", zip(), null).update(false, false));
        update(false, false);
        assertEquals(Result.UNVERIFIED, updater("missing.txt", zip(), null).update(false, false));
    }

    @Test
    void failedDownloadFallsBackToTheUsableCache() throws Exception {
        update(false, false);
        // The update is forced and the ZIP URL is missing, so the download fails and the installed
        // cache is reported as FALLBACK.
        assertEquals(Result.FALLBACK, updater("cache_version.txt", new URL(site.url + "/missing.zip"), null).update(false, true));
    }

    @Test
    void lockHeldElsewhereDefers() throws Exception {
        update(false, false);
        // WRITE without CREATE does not create the file, so the lock file must already exist; the
        // first update leaves it there.
        try (FileChannel channel = FileChannel.open(root.resolve(".lanvitix-cache-update.lock"), StandardOpenOption.WRITE);
             FileLock held = channel.lock()) {
            assertEquals(Result.DEFERRED, update(false, false));
        }
    }

    @Test
    void failedSwapKeepsTheOldLiveAndMarker() throws Exception {
        markOldCache();
        // The mover throws IOException on the downloaded LIVE, so the forced update gives
        // DEFERRED, and both the old LIVE, known by its extra idx3, and the old marker line stay.
        assertEquals(Result.DEFERRED, updater("cache_version.txt", zip(), failingSwap(false)).update(false, true));
        assertTrue(Files.exists(live("main_file_cache.idx3")));
        assertTrue(marker().endsWith("source=old"));
    }

    @Test
    void interruptedInstallIsRolledBackOnTheNextUpdate() throws Exception {
        markOldCache();
        // An unchecked exception from the mover acts as a launcher that stops mid-swap: it escapes
        // update with no dat2 left in LIVE, and the next plain update must bring back the old LIVE
        // and delete the install state file.
        assertThrows(IllegalStateException.class, () -> updater("cache_version.txt", zip(), failingSwap(true)).update(false, true));
        assertFalse(Files.exists(live("main_file_cache.dat2")));
        assertEquals(Result.CURRENT, update(false, false));
        assertTrue(Files.exists(live("main_file_cache.idx3")));
        assertFalse(Files.exists(root.resolve(".lanvitix-cache-install.state")));
    }

    @Test
    void onlyCurrentAndUpdatedAllowTheLaunch() throws Exception {
        // Only CURRENT and UPDATED pass; each of the other three results tried here throws
        // IOException.
        Result.CURRENT.requireCurrentForLaunch();
        Result.UPDATED.requireCurrentForLaunch();
        for (Result result : new Result[]{Result.FALLBACK, Result.DEFERRED, Result.UNVERIFIED}) {
            assertThrows(IOException.class, result::requireCurrentForLaunch, result.name());
        }
    }

    @Test
    void manifestWithoutSizeOrWithABadHashHasNoIdentity() throws Exception {
        update(false, false);
        // no-size.txt drops the dat2 line and bad-hash.txt adds a hash that is not hex; with
        // either file as the server's manifest, the result is UNVERIFIED and the installed marker
        // stays as it was.
        Files.write(site.dir.resolve("no-size.txt"), remote.replaceAll("(?m)^dat2=.*$", "").getBytes(StandardCharsets.UTF_8));
        Files.write(site.dir.resolve("bad-hash.txt"), (remote + "\nidx9sha256=xyz").getBytes(StandardCharsets.UTF_8));
        assertEquals(Result.UNVERIFIED, updater("no-size.txt", zip(), null).update(false, false));
        assertEquals(Result.UNVERIFIED, updater("bad-hash.txt", zip(), null).update(false, false));
        assertEquals(remote, marker());
    }

    @Test
    void invalidInstallJournalIsRefused() throws Exception {
        // Each journal breaks one rule: an id that is not hex, an unknown phase, or a hadLive that
        // is neither true nor false; each must stop update with an IOException.
        String[] journals = {
            "id=not-hex\nphase=prepared\nhadLive=true\nhadVersion=true",
            "id=" + String.format("%032d", 0) + "\nphase=unknown\nhadLive=true\nhadVersion=true",
            "id=" + String.format("%032d", 0) + "\nphase=prepared\nhadLive=yes\nhadVersion=true"};
        for (String journal : journals) {
            Files.write(root.resolve(".lanvitix-cache-install.state"), journal.getBytes(StandardCharsets.UTF_8));
            IOException error = assertThrows(IOException.class, () -> update(false, false));
            assertTrue(error.getMessage().contains("journal is invalid"), error.toString());
        }
    }

    @Test
    void unsafeZipEntryIsRefused() throws Exception {
        // A ZIP whose only entry climbs out of the target with ../ must be refused before any LIVE
        // folder is made.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(site.dir.resolve("unsafe.zip")))) {
            zip.putNextEntry(new ZipEntry("../escaped.txt"));
            zip.write(1);
        }
        IOException error = assertThrows(IOException.class,
                () -> updater("cache_version.txt", new URL(site.url + "/unsafe.zip"), null).update(false, false));
        assertTrue(error.getMessage().contains("Blocked unsafe ZIP entry"), error.toString());
        assertFalse(Files.exists(live("")));
    }

    @Test
    void resumeWithAWrongContentRangeOrAChangedEtagStartsOver() throws Exception {
        // Each row gives the header to alter on the resumed response, its new value and the
        // expected log text; bytes 1-2/3 does not fit a resume from byte 1000.
        String[][] faults = {{"Content-Range", "bytes 1-2/3", "invalid Content-Range"},
            {"ETag", "\"changed\"", "changed while resuming"}};
        for (String[] fault : faults) {
            // A separate cache root for each fault, so the second pass starts with nothing left
            // from the first.
            Path cache = Files.createDirectories(root.resolve(fault[0]));
            List<String> ranges = new ArrayList<>();
            LanvitixCacheUpdater updater = new LanvitixCacheUpdater(config(cache, "cache_version.txt",
                    cutThenAltered(fault[0], fault[1], ranges)), listener());
            assertEquals(Result.UPDATED, updater.update(false, false));
            // Three requests: the first download, cut short; the resume from byte 1000, which is
            // rejected; and a fresh full download with no Range, after which the update still ends
            // as UPDATED.
            assertEquals(Arrays.asList(null, "bytes=1000-", null), ranges);
            assertTrue(log.toString().contains(fault[2]), log.toString());
        }
    }

    /**
     * A URL whose connections reach the stand-in server: the first ends early, after 1000 bytes, and the
     * second, the resumed one, answers with the given header changed.
     */
    private static URL cutThenAltered(String header, String value, List<String> ranges) throws IOException {
        return new URL(null, site.url + "/cache.zip", new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                HttpURLConnection real = (HttpURLConnection) new URL(url.toString()).openConnection();
                // Counts the responses seen before this connection opened, so connections are
                // numbered 0, 1 and 2, as long as each one reads its response code once.
                int attempt = ranges.size();
                return new HttpURLConnection(url) {
                    @Override
                    public void setRequestProperty(String key, String text) {
                        real.setRequestProperty(key, text);
                    }

                    @Override
                    public int getResponseCode() throws IOException {
                        ranges.add(real.getRequestProperty("Range"));
                        return real.getResponseCode();
                    }

                    @Override
                    public String getHeaderField(String name) {
                        // Only connection 1, the resume, sees the altered header.
                        return attempt == 1 && header.equals(name) ? value : real.getHeaderField(name);
                    }

                    @Override
                    public long getContentLengthLong() {
                        return real.getContentLengthLong();
                    }

                    @Override
                    public InputStream getInputStream() throws IOException {
                        return attempt > 0 ? real.getInputStream() : new FilterInputStream(real.getInputStream()) {
                            private int left = 1000;

                            @Override
                            public int read(byte[] buffer, int offset, int length) throws IOException {
                                // Reads no more than left bytes and then reports the end of the
                                // stream, so at most 1000 bytes arrive, whatever buffer size the
                                // reader asks for.
                                int read = left == 0 ? -1 : super.read(buffer, offset, Math.min(length, left));
                                left -= Math.max(0, read);
                                return read;
                            }
                        };
                    }

                    @Override
                    public void connect() throws IOException {
                        real.connect();
                    }

                    @Override
                    public void disconnect() {
                        real.disconnect();
                    }

                    @Override
                    public boolean usingProxy() {
                        return false;
                    }
                };
            }
        });
    }

    /** Moves directories, but fails as a busy LIVE, or as a killed launcher, when the downloaded LIVE moves in. */
    private static LanvitixCacheUpdater.DirectoryMover failingSwap(boolean killed) {
        return (source, target) -> {
            // The downloaded LIVE is recognised by .lanvitix-update- in its source path; every
            // other move goes through Files.move.
            if (source.toString().contains(".lanvitix-update-")) {
                if (killed) {
                    throw new IllegalStateException("the launcher was killed");
                }
                throw new IOException("LIVE is in use");
            }
            Files.move(source, target);
        };
    }

    /** An old installed cache: an index the download lacks, and a marker line of its own. */
    private void markOldCache() throws Exception {
        update(false, false);
        // idx3 marks the old LIVE, so tests can tell whether it was kept, and the appended
        // source=old line marks the old marker.
        Files.write(live("main_file_cache.idx3"), new byte[]{3});
        Files.write(root.resolve(LanvitixCacheUpdater.VERSION_FILE), Collections.singletonList("source=old"),
                StandardOpenOption.APPEND);
    }

    private Result update(boolean verify, boolean force) throws Exception {
        return updater("cache_version.txt", zip(), null).update(verify, force);
    }

    private LanvitixCacheUpdater updater(String version, URL zip, LanvitixCacheUpdater.DirectoryMover mover) throws IOException {
        LanvitixCacheUpdater.Config config = config(root, version, zip);
        return mover == null ? new LanvitixCacheUpdater(config, listener()) : new LanvitixCacheUpdater(config, listener(), mover);
    }

    private static LanvitixCacheUpdater.Config config(Path cache, String version, URL zip) throws IOException {
        return new LanvitixCacheUpdater.Config(cache, new URL(site.url + "/" + version), zip, 2_000, 2_000, 5_000, 60_000, 1, 3);
    }

    private LanvitixCacheUpdater.Listener listener() {
        return new LanvitixCacheUpdater.Listener() {
            @Override
            public void status(String message) {
            }

            @Override
            public void progress(int percent) {
            }

            @Override
            public void log(String message) {
                log.append(message).append('\n');
            }
        };
    }

    private static URL zip() throws IOException {
        return new URL(site.url + "/cache.zip");
    }

    private Path live(String name) {
        return root.resolve("jagexcache/oldschool/LIVE").resolve(name);
    }

    private String marker() throws IOException {
        return StandInSite.read(root.resolve(LanvitixCacheUpdater.VERSION_FILE)).trim();
    }
}
