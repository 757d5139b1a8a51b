/*
 * Keeps a local LIVE cache tree in step with a remote version manifest and ZIP archive, and allows
 * one updater at a time through an OS file lock on the cache root. update takes the lock, rolls
 * back or finishes any install that a journal file records as interrupted, then compares the
 * remote manifest's identity lines with the local version marker. On a match with a usable tree it
 * returns early. Otherwise it checks that LIVE can be renamed, downloads the archive with HTTP
 * range resumption, unzips it within size and entry limits, SHA-256-checks the staged tree and
 * swaps it in with journaled directory moves. The returned Result decides whether the caller may
 * launch.
 */
package lanvitix.live;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads, validates, and installs LIVE as a complete all-or-nothing unit.
 *
 * Failure at any download, validation, or folder-install stage leaves the old LIVE
 * and cache version untouched. Only a fully validated download may replace LIVE.
 */
public final class LanvitixCacheUpdater {

    /**
     * Outcome of one update call. Only CURRENT and UPDATED pass requireCurrentForLaunch; each
     * other value keeps whatever tree is already installed and makes that method throw with its
     * own message.
     */
    public enum Result {
        /** Local and remote cache identities matched and the local LIVE cache was usable. */
        CURRENT,
        /** The remote cache was downloaded, validated, and installed. */
        UPDATED,
        /** The update phase failed; an already usable older LIVE cache was kept. */
        FALLBACK,
        /**
         * Another launcher owned the update lock, or the existing cache was in use
         * and could not be replaced. The existing cache was kept and not overwritten.
         */
        DEFERRED,
        /**
         * The current cache identity could not be verified. A structurally usable
         * older LIVE cache was kept, but the caller must not launch the client until
         * the user retries the updater successfully.
         */
        UNVERIFIED;

        /** Callers must fail closed unless this returns normally. */
        public void requireCurrentForLaunch() throws IOException {
            // The two outcomes that proved the installed cache matches the remote identity return
            // normally.
            if (this == CURRENT || this == UPDATED) {
                return;
            }
            if (this == UNVERIFIED) {
                throw new IOException("The current game cache version could not be verified. Your existing cache was kept. Check your connection and retry; the client has not started.");
            }
            if (this == DEFERRED) {
                throw new IOException("The game cache update is still in use or running in another launcher. Close other LANVITIX windows and retry; the client has not started.");
            }
            // Only FALLBACK reaches this line, because each other constant was handled above.
            throw new IOException("The required game cache update did not complete. Your existing cache was kept. Retry the update; the client has not started.");
        }
    }

    /**
     * Settings fixed at construction and read, but never changed, by the updater; the fields are
     * package-private so that code in this package can read them.
     */
    public static final class Config {
        final Path cacheRoot;
        final URL versionUrl;
        final URL cacheZipUrl;
        final int connectTimeoutMillis;
        final int metadataReadTimeoutMillis;
        /**
         * Used as the read timeout of the archive connection, so it limits a single silent gap
         * between reads rather than the whole transfer.
         */
        final int downloadStallTimeoutMillis;
        /**
         * Wall-clock budget for the entire archive download, counted from the first attempt and
         * checked before each attempt and after each buffer that is written.
         */
        final long downloadDeadlineMillis;
        final int metadataAttempts;
        final int downloadAttempts;

        public Config(Path cacheRoot, URL versionUrl, URL cacheZipUrl) {
            // Defaults: 15 s connect, 20 s metadata read, 90 s download stall, a 45 minute
            // download deadline, 2 metadata attempts and 3 download attempts.
            this(cacheRoot, versionUrl, cacheZipUrl, 15_000, 20_000, 90_000,
                    TimeUnit.MINUTES.toMillis(45), 2, 3);
        }

        /** Package-private overload with explicit timeouts and attempt counts. */
        Config(Path cacheRoot, URL versionUrl, URL cacheZipUrl, int connectTimeoutMillis,
               int metadataReadTimeoutMillis, int downloadStallTimeoutMillis,
               long downloadDeadlineMillis, int metadataAttempts, int downloadAttempts) {
            // The root is made absolute and normalised, so every lock, journal, marker, staging
            // and LIVE path resolved from it is absolute.
            this.cacheRoot = cacheRoot.toAbsolutePath().normalize();
            this.versionUrl = versionUrl;
            this.cacheZipUrl = cacheZipUrl;
            this.connectTimeoutMillis = connectTimeoutMillis;
            this.metadataReadTimeoutMillis = metadataReadTimeoutMillis;
            this.downloadStallTimeoutMillis = downloadStallTimeoutMillis;
            this.downloadDeadlineMillis = downloadDeadlineMillis;
            // Attempt counts are clamped so that zero or a negative count still makes one attempt;
            // the timeouts are stored as given.
            this.metadataAttempts = Math.max(1, metadataAttempts);
            this.downloadAttempts = Math.max(1, downloadAttempts);
        }
    }

    /**
     * Receives user-facing status text, a progress value that rises through fixed points from 3 to
     * 100, and diagnostic log lines; every call comes from the thread running update.
     */
    public interface Listener {
        void status(String message);
        void progress(int percent);
        void log(String message);
    }

    /** Production updater using plain directory moves. */
    public LanvitixCacheUpdater(Config config, Listener listener) {
        // Production moves use moveDirectory, which tries an atomic rename before a plain move.
        this(config, listener, LanvitixCacheUpdater::moveDirectory);
    }

    private final Config config;
    private final Listener listener;
    /**
     * Used only for the replaceability probe and the two install moves; recovery calls
     * moveDirectory directly, so rollback never goes through an injected mover.
     */
    private final DirectoryMover installMover;

    /**
     * Package-private constructor through which a different DirectoryMover can be supplied, for
     * example one that fails on purpose to exercise rollback.
     */
    LanvitixCacheUpdater(Config config, Listener listener, DirectoryMover installMover) {
        this.config = config;
        this.listener = listener;
        this.installMover = installMover;
    }

    /**
     * verifyExisting makes a matching cache go through full SHA-256 checks, and forceDownload
     * skips the matching shortcut entirely. Either way, the lock file is opened or created under
     * the cache root before anything else touches the cache.
     */
    public Result update(boolean verifyExisting, boolean forceDownload) throws IOException, InterruptedException {
        Files.createDirectories(config.cacheRoot);
        // Keep the lock open for the full updater lifetime. An OS lock is released by
        // the kernel even if a JVM is force-killed, so no stale-lock PID heuristic is
        // needed to recover from an abnormal process exit.
        try (FileChannel lockChannel = FileChannel.open(
                config.cacheRoot.resolve(UPDATE_LOCK_FILE),
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE)) {
            // tryLock does not block; it returns null while another process holds the lock.
            FileLock oneUpdater = null;
            try {
                oneUpdater = lockChannel.tryLock();
            } catch (OverlappingFileLockException alreadyOwned) {
                // Treat a same-JVM owner exactly like a separate process owning the lock.
                listener.log("Another launcher in this process already owns the cache updater lock.");
            }
            // Without the lock no recovery runs, because the owner may be mid-install; a
            // structurally usable tree gives DEFERRED, and with no usable tree this launcher
            // cannot proceed at all.
            if (oneUpdater == null) {
                Path primaryLive = config.cacheRoot.resolve(LIVE_RELATIVE);
                // The marker is read without the lock, so it may be mid-replacement by the owner;
                // an empty or partial marker only weakens the size checks below.
                Manifest currentVersion = Manifest.parse(readStringIfExists(
                        config.cacheRoot.resolve(VERSION_FILE)).trim());
                // Only a quick structural check here; full hash verification would
                // block this second window while another launcher is updating.
                if (quicklyUsable(primaryLive, currentVersion)) {
                    listener.status("Another launcher is updating. Close other LANVITIX windows and retry.");
                    return Result.DEFERRED;
                }
                throw new IOException("Another LANVITIX launcher is already installing the first game cache.");
            }
            try {
                // Recovery runs first, so the version comparison below sees the restored marker
                // and tree rather than a half-finished swap.
                recoverInterruptedInstall();
                return updateWhileLocked(verifyExisting, forceDownload);
            } finally {
                // Released explicitly before try-with-resources closes the channel; closing the
                // channel alone would also drop the lock.
                oneUpdater.release();
            }
        }
    }

    /**
     * Decides between the early CURRENT return, UNVERIFIED or an error when the version endpoint
     * fails, and the download-and-install path, and then maps install failures onto DEFERRED,
     * FALLBACK or a thrown error.
     */
    private Result updateWhileLocked(boolean verifyExisting, boolean forceDownload) throws IOException, InterruptedException {
        Path versionFile = config.cacheRoot.resolve(VERSION_FILE);
        // A missing marker reads as empty text, which parses to a manifest with no identity and no
        // size values.
        String currentText = readStringIfExists(versionFile).trim();
        Manifest currentManifest = Manifest.parse(currentText);
        Path live = config.cacheRoot.resolve(LIVE_RELATIVE);
        // A quick structural check avoids hanging startup when the version endpoint
        // fails. It is not full hash verification; explicit verification still
        // performs the SHA-256 work below.
        boolean liveStructurallyUsable = quicklyUsable(live, currentManifest);

        listener.status("Checking game cache version...");
        listener.progress(3);
        String remoteText;
        try {
            // A structurally usable installation should not hang startup for a tiny
            // metadata request. Untrusted caches use the normal retry budget.
            remoteText = downloadManifest(liveStructurallyUsable).trim();
            // A whitespace-only body goes through the same catch as a network error, so an empty
            // reply never counts as a version.
            if (remoteText.isEmpty()) {
                throw new IOException("The cache version response was empty.");
            }
        } catch (IOException metadataFailure) {
            if (liveStructurallyUsable) {
                // Do not delete/reinstall a usable cache merely because the version
                // endpoint is briefly unavailable. Launching remains blocked until
                // updater completion is explicitly retried and verified.
                listener.log("Cache version server unavailable; existing cache kept without starting the client: " + metadataFailure);
                listener.status("Cannot verify the current cache version. Check your connection and retry.");
                return Result.UNVERIFIED;
            }
            // The current identity cannot be proven and there is no usable installed
            // cache to fall back to. Fail closed before any destructive install step.
            throw new IOException("Cache version server is unavailable and no usable local cache exists.", metadataFailure);
        }
        Manifest remoteManifest = Manifest.parse(remoteText);
        // Identity needs non-negative sizes for dat2 and idx255, valid 64-hex SHA-256 values for
        // both, and valid hashes for every other key ending in sha256.
        if (!remoteManifest.hasIdentity()) {
            // A response without a complete cache identity must not be trusted as
            // "current". Preserve an already usable cache without launching; with
            // no usable LIVE, fail closed.
            if (quicklyUsable(live, currentManifest)) {
                listener.log("Cache version response was invalid; existing cache kept without starting the client.");
                listener.status("Cannot verify the current cache version. Retry the update.");
                return Result.UNVERIFIED;
            }
            throw new IOException("The cache version response has no usable cache identity.");
        }

        // sameCacheAs compares the sorted identity lines, which leave out the latest and source
        // keys, so a remote change only in those keys still counts as the same cache.
        if (remoteManifest.sameCacheAs(currentManifest) && quicklyUsable(live, remoteManifest) && !forceDownload) {
            if (!verifyExisting) {
                // Only the marker text is refreshed here; for example, a new latest line rewrites
                // the marker without downloading anything.
                updateVersionMarkerIfNeeded(versionFile, currentText, remoteText);
                listener.status("Game cache is ready.");
                listener.progress(100);
                return Result.CURRENT;
            }
            listener.status("Verifying game cache...");
            // Rechecks sizes and then hashes every listed file; a mismatch falls through to a full
            // clean download instead of returning.
            if (fullyValid(live, remoteManifest)) {
                updateVersionMarkerIfNeeded(versionFile, currentText, remoteText);
                listener.status("Game cache is verified.");
                listener.progress(100);
                return Result.CURRENT;
            }
            listener.log("Explicit cache verification failed; downloading a clean cache.");
        }

        try {
            // Rolling updates can otherwise download and validate gigabytes before
            // discovering that a running client owns LIVE. Prove replaceability before
            // starting that traffic; the staging install proves it again at the end.
            probeLiveReplaceability(live);
            Result installed = downloadValidateAndInstall(remoteText, remoteManifest);
            listener.status("Game cache updated.");
            listener.progress(100);
            return installed;
        } catch (IOException updateFailure) {
            // A deferred replace must fail closed: never validate or launch against
            // the old cache in this launcher. The other owner should be preserved.
            if (updateFailure instanceof CacheInstallDeferredException && hasCoreFiles(live)) {
                listener.log("Cache install was deferred; the existing cache was kept: " + updateFailure.getCause());
                listener.status("Game cache is in use; update deferred.");
                return Result.DEFERRED;
            }
            // Re-read the version marker, which recovery may have restored.
            Manifest liveOnlyManifest = Manifest.parse(readStringIfExists(versionFile).trim());
            if (quicklyUsable(live, liveOnlyManifest)) {
                listener.log("Cache update failed; the existing cache was kept: " + updateFailure);
                listener.status("Required cache update failed. The client has not started; retry the update.");
                return Result.FALLBACK;
            }
            // With no usable tree to keep, the original failure propagates to the caller.
            throw updateFailure;
        }
    }

    /**
     * Uses the same directory-rename primitive as the real two-step install in a
     * no-op transaction. If a running client keeps LIVE busy, this fails before a
     * multi-gigabyte download is spent.
     */
    private void probeLiveReplaceability(Path live) throws IOException {
        // With no existing LIVE there is nothing a running client could hold open; NOFOLLOW_LINKS
        // makes a symlink named LIVE count as existing.
        if (!Files.exists(live, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        listener.status("Checking whether game cache is in use...");
        listener.progress(6);
        // The 32 hex characters match the id pattern that InstallJournal.parse requires.
        String transactionId = UUID.randomUUID().toString().replace("-", "");
        Path probeLive = live.getParent().resolve(".LIVE.backup-" + transactionId);
        Path versionFile = config.cacheRoot.resolve(VERSION_FILE);
        Path versionBackup = config.cacheRoot.resolve(".lanvitix-cache-version.backup-" + transactionId);
        Path journal = config.cacheRoot.resolve(INSTALL_JOURNAL_FILE);
        // The marker is copied rather than moved, so the live marker stays in place while recovery
        // still has a backup to restore.
        boolean hadVersion = Files.isRegularFile(versionFile);
        if (hadVersion) {
            Files.copy(versionFile, versionBackup, StandardCopyOption.REPLACE_EXISTING);
        }
        // Journal the probe so the regular recovery can restore LIVE if the process
        // dies between the live->backup and backup->live moves.
        try {
            // Phase prepared with hadLive true tells a later recovery to move the probe backup
            // back over LIVE if the process dies between the two moves.
            atomicWrite(journal, InstallJournal.text(transactionId, "prepared", true, hadVersion));
        } catch (IOException journalWriteFailure) {
            Files.deleteIfExists(versionBackup);
            throw journalWriteFailure;
        }
        try {
            // On a platform that refuses to rename a directory with open handles, this first move
            // is the one expected to fail.
            installMover.move(live, probeLive);
            // Moves the tree straight back; after both moves LIVE is exactly as it was, and only
            // the journal and the marker copy remain to clean up.
            installMover.move(probeLive, live);
        } catch (IOException probeFailure) {
            // Recovery either puts the backup back over LIVE or throws; its failure is attached to
            // the probe error rather than hiding it.
            boolean recovered = false;
            try {
                recoverInterruptedInstall();
                recovered = true;
            } catch (IOException recoveryFailure) {
                probeFailure.addSuppressed(recoveryFailure);
            }
            // A successful recovery that leaves the core files present means the old cache is
            // intact but busy, which becomes a deferral.
            if (recovered && hasCoreFiles(live)) {
                throw new CacheInstallDeferredException(
                        "The existing cache is in use, so its update was deferred before downloading.",
                        probeFailure);
            }
            throw probeFailure;
        }
        try {
            // With both moves done, a recovery here finds no backup and LIVE present, so it only
            // restores the copied marker and deletes the journal again.
            Files.deleteIfExists(journal);
        } catch (IOException cleanupFailure) {
            try {
                // Do not start downloading with a stale journal left behind.
                recoverInterruptedInstall();
            } catch (IOException recoveryFailure) {
                cleanupFailure.addSuppressed(recoveryFailure);
            }
            throw cleanupFailure;
        }
        try {
            // Only the marker copy is left; failing to delete it is logged and the download goes
            // ahead.
            Files.deleteIfExists(versionBackup);
        } catch (IOException cleanupFailure) {
            // The probe itself has completed. The backup is ignored by future
            // recovery once the journal is gone.
            listener.log("A cache replaceability probe backup could not yet be removed: " + cleanupFailure);
        }
    }

    /**
     * Stages everything under one transaction directory and only touches LIVE inside
     * installTransactionally, so any failure before that leaves the installed cache and marker
     * unchanged.
     */
    private Result downloadValidateAndInstall(String remoteVersionText, Manifest remoteManifest)
            throws IOException, InterruptedException {
        String transactionId = UUID.randomUUID().toString().replace("-", "");
        // The .lanvitix-update- prefix is what cleanupOrphanedWorkDirectories looks for, so a
        // staging directory left by a killed process is removed on a later locked run.
        Path temporaryRoot = config.cacheRoot.resolve(".lanvitix-update-" + transactionId);
        Path partFile = temporaryRoot.resolve("cache.zip.part");
        Path zipFile = temporaryRoot.resolve("cache.zip");
        Path extractedRoot = temporaryRoot.resolve("extract");
        Files.createDirectories(temporaryRoot);
        try {
            listener.status("Downloading game cache...");
            listener.progress(8);
            // Resumption only spans attempts inside this call, because the finally block below
            // deletes the staging directory along with the part file.
            downloadWithResume(partFile, zipFile);

            listener.status("Extracting game cache...");
            listener.progress(68);
            Files.createDirectories(extractedRoot);
            // Extraction enforces the entry count, path containment and the 4 GiB total before any
            // validation.
            unzip(zipFile, extractedRoot);

            // Accepts LIVE either directly under the extraction root or under exactly one wrapper
            // directory.
            Path packageRoot = resolvePayloadRoot(extractedRoot);
            Path stagedLive = packageRoot.resolve(LIVE_RELATIVE);
            listener.status("Validating downloaded cache...");
            listener.progress(73);
            // The staged tree must meet the remote sizes and every listed SHA-256 before any
            // install step runs.
            if (!fullyValid(stagedLive, remoteManifest)) {
                throw new IOException("Downloaded cache failed size or SHA-256 validation.");
            }

            listener.status("Installing game cache...");
            listener.progress(93);
            // The cache directory next to the staged LIVE is optional support data, copied after
            // commit.
            installTransactionally(stagedLive, packageRoot.resolve("cache"), remoteVersionText, transactionId);
            return Result.UPDATED;
        } finally {
            try {
                // Runs after success too; by then the staged LIVE has been moved into place, so
                // only the archive and leftover extraction data are deleted.
                deleteRecursivelyIfExists(temporaryRoot);
            } catch (IOException cleanupFailure) {
                listener.log("Temporary cache update files could not yet be removed: " + cleanupFailure);
            }
        }
    }

    /** This small metadata response is validated fully before it can replace the marker. */
    private String downloadManifest(boolean usableCacheFallback) throws IOException, InterruptedException {
        IOException last = null;
        // With a usable cache there is one attempt and the timeouts are capped; for example the
        // default 15 s connect and 20 s read become 5 s and 8 s.
        int attempts = usableCacheFallback ? 1 : config.metadataAttempts;
        int connectTimeout = usableCacheFallback
                ? Math.min(config.connectTimeoutMillis, 5_000)
                : config.connectTimeoutMillis;
        int readTimeout = usableCacheFallback
                ? Math.min(config.metadataReadTimeoutMillis, 8_000)
                : config.metadataReadTimeoutMillis;
        for (int attempt = 1; attempt <= attempts; attempt++) {
            HttpURLConnection connection = null;
            try {
                connection = openConnection(config.versionUrl, connectTimeout, readTimeout);
                // Both headers ask intermediate caches not to serve a stored copy of the version
                // text.
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty("Pragma", "no-cache");
                int code = connection.getResponseCode();
                // Redirects are followed by the connection, so this sees the final status; any
                // non-2xx reply counts as a failed attempt.
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " while reading " + config.versionUrl);
                }
                try (InputStream input = new BufferedInputStream(connection.getInputStream())) {
                    // Reading stops with an error once the body passes 1 MiB.
                    return readUtf8Limited(input, MAX_MANIFEST_BYTES);
                }
            } catch (IOException error) {
                last = error;
                listener.log("Cache version attempt " + attempt + " failed: " + error);
                if (attempt < attempts) {
                    // Backoff grows linearly: 250 ms after the first failure and 500 ms after the
                    // second; with the default two attempts there is a single 250 ms pause.
                    Thread.sleep(250L * attempt);
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // last is set by every failed attempt, so the null case only guards the loop shape.
        throw last == null ? new IOException("Unable to read cache version.") : last;
    }

    /**
     * Appends to a part file when a resumed range fits what is on disk, uses a sidecar validator
     * file to make sure the bytes came from the same remote archive, and renames the part file to
     * the final ZIP only after the received length matches the expected total.
     */
    private void downloadWithResume(Path partFile, Path finalZip) throws IOException, InterruptedException {
        // The deadline includes backoff sleeps, since it is measured from before the first
        // attempt.
        long started = System.currentTimeMillis();
        IOException last = null;
        // For a part file named cache.zip.part the sidecar is cache.zip.part.validator.
        Path validatorFile = partFile.resolveSibling(partFile.getFileName() + ".validator");
        for (int attempt = 1; attempt <= config.downloadAttempts; attempt++) {
            if (System.currentTimeMillis() - started > config.downloadDeadlineMillis) {
                throw new IOException("Cache download exceeded the 45 minute deadline.", last);
            }
            HttpURLConnection connection = null;
            try {
                Files.createDirectories(partFile.getParent());
                // Bytes left by a failed earlier attempt are the candidate for resumption.
                long existing = Files.isRegularFile(partFile) ? Files.size(partFile) : 0L;
                String validator = readStringIfExists(validatorFile).trim();
                // Part bytes with no recorded ETag or Last-Modified cannot be matched to a remote
                // version, so they are dropped and the attempt starts from zero.
                if (existing > 0L && validator.isEmpty()) {
                    // Never append to bytes whose remote identity is unknown.
                    Files.deleteIfExists(partFile);
                    existing = 0L;
                }
                connection = openConnection(config.cacheZipUrl, config.downloadStallTimeoutMillis);
                connection.setRequestProperty("Cache-Control", "no-cache");
                if (existing > 0L) {
                    // An open-ended range asks for everything after the bytes already held;
                    // If-Range makes the server send the whole archive with 200 if the validator
                    // no longer matches.
                    connection.setRequestProperty("Range", "bytes=" + existing + "-");
                    connection.setRequestProperty("If-Range", validator);
                }
                int code = connection.getResponseCode();
                // Appending needs both stored bytes and a 206 reply; a 200 reply to a range
                // request carries the full body, so the file is truncated instead.
                boolean append = existing > 0L && code == HttpURLConnection.HTTP_PARTIAL;
                if (code < 200 || code >= 300) {
                    // 416: the stored partial range is no longer satisfiable.
                    if (code == 416 && existing > 0L) {
                        Files.deleteIfExists(partFile);
                        Files.deleteIfExists(validatorFile);
                    }
                    throw new IOException("HTTP " + code + " while downloading " + config.cacheZipUrl);
                }
                long rangeStart = -1L;
                long rangeEnd = -1L;
                long advertisedTotal = -1L;
                // A 206 is parsed even when nothing was requested by range, so a malformed or
                // misplaced Content-Range always fails the attempt.
                if (code == HttpURLConnection.HTTP_PARTIAL) {
                    long[] rangeInfo = parseContentRange(connection.getHeaderField("Content-Range"));
                    // The range must start exactly at the stored length; for example 100 stored
                    // bytes need a range beginning at 100.
                    if (rangeInfo == null || rangeInfo[0] != existing) {
                        Files.deleteIfExists(partFile);
                        Files.deleteIfExists(validatorFile);
                        throw new IOException("Server returned an invalid Content-Range for resumed cache download.");
                    }
                    rangeStart = rangeInfo[0];
                    rangeEnd = rangeInfo[1];
                    advertisedTotal = rangeInfo[2];
                }
                // existing becomes the starting count for transferred, so it is zeroed for a
                // full-body reply.
                if (!append) {
                    existing = 0L;
                }
                // ETag is preferred and Last-Modified is the fallback; the stored validator holds
                // whichever one the server sent.
                String remoteValidator = connection.getHeaderField("ETag");
                if (remoteValidator == null || remoteValidator.trim().isEmpty()) {
                    remoteValidator = connection.getHeaderField("Last-Modified");
                }
                remoteValidator = remoteValidator == null ? "" : remoteValidator.trim();
                // Only appends are checked, and a 206 with no validator header is appended without
                // comparison.
                if (append && !remoteValidator.isEmpty() && !remoteValidator.equals(validator)) {
                    Files.deleteIfExists(partFile);
                    Files.deleteIfExists(validatorFile);
                    throw new IOException("Cache archive changed while resuming; restarting download.");
                }
                // A fresh download records the new validator so the next attempt can resume; with
                // no validator the sidecar is removed, which forces a restart later.
                if (!append) {
                    if (remoteValidator.isEmpty()) {
                        Files.deleteIfExists(validatorFile);
                    } else {
                        atomicWrite(validatorFile, remoteValidator + System.lineSeparator());
                    }
                }
                long reportedLength = connection.getContentLengthLong();
                // For Content-Range bytes 100-199/1000 the body must be 100 bytes, so a
                // Content-Length other than 100 fails.
                if (rangeStart >= 0L && reportedLength >= 0L && reportedLength != rangeEnd - rangeStart + 1L) {
                    throw new IOException("Server Content-Range length does not match Content-Length.");
                }
                // The total comes from Content-Range when given, otherwise existing plus
                // Content-Length, otherwise -1; a 200 reply of 5000 bytes gives 0 + 5000.
                long expectedTotal = advertisedTotal >= 0L
                        ? advertisedTotal
                        : reportedLength >= 0L ? existing + reportedLength : -1L;
                // Rejects an archive above 2 GiB before any body bytes are written.
                if (expectedTotal > MAX_CACHE_ZIP_BYTES) {
                    throw new IOException("Cache archive exceeds the 2 GiB safety limit.");
                }
                StandardOpenOption[] options = append
                        ? new StandardOpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND}
                        : new StandardOpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING};
                // Counts the bytes already on disk, so progress and the limit cover the whole
                // archive, not just this reply.
                long transferred = existing;
                try (InputStream input = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);
                     OutputStream output = new BufferedOutputStream(Files.newOutputStream(partFile, options), BUFFER_SIZE)) {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                        transferred += read;
                        // This limit applies even when the server gave no length.
                        if (transferred > MAX_CACHE_ZIP_BYTES) {
                            throw new IOException("Cache archive exceeds the 2 GiB safety limit.");
                        }
                        if (expectedTotal > 0L) {
                            // Download progress fills 8 to 66: with 500 MiB of 1000 MiB received,
                            // 8 + 29 = 37.
                            int percent = 8 + (int) Math.min(58L, (transferred * 58L) / expectedTotal);
                            listener.progress(percent);
                        }
                        if (System.currentTimeMillis() - started > config.downloadDeadlineMillis) {
                            throw new IOException("Cache download exceeded the 45 minute deadline.");
                        }
                    }
                }
                // When no total is known, any end of stream is accepted here and the size and hash
                // checks after extraction decide.
                if (expectedTotal >= 0L && transferred != expectedTotal) {
                    throw new IOException("Incomplete cache download: received " + transferred + " of " + expectedTotal + " bytes.");
                }
                // The final name only appears once the length check has passed.
                moveReplacing(partFile, finalZip);
                Files.deleteIfExists(validatorFile);
                listener.progress(67);
                return;
            } catch (IOException error) {
                last = error;
                listener.log("Cache download attempt " + attempt + " failed: " + error);
                // Backoff is 500 ms after the first failure and 1000 ms after the second; the last
                // attempt does not sleep before the error is thrown.
                if (attempt < config.downloadAttempts) {
                    listener.status("Download interrupted; resuming...");
                    Thread.sleep(500L * attempt);
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        throw last == null ? new IOException("Unable to download game cache.") : last;
    }

    /** Returns start, end, and total length; total is -1 only when the range provider does not advertise it. */
    private static long[] parseContentRange(String value) {
        // Only byte ranges are recognised; a null header or another unit gives null.
        final String prefix = "bytes ";
        if (value == null || !value.startsWith(prefix)) {
            return null;
        }
        try {
            String body = value.substring(prefix.length()).trim();
            String[] slash = body.split("/", 2);
            String[] range = slash[0].split("-", 2);
            if (slash.length != 2 || range.length != 2) {
                return null;
            }
            long start = Long.parseLong(range[0]);
            long end = Long.parseLong(range[1]);
            long total = "*".equals(slash[1]) ? -1L : Long.parseLong(slash[1]);
            // The end may not precede the start, and a known total must exceed the end; bytes
            // 100-199/150 is therefore rejected.
            return start >= 0L && end >= start && (total < 0L || total > end)
                    ? new long[]{start, end, total}
                    : null;
        } catch (NumberFormatException error) {
            return null;
        }
    }

    /**
     * Download connections use the configured connect timeout and take the stall timeout as their
     * read timeout.
     */
    private HttpURLConnection openConnection(URL url, int readTimeoutMillis) throws IOException {
        return openConnection(url, config.connectTimeoutMillis, readTimeoutMillis);
    }

    private HttpURLConnection openConnection(URL url, int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        URLConnection raw = url.openConnection();
        // Only HTTP and HTTPS URLs open as HttpURLConnection, so file or jar URLs fail here
        // instead of being read.
        if (!(raw instanceof HttpURLConnection)) {
            throw new IOException("Unsupported cache URL protocol: " + url.getProtocol());
        }
        HttpURLConnection connection = (HttpURLConnection) raw;
        // Redirects are followed only within the rules of HttpURLConnection, which does not switch
        // between HTTP and HTTPS.
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        connection.setRequestProperty("User-Agent", "LANVITIX-Launcher/2");
        // Never let gzip/deflate make Java transparently alter the archive bytes.
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    /**
     * Copies client files and preferences into the staged tree, writes a prepared journal, moves
     * the old LIVE aside and the staged tree in, then rewrites the marker, advancing the journal
     * phase after each step so recovery knows how far the swap got.
     */
    private void installTransactionally(Path stagedLive, Path stagedSupport, String remoteText, String transactionId)
            throws IOException {
        Path live = config.cacheRoot.resolve(LIVE_RELATIVE);
        Path liveParent = live.getParent();
        // The backup sits beside LIVE in the same parent, so both moves stay inside one directory
        // and can be renames.
        Path oldLive = liveParent.resolve(".LIVE.backup-" + transactionId);
        Path versionFile = config.cacheRoot.resolve(VERSION_FILE);
        Path oldVersion = config.cacheRoot.resolve(".lanvitix-cache-version.backup-" + transactionId);
        Path journal = config.cacheRoot.resolve(INSTALL_JOURNAL_FILE);
        // NOFOLLOW_LINKS makes a LIVE symlink count as present, so preserveClientFiles then
        // refuses it instead of the install replacing it.
        boolean hadLive = Files.exists(live, LinkOption.NOFOLLOW_LINKS);
        boolean hadVersion = Files.isRegularFile(versionFile);

        // Client-owned files in LIVE are runtime state, not cache data. Copy them
        // into the staged tree under the updater lock so they survive the swap.
        if (hadLive) {
            // Copies rather than moves, so the old tree stays whole if the swap is later rolled
            // back.
            preserveClientFiles(live, stagedLive);
        }
        // Carry the native preference files over into the staged tree, replacing
        // any copies that came with the download.
        preserveNativePreferences(live, stagedLive);

        // Resolve/create the parent before move #1; a failed setup must not leave
        // LIVE moved with no compensation path.
        Files.createDirectories(liveParent);
        // Copied, not moved: the live marker stays valid until the new one is written.
        if (hadVersion) {
            Files.copy(versionFile, oldVersion, StandardCopyOption.REPLACE_EXISTING);
        }
        try {
            // Making the recovery metadata durable before any move lets a later
            // launch roll back an interruption between the two LIVE moves.
            atomicWrite(journal, InstallJournal.text(transactionId, "prepared", hadLive, hadVersion));
        } catch (IOException journalFailure) {
            // With no journal on disk, the marker copy would never be read by recovery, so it is
            // removed before rethrowing.
            Files.deleteIfExists(oldVersion);
            throw journalFailure;
        }

        try {
            if (hadLive) {
                // After this move LIVE is missing until the next line succeeds; the prepared
                // journal lets recovery restore the backup.
                installMover.move(live, oldLive);
            }
            installMover.move(stagedLive, live);
            // live-installed still rolls back on recovery, because the marker has not yet been
            // rewritten for the new tree.
            atomicWrite(journal, InstallJournal.text(transactionId, "live-installed", hadLive, hadVersion));
            // The marker is rewritten only after the new tree is in place, so the marker never
            // names a tree that is not there.
            atomicWrite(versionFile, remoteText.trim() + System.lineSeparator());
            // Once committed is on disk, recovery keeps the new tree as long as it matches the
            // marker.
            atomicWrite(journal, InstallJournal.text(transactionId, "committed", hadLive, hadVersion));
        } catch (IOException installError) {
            // The journal on disk still says prepared or live-installed, so the recovery below
            // undoes whatever moves happened.
            listener.log("Cache install failed; rolling back: " + installError);
            boolean cleanupComplete = false;
            try {
                // Recovery restores the backup and the previous marker, or throws while keeping
                // the journal for a later launch.
                recoverInterruptedInstall();
                cleanupComplete = true;
            } catch (IOException recoveryError) {
                installError.addSuppressed(recoveryError);
            }
            // An old tree restored with its core files turns the failure into a deferral, which
            // the caller reports as DEFERRED.
            if (cleanupComplete && hasCoreFiles(live)) {
                throw new CacheInstallDeferredException(
                        "The existing cache could not be replaced, so its update was deferred.",
                        installError);
            }
            throw installError;
        }

        // Committed state is already complete for the live cache. Cleanup is useful
        // but must never appear as a failed repair or flip the version backward.
        try {
            // The journal is deleted last, so if an earlier delete fails, the next recovery still
            // sees committed and retries the cleanup.
            deleteRecursivelyIfExists(oldLive);
            Files.deleteIfExists(oldVersion);
            Files.deleteIfExists(journal);
        } catch (IOException cleanupError) {
            listener.log("Committed cache cleanup will resume on the next launch: " + cleanupError);
        }

        // Support files are optional and copied only after commit, so their failure cannot affect
        // the committed LIVE.
        if (Files.isDirectory(stagedSupport)) {
            try {
                copySupportFiles(stagedSupport, config.cacheRoot.resolve("cache"));
            } catch (IOException supportError) {
                // The LIVE cache is already committed; an optional side file must
                // not roll it back.
                listener.log("Optional support cache files could not be installed: " + supportError);
            }
        }
    }

    /**
     * Copies client-owned files out of the existing LIVE tree into the staged tree
     * before the updater replaces it. Files are copied, never moved, so a failed or
     * deferred update leaves the originals in place.
     */
    private static void preserveClientFiles(Path liveRoot, Path stagedLiveRoot) throws IOException {
        // LIVE itself must be a real directory; a symlink or special file stops the install before
        // anything is copied.
        BasicFileAttributes liveAttributes = Files.readAttributes(
                liveRoot, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (liveAttributes.isSymbolicLink() || liveAttributes.isOther() || !liveAttributes.isDirectory()) {
            throw new IOException("Linked native client cache cannot be replaced safely: " + liveRoot);
        }
        try (Stream<Path> entries = Files.walk(liveRoot)) {
            // The walk is collected first, so its entries are fixed before any copying starts.
            for (Path source : entries.collect(Collectors.toList())) {
                Path relative = liveRoot.relativize(source);
                // The walk starts with the root itself, whose relative path is empty.
                if (relative.toString().isEmpty()) {
                    continue;
                }
                // Any symlink or special file anywhere inside LIVE stops the update before the
                // swap.
                if (Files.isSymbolicLink(source)
                        || Files.readAttributes(
                        source, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).isOther()) {
                    throw new IOException("Linked client settings cannot be carried into a cache update: " + relative);
                }
                // Only the known downloadable cache and root native preference files
                // may come from the staged package. Unknown user files in LIVE are
                // client-owned and must survive deferred or rolled-back updates.
                if (relative.getNameCount() == 1 && (
                        relative.toString().matches("main_file_cache\\.(?:dat2?|idx[0-9]+)")
                                || NATIVE_PREFERENCES_FILES.contains(relative.toString()))) {
                    // At the root, main_file_cache.dat, .dat2 and .idxN files and the two
                    // preference files come from the download; a file with the same name one level
                    // down is still copied.
                    continue;
                }
                // REPLACE_EXISTING lets a client-owned file win over a staged file at the same
                // path.
                Path destination = stagedLiveRoot.resolve(relative);
                if (Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)) {
                    Files.createDirectories(destination);
                } else if (Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) {
                    Files.createDirectories(destination.getParent());
                    Files.copy(source, destination,
                            StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.COPY_ATTRIBUTES);
                } else {
                    // Anything that is neither a directory nor a regular file is refused instead
                    // of skipped.
                    throw new IOException("Unsupported client settings file: " + relative);
                }
            }
        }
    }

    /**
     * Removes downloaded preference files from the staged tree, then copies each
     * small, regular preference file from the existing LIVE tree into it.
     */
    private static void preserveNativePreferences(Path liveRoot, Path stagedDirectory) throws IOException {
        // Each preference file is handled separately; the first failure stops the install.
        for (String fileName : NATIVE_PREFERENCES_FILES) {
            preserveNativePreferenceFile(liveRoot, stagedDirectory, fileName);
        }
    }

    private static void preserveNativePreferenceFile(Path liveRoot, Path stagedDirectory, String fileName)
            throws IOException {
        // The staged tree is cleared first so that a preference file shipped in the archive never
        // reaches LIVE.
        Path destination = stagedDirectory.resolve(fileName);
        // A directory or link with a preference file's name in the download is refused instead of
        // deleted.
        if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)
                && !Files.isRegularFile(destination, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("The downloaded cache contains an invalid native preferences entry.");
        }
        Files.deleteIfExists(destination);

        Path source = liveRoot.resolve(fileName);
        if (!Files.exists(source, LinkOption.NOFOLLOW_LINKS)) {
            // A genuinely absent file is the normal first-run state.
            return;
        }
        // A preference file over 10,000 bytes, or not a regular file, stops the update instead of
        // being dropped.
        if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)
                || Files.size(source) > NATIVE_PREFERENCES_MAX_BYTES) {
            throw new IOException("Existing native preferences cannot safely be carried into the update.");
        }
        // Read it once, bound the read, copy those exact bytes, then prove the live
        // file was not replaced after the copy. Any change fails before the swap,
        // so it cannot destroy a previously valid install.
        byte[] original = Files.readAllBytes(source);
        // The size can change between the check above and this read, so the bytes actually read
        // are checked again.
        if (original.length > NATIVE_PREFERENCES_MAX_BYTES) {
            throw new IOException("Native preferences changed while preparing the update.");
        }
        // CREATE_NEW cannot collide here, because the destination was just deleted.
        Files.write(destination, original,
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        // A second read that differs means the client wrote the file during the copy, so the copy
        // may be stale.
        if (!Arrays.equals(original, Files.readAllBytes(source))) {
            throw new IOException("Native preferences changed while preparing the update. Close the client and retry.");
        }
    }

    /**
     * Uses the journal to finish or undo an interrupted install; with no journal it only restores
     * or discards orphaned backups and staging directories.
     */
    private void recoverInterruptedInstall() throws IOException {
        Path journal = config.cacheRoot.resolve(INSTALL_JOURNAL_FILE);
        Path live = config.cacheRoot.resolve(LIVE_RELATIVE);
        Path liveParent = live.getParent();
        // The parent must exist before Files.list and the backup moves below.
        Files.createDirectories(liveParent);
        // Only a regular file counts as a journal, so a missing journal means no install or probe
        // was mid-flight.
        if (!Files.isRegularFile(journal)) {
            // Without a journal, a LIVE backup can only be left over from an
            // interrupted move; restore it if LIVE is missing, otherwise discard it.
            recoverJournalLessBackups(live, liveParent);
            // A staging directory without the install-intent journal is inert data
            // from a dead process. Once recovery owns the lock, remove it.
            cleanupOrphanedWorkDirectories();
            return;
        }
        // An unreadable or invalid journal throws before anything moves, so LIVE, backups and
        // journal all stay as they are.
        InstallJournal state = InstallJournal.parse(readStringIfExists(journal));
        Path oldLive = liveParent.resolve(".LIVE.backup-" + state.transactionId);
        Path versionFile = config.cacheRoot.resolve(VERSION_FILE);
        Path oldVersion = config.cacheRoot.resolve(".lanvitix-cache-version.backup-" + state.transactionId);
        // A committed install whose LIVE matches the current version marker is
        // complete; never let an older backup or version file replace it.
        Manifest currentVersion = Manifest.parse(readStringIfExists(versionFile).trim());
        // committed alone is not enough: the tree must also pass the size checks against the
        // current marker, otherwise it is rolled back like an unfinished install.
        if ("committed".equals(state.phase) && quicklyUsable(live, currentVersion)) {
            // Install is complete; leftover backups are removed on a best-effort basis.
            try {
                deleteRecursivelyIfExists(oldLive);
            } catch (IOException cleanupFailure) {
                listener.log("Committed old cache backup is still in use; leaving it for later cleanup: " + cleanupFailure);
            }
            try {
                Files.deleteIfExists(oldVersion);
            } catch (IOException cleanupFailure) {
                listener.log("Committed version backup could not yet be removed: " + cleanupFailure);
            }
            try {
                Files.deleteIfExists(journal);
            } catch (IOException cleanupFailure) {
                listener.log("Committed cache journal could not yet be removed: " + cleanupFailure);
            }
            cleanupOrphanedWorkDirectories();
            listener.log("Finished cleanup of a previously committed cache update.");
            return;
        }

        listener.log("Recovering interrupted cache install phase=" + state.phase + " id=" + state.transactionId);
        // hadLive true means a previous tree existed and its backup, if present, is the one to
        // restore.
        if (state.hadLive) {
            if (Files.exists(oldLive, LinkOption.NOFOLLOW_LINKS)) {
                // The interrupted LIVE is moved to a failed- name first, so it can be put back if
                // restoring the backup fails.
                Path failedLive = liveParent.resolve(".LIVE.failed-" + state.transactionId);
                // A leftover quarantine from an earlier try with the same transaction id would
                // block the move, so it is removed first.
                if (Files.exists(failedLive, LinkOption.NOFOLLOW_LINKS)) {
                    deleteRecursivelyIfExists(failedLive);
                }
                if (Files.exists(live, LinkOption.NOFOLLOW_LINKS)) {
                    // Quarantine the interrupted LIVE before restoring the backup.
                    moveDirectory(live, failedLive);
                }
                try {
                    // moveDirectory does not replace, so this needs LIVE to be gone, which the
                    // quarantine step ensures.
                    moveDirectory(oldLive, live);
                } catch (IOException error) {
                    // Put the new tree back if the old backup cannot take its place.
                    if (Files.exists(failedLive, LinkOption.NOFOLLOW_LINKS)
                            && !Files.exists(live, LinkOption.NOFOLLOW_LINKS)) {
                        try {
                            // Puts the interrupted tree back so that LIVE is not left empty, then
                            // rethrows the restore error.
                            moveDirectory(failedLive, live);
                        } catch (IOException compensationError) {
                            error.addSuppressed(compensationError);
                        }
                    }
                    throw error;
                }
                try {
                    // Once the old tree is back, the quarantined copy is only disk space, and a
                    // failure to remove it is logged.
                    deleteRecursivelyIfExists(failedLive);
                } catch (IOException cleanupFailure) {
                    listener.log("Could not remove quarantined failed cache " + failedLive + ": " + cleanupFailure);
                }
            } else if (!Files.exists(live, LinkOption.NOFOLLOW_LINKS)) {
                // Both directories are gone. Do not turn a recoverable crash into
                // automatic permanent cache loss; the journal is intentionally kept.
                throw new IOException("Interrupted cache update cannot be restored because its LIVE backup is missing.");
            }
        } else if (Files.exists(live, LinkOption.NOFOLLOW_LINKS)) {
            // hadLive false means there was no tree before, so anything at LIVE came from the
            // interrupted install.
            deleteRecursivelyIfExists(live);
        }

        if (state.hadVersion) {
            // A marker that existed before but has no backup cannot be restored, so recovery stops
            // and keeps the journal for another try.
            if (!Files.isRegularFile(oldVersion)) {
                throw new IOException("Interrupted cache update cannot restore its previous version marker.");
            }
            // Moves the previous marker text back over whatever the interrupted install wrote.
            moveReplacing(oldVersion, versionFile);
        } else {
            // There was no marker before, so any marker now on disk came from the interrupted
            // install.
            Files.deleteIfExists(versionFile);
            Files.deleteIfExists(oldVersion);
        }
        deleteRecursivelyIfExists(oldLive);
        // The journal is deleted only after every restore step succeeded, so an earlier throw
        // makes the next launch repeat recovery.
        Files.deleteIfExists(journal);
        cleanupOrphanedWorkDirectories();
    }

    /**
     * Reclaims LIVE backups left without a journal. If no current LIVE exists, the
     * most recently modified backup is restored; all other backups are deleted.
     */
    private void recoverJournalLessBackups(Path live, Path liveParent) throws IOException {
        // Backups are listed newest first, and a backup is restored only when LIVE is missing, so
        // a present LIVE is never replaced.
        List<Path> backups;
        try (Stream<Path> entries = Files.list(liveParent)) {
            // Newest first by modification time; a backup whose time cannot be read sorts last
            // because it maps to Long.MIN_VALUE.
            backups = entries
                    .filter(path -> path.getFileName().toString().startsWith(".LIVE.backup-"))
                    .filter(path -> Files.exists(path, LinkOption.NOFOLLOW_LINKS))
                    .sorted((first, second) -> Long.compare(lastModified(second), lastModified(first)))
                    .collect(Collectors.toList());
        }
        if (backups.isEmpty()) {
            return;
        }
        if (!Files.exists(live, LinkOption.NOFOLLOW_LINKS)) {
            // The newest backup is taken off the list and moved back to LIVE; the rest are deleted
            // below.
            Path restored = backups.remove(0);
            moveDirectory(restored, live);
            listener.log("Recovered an orphaned LIVE cache backup: " + restored.getFileName());
        }
        for (Path stale : backups) {
            try {
                deleteRecursivelyIfExists(stale);
            } catch (IOException cleanupFailure) {
                // A stale backup that cannot be removed yet must not block the update.
                listener.log("Could not remove stale cache backup " + stale + ": " + cleanupFailure);
            }
        }
    }

    /**
     * A partial ZIP extraction is cache data rather than user state.
     * Only staging directories with this distinct prefix are eligible.
     */
    private void cleanupOrphanedWorkDirectories() {
        // Runs from recovery, which only runs under the update lock, so any staging directory seen
        // here belongs to a process that is gone.
        try (Stream<Path> entries = Files.list(config.cacheRoot)) {
            for (Path staging : entries
                    .filter(path -> path.getFileName().toString().startsWith(".lanvitix-update-"))
                    .collect(Collectors.toList())) {
                try {
                    deleteRecursivelyIfExists(staging);
                } catch (IOException cleanupFailure) {
                    // A still-open handle is safer than recursively forcing cleanup.
                    listener.log("Could not remove stale cache staging directory " + staging + ": " + cleanupFailure);
                }
            }
        } catch (IOException cleanupFailure) {
            listener.log("Could not scan stale cache staging directories: " + cleanupFailure);
        }
    }

    /**
     * Long.MIN_VALUE marks an unreadable time so that such paths sort as oldest.
     */
    private static long lastModified(Path path) {
        try {
            return Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS).toMillis();
        } catch (IOException unavailable) {
            return Long.MIN_VALUE;
        }
    }

    private void updateVersionMarkerIfNeeded(Path versionFile, String currentText, String remoteText) {
        // Trimmed texts are compared, so a change in whitespace alone does not cause a rewrite.
        if (!remoteText.trim().equals(currentText.trim())) {
            try {
                atomicWrite(versionFile, remoteText.trim() + System.lineSeparator());
                listener.log("Updated cache metadata without re-downloading cache data.");
            } catch (IOException metadataError) {
                // A marker write failure is logged only; the cache has already been shown to
                // match, so the CURRENT result stands.
                listener.log("Cache is usable, but refreshed metadata could not be saved: " + metadataError);
            }
        }
    }

    /**
     * Passes only if quicklyUsable holds and every listed file's SHA-256 matches, comparing hex
     * without regard to case; files without a hash entry are only size-checked.
     */
    private boolean fullyValid(Path live, Manifest manifest) throws IOException {
        if (!quicklyUsable(live, manifest)) {
            return false;
        }
        // The list covers dat2 and every idxN key with a hash, idx255 included.
        List<HashExpectation> expectations = manifest.hashExpectations(live);
        // All sizes are summed first so that hashing progress can be shown as a fraction of the
        // bytes.
        long total = 0L;
        for (HashExpectation expectation : expectations) {
            total += Files.size(expectation.path);
        }
        long hashed = 0L;
        for (HashExpectation expectation : expectations) {
            String actual = sha256(expectation.path);
            if (!expectation.sha256.equalsIgnoreCase(actual)) {
                listener.log("Cache hash mismatch for " + expectation.path.getFileName()
                        + ": expected=" + expectation.sha256 + " actual=" + actual);
                return false;
            }
            hashed += Files.size(expectation.path);
            if (total > 0L) {
                // Hashing progress fills 73 to 91: after 300 MiB of 600 MiB it reports 73 + 9 =
                // 82.
                listener.progress(73 + (int) Math.min(18L, (hashed * 18L) / total));
            }
        }
        return true;
    }

    /**
     * Checks both core files, the dat2 and idx255 sizes when the manifest gives them, and that
     * every index file with a hash entry exists; any I/O error counts as unusable.
     */
    private static boolean quicklyUsable(Path live, Manifest manifest) {
        if (!hasCoreFiles(live)) {
            return false;
        }
        try {
            if (!matchesSize(live.resolve("main_file_cache.dat2"), manifest.value("dat2"))) {
                return false;
            }
            if (!matchesSize(live.resolve("main_file_cache.idx255"), manifest.value("idx255"))) {
                return false;
            }
            // Only files named by a hash key must exist here; their sizes are not checked.
            for (String key : manifest.values.keySet()) {
                if (isIndexHashKey(key)) {
                    // The key idx3sha256 names the file main_file_cache.idx3.
                    String indexName = key.substring(0, key.length() - "sha256".length());
                    if (!Files.isRegularFile(live.resolve("main_file_cache." + indexName))) {
                        return false;
                    }
                }
            }
            return true;
        } catch (IOException error) {
            return false;
        }
    }

    private static boolean hasCoreFiles(Path live) {
        return Files.isRegularFile(live.resolve("main_file_cache.dat2"))
                && Files.isRegularFile(live.resolve("main_file_cache.idx255"));
    }

    /**
     * An empty expected size imposes no limit, while an unparsable one counts as a mismatch.
     */
    private static boolean matchesSize(Path file, String expectedText) throws IOException {
        if (expectedText.isEmpty()) {
            return true;
        }
        try {
            return Files.size(file) == Long.parseLong(expectedText);
        } catch (NumberFormatException error) {
            return false;
        }
    }

    /**
     * Accepts idx, one or more digits, then sha256, as in idx12sha256; idxsha256 has no digits and
     * is rejected.
     */
    private static boolean isIndexHashKey(String key) {
        if (!key.startsWith("idx") || !key.endsWith("sha256")) {
            return false;
        }
        String digits = key.substring(3, key.length() - "sha256".length());
        if (digits.isEmpty()) {
            return false;
        }
        for (int i = 0; i < digits.length(); i++) {
            if (!Character.isDigit(digits.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Streams the file through a 1 MiB buffer, so memory use does not grow with file size.
     */
    private static String sha256(Path path) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("SHA-256 is unavailable.", error);
        }
        try (InputStream input = new BufferedInputStream(Files.newInputStream(path), BUFFER_SIZE)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder output = new StringBuilder(64);
        for (byte value : digest.digest()) {
            // Masking with 0xff keeps negative bytes from printing as ffffff..; each byte becomes
            // two lowercase hex digits.
            output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return output.toString();
    }

    /**
     * Writes every entry below the destination, stopping at the entry count limit, at any path
     * that leaves the destination, or when decompressed bytes pass 4 GiB.
     */
    private static void unzip(Path zipFile, Path destination) throws IOException {
        Path normalizedDestination = destination.toAbsolutePath().normalize();
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zipFile), BUFFER_SIZE))) {
            ZipEntry entry;
            byte[] buffer = new byte[BUFFER_SIZE];
            long totalBytes = 0L;
            int entries = 0;
            while ((entry = zip.getNextEntry()) != null) {
                // More than 10,000 entries fails before the next entry is written.
                if (++entries > MAX_ZIP_ENTRIES) {
                    throw new IOException("Cache ZIP contains too many entries.");
                }
                // Backslashes are turned into slashes so that Windows-style names cannot bypass
                // the containment check.
                String entryName = entry.getName().replace('\\', '/');
                Path target = normalizedDestination.resolve(entryName).normalize();
                // After normalisation an entry like ../x points outside the destination and is
                // refused.
                if (!target.startsWith(normalizedDestination)) {
                    throw new IOException("Blocked unsafe ZIP entry: " + entryName);
                }
                // A name ending in a slash counts as a directory even if the entry is not flagged
                // as one.
                if (entry.isDirectory() || entryName.endsWith("/")) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    try (OutputStream output = new BufferedOutputStream(Files.newOutputStream(target), BUFFER_SIZE)) {
                        int read;
                        while ((read = zip.read(buffer)) != -1) {
                            // The count is summed over all entries, so many small files still hit
                            // the same 4 GiB limit.
                            totalBytes += read;
                            if (totalBytes > MAX_EXTRACTED_BYTES) {
                                throw new IOException("Extracted cache exceeds the 4 GiB safety limit.");
                            }
                            output.write(buffer, 0, read);
                        }
                    }
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * Checks the extraction root first, then its immediate subdirectories.
     */
    private static Path resolvePayloadRoot(Path extractRoot) throws IOException {
        if (Files.isDirectory(extractRoot.resolve(LIVE_RELATIVE))) {
            return extractRoot;
        }
        try (Stream<Path> roots = Files.list(extractRoot)) {
            List<Path> candidates = roots
                    .filter(Files::isDirectory)
                    .filter(path -> Files.isDirectory(path.resolve(LIVE_RELATIVE)))
                    .collect(Collectors.toList());
            // Zero or several candidate wrappers are both refused, so the choice is never
            // ambiguous.
            if (candidates.size() == 1) {
                return candidates.get(0);
            }
        }
        throw new IOException("Downloaded archive does not contain jagexcache/oldschool/LIVE.");
    }

    /**
     * Copies files one by one, each replacing its target; a file that cannot be replaced is logged
     * and skipped, while a directory that cannot be created stops the copy.
     */
    private void copySupportFiles(Path sourceRoot, Path targetRoot) throws IOException {
        Files.createDirectories(targetRoot);
        try (Stream<Path> paths = Files.walk(sourceRoot)) {
            // Natural order puts each directory before its contents, so parents exist before their
            // files are copied.
            for (Path source : paths.sorted(Comparator.naturalOrder()).collect(Collectors.toList())) {
                // Goes through the string form, so the relative path resolves under the target
                // root.
                Path target = targetRoot.resolve(sourceRoot.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    try {
                        atomicCopy(source, target);
                    } catch (IOException error) {
                        listener.log("Support cache file kept because it is in use: " + target + " (" + error + ")");
                    }
                }
            }
        }
    }

    /**
     * Copies to a uniquely named sibling, then moves it over the target, so readers see the whole
     * old file or the whole new one.
     */
    private static void atomicCopy(Path source, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp-" + UUID.randomUUID().toString().replace("-", ""));
        try {
            Files.copy(source, temporary, StandardCopyOption.REPLACE_EXISTING);
            moveReplacing(temporary, target);
        } finally {
            // Runs after a successful move too, when the temporary no longer exists.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Writes to a uniquely named sibling and then moves it over the target, so the journal, marker
     * and validator are always either the old text or the new text.
     */
    private static void atomicWrite(Path target, String content) throws IOException {
        Files.createDirectories(target.getParent());
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp-" + UUID.randomUUID().toString().replace("-", ""));
        try {
            // CREATE_NEW makes sure no existing file with the random name is reused.
            Files.write(temporary, content.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            moveReplacing(temporary, target);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Atomic replacement comes first; if the file system refuses it, a plain replacing move is
     * used.
     */
    private static void moveReplacing(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException atomicError) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * No REPLACE_EXISTING, so the move fails when the target already exists instead of overwriting
     * a tree.
     */
    private static void moveDirectory(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicError) {
            Files.move(source, target);
        }
    }

    /**
     * A missing path or a directory reads as empty text instead of failing.
     */
    private static String readStringIfExists(Path path) throws IOException {
        return Files.isRegularFile(path) ? new String(Files.readAllBytes(path), StandardCharsets.UTF_8) : "";
    }

    /**
     * Keeps the whole body in memory but throws once it exceeds maxBytes, so an oversized reply is
     * never fully buffered.
     */
    private static String readUtf8Limited(InputStream input, long maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long total = 0L;
        int read;
        while ((read = input.read(buffer)) != -1) {
            total += read;
            if (total > maxBytes) {
                throw new IOException("Cache version response is unexpectedly large.");
            }
            output.write(buffer, 0, read);
        }
        return output.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Reverse order visits children before their parents, so each directory is empty when deleted;
     * the walk does not follow symlinks.
     */
    private static void deleteRecursivelyIfExists(Path pathWithOptionalChildren) throws IOException {
        if (!Files.exists(pathWithOptionalChildren, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(pathWithOptionalChildren)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * Move primitive used by the probe and the install, so a different mover can be supplied.
     */
    interface DirectoryMover {
        void move(Path source, Path target) throws IOException;
    }

    /**
     * The four key=value lines of the install journal; parse accepts only complete and well-formed
     * content.
     */
    private static final class InstallJournal {
        final String transactionId;
        final String phase;
        final boolean hadLive;
        final boolean hadVersion;

        private InstallJournal(String transactionId, String phase, boolean hadLive, boolean hadVersion) {
            this.transactionId = transactionId;
            this.phase = phase;
            this.hadLive = hadLive;
            this.hadVersion = hadVersion;
        }

        /**
         * Produces the text parse reads back, with one key per line.
         */
        static String text(String transactionId, String phase, boolean hadLive, boolean hadVersion) {
            return "id=" + transactionId + System.lineSeparator()
                    + "phase=" + phase + System.lineSeparator()
                    + "hadLive=" + hadLive + System.lineSeparator()
                    + "hadVersion=" + hadVersion + System.lineSeparator();
        }

        /**
         * A line without = or starting with = is ignored, and a repeated key keeps its last value.
         */
        static InstallJournal parse(String text) throws IOException {
            Map<String, String> values = new LinkedHashMap<>();
            for (String rawLine : text.split("\\R")) {
                String line = rawLine.trim();
                int equals = line.indexOf('=');
                if (equals > 0) {
                    values.put(line.substring(0, equals), line.substring(equals + 1));
                }
            }
            String id = values.getOrDefault("id", "");
            String phase = values.getOrDefault("phase", "");
            String hadLive = values.getOrDefault("hadLive", "");
            String hadVersion = values.getOrDefault("hadVersion", "");
            // Any bad field, such as a short id or an unknown phase, throws, so recovery never
            // acts on a guessed state.
            if (!id.matches("[0-9a-fA-F]{32}")
                    || (!"prepared".equals(phase)
                    && !"live-installed".equals(phase)
                    && !"committed".equals(phase))
                    || (!"true".equals(hadLive) && !"false".equals(hadLive))
                    || (!"true".equals(hadVersion) && !"false".equals(hadVersion))) {
                throw new IOException("Cache install journal is invalid; refusing an unsafe recovery.");
            }
            return new InstallJournal(id, phase, Boolean.parseBoolean(hadLive), Boolean.parseBoolean(hadVersion));
        }
    }

    /**
     * Marks an install that was undone with the old tree intact, which updateWhileLocked turns
     * into DEFERRED.
     */
    private static final class CacheInstallDeferredException extends IOException {
        private static final long serialVersionUID = 1L;

        private CacheInstallDeferredException(String message, IOException cause) {
            super(message, cause);
        }
    }

    /**
     * One file to hash and its expected hex digest.
     */
    private static final class HashExpectation {
        final Path path;
        final String sha256;

        HashExpectation(Path path, String sha256) {
            this.path = path;
            this.sha256 = sha256;
        }
    }

    /**
     * A parsed key=value version text: values holds lowercased keys, and identityLines holds the
     * sorted lines that define which cache is meant.
     */
    private static final class Manifest {
        final Map<String, String> values;
        final List<String> identityLines;

        private Manifest(Map<String, String> values, List<String> identityLines) {
            this.values = values;
            this.identityLines = identityLines;
        }

        /**
         * Blank lines are skipped, and keys are trimmed and lowercased, so DAT2 = 5 and dat2=5
         * parse the same.
         */
        static Manifest parse(String text) {
            Map<String, String> values = new LinkedHashMap<>();
            List<String> identity = new ArrayList<>();
            for (String rawLine : text.split("\\R")) {
                String line = rawLine.trim();
                if (line.isEmpty()) {
                    continue;
                }
                int equals = line.indexOf('=');
                // A line without = or starting with = gets an empty key, stays out of values and
                // enters the identity as the raw trimmed line.
                String key = equals > 0 ? line.substring(0, equals).trim().toLowerCase(Locale.ROOT) : "";
                String value = equals > 0 ? line.substring(equals + 1).trim() : "";
                if (!key.isEmpty()) {
                    values.put(key, value);
                }
                // The latest and source lines are left out of identity, so they never make two
                // manifests different caches.
                if (!"latest".equals(key) && !"source".equals(key)) {
                    identity.add(key.isEmpty() ? line : key + "=" + value);
                }
            }
            // Sorting makes identity comparison independent of line order.
            Collections.sort(identity);
            return new Manifest(values, identity);
        }

        /**
         * An empty or partial response fails this, which keeps it from ever matching the local
         * cache.
         */
        boolean hasIdentity() {
            if (identityLines.isEmpty()
                    || !isNonNegativeLong(value("dat2"))
                    || !isNonNegativeLong(value("idx255"))
                    || !isSha256(value("dat2sha256"))
                    || !isSha256(value("idx255sha256"))) {
                return false;
            }
            // Every key ending in sha256 must hold 64 hex characters, not just the two core ones.
            for (Map.Entry<String, String> entry : values.entrySet()) {
                if (entry.getKey().endsWith("sha256") && !isSha256(entry.getValue())) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Both sides must have a full identity; two empty manifests are never the same cache.
         */
        boolean sameCacheAs(Manifest other) {
            return hasIdentity() && other.hasIdentity() && identityLines.equals(other.identityLines);
        }

        /**
         * Keys are lowercased on lookup to match parse, and an absent key reads as empty text.
         */
        String value(String key) {
            String value = values.get(key.toLowerCase(Locale.ROOT));
            return value == null ? "" : value;
        }

        /**
         * Builds the list of files to hash: dat2 first, then each idxN hash key in manifest order.
         */
        List<HashExpectation> hashExpectations(Path live) {
            List<HashExpectation> result = new ArrayList<>();
            String core = value("dat2sha256");
            if (!core.isEmpty()) {
                result.add(new HashExpectation(live.resolve("main_file_cache.dat2"), core));
            }
            for (Map.Entry<String, String> entry : values.entrySet()) {
                if (isIndexHashKey(entry.getKey()) && !entry.getValue().isEmpty()) {
                    String indexName = entry.getKey().substring(0, entry.getKey().length() - "sha256".length());
                    result.add(new HashExpectation(live.resolve("main_file_cache." + indexName), entry.getValue()));
                }
            }
            return result;
        }

        private static boolean isSha256(String value) {
            return value != null && value.matches("(?i)[0-9a-f]{64}");
        }

        private static boolean isNonNegativeLong(String value) {
            try {
                return value != null && !value.isEmpty() && Long.parseLong(value) >= 0L;
            } catch (NumberFormatException error) {
                return false;
            }
        }
    }

    /**
     * Marker file under the cache root holding the last installed manifest text.
     */
    static final String VERSION_FILE = "lanvitix-cache-version.txt";
    /** Native preference files carried over from the existing LIVE tree. */
    private static final List<String> NATIVE_PREFERENCES_FILES =
            Arrays.asList("preferences.dat", "preferences2.dat");
    /**
     * Limit in bytes for each carried-over preference file.
     */
    private static final int NATIVE_PREFERENCES_MAX_BYTES = 10_000;
    /**
     * LIVE location below the cache root and below any extracted package root.
     */
    private static final Path LIVE_RELATIVE = Paths.get("jagexcache", "oldschool", "LIVE");
    private static final String UPDATE_LOCK_FILE = ".lanvitix-cache-update.lock";
    private static final String INSTALL_JOURNAL_FILE = ".lanvitix-cache-install.state";
    /**
     * 1 MiB buffers for download, hashing and extraction.
     */
    private static final int BUFFER_SIZE = 1024 * 1024;
    private static final long MAX_MANIFEST_BYTES = 1024L * 1024L;
    /**
     * Limit for the downloaded archive, 2 GiB, checked against the advertised size and the running
     * byte count.
     */
    private static final long MAX_CACHE_ZIP_BYTES = 2L * 1024L * 1024L * 1024L;
    private static final long MAX_EXTRACTED_BYTES = 4L * 1024L * 1024L * 1024L;
    private static final int MAX_ZIP_ENTRIES = 10_000;
}
