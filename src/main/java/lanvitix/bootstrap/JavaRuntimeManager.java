/*
 * Finds or installs a Java runtime able to run the client, and can restart the launcher on it.
 * Lookup tries, in order, the running JVM, a runtime folder next to the launcher, a managed
 * install under the runtime root, then JAVA_HOME. When none fits, installation takes an
 * inter-process file lock and resolves the archive URL from the API's redirect. It then downloads
 * the archive and its checksum, verifies it, extracts it into a private work folder, probes the
 * new java binary and writes a ready marker. Finally it swaps the result into the install
 * directory. Progress is reported through a Listener from 2 up to 100.
 */
package lanvitix.bootstrap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class JavaRuntimeManager {

    /**
     * Managed installs must have exactly this major version; runtimes found elsewhere may be
     * anything from this up to 21.
     */
    static final int REQUIRED_JAVA_MAJOR = 17;
    /**
     * Default API endpoint. Keeping the default also keeps the strict redirect host and path rules
     * and the HTTPS-only rule; any other configured base relaxes them.
     */
    private static final String DEFAULT_API_BASE = "https://api.adoptium.net/v3/binary/latest/17/ga";
    private static final String API_BASE_PROPERTY = "lanvitix.bootstrap.javaApiBase";
    private static final String RUNTIME_ROOT_PROPERTY = "lanvitix.bootstrap.runtimeRoot";
    /**
     * Marker file written into a finished install. validRuntime checks its schema, feature and
     * platform keys before a managed runtime counts as ready.
     */
    private static final String READY_FILE = ".lanvitix-java17.ready";
    private static final String READY_SCHEMA = "1";
    private static final int CONNECT_TIMEOUT_MILLIS = 15_000;
    private static final int READ_TIMEOUT_MILLIS = 90_000;
    private static final long JAVA_PROBE_TIMEOUT_MILLIS = 20_000L;
    private static final int MAX_REDIRECTS = 8;
    /**
     * Upper bound on the checksum text response; the count is checked before each write, so
     * exactly 16384 bytes passes and 16385 fails.
     */
    private static final int MAX_CHECKSUM_BYTES = 16 * 1024;
    /**
     * Cap on downloaded archive bytes, checked both against Content-Length and against bytes
     * actually received.
     */
    private static final long MAX_ARCHIVE_BYTES = 256L * 1024L * 1024L;
    /**
     * Cap on total extracted bytes. It is enforced during ZIP extraction and after tar extraction.
     */
    private static final long MAX_EXTRACTED_BYTES = 1024L * 1024L * 1024L;
    /**
     * Cap on archive entries. It also bounds how many lines the tar listing may print and how many
     * paths the extracted tree may hold.
     */
    private static final int MAX_ARCHIVE_ENTRIES = 25_000;

    private JavaRuntimeManager() {
    }

    /**
     * Callback sink for installer feedback: status gives a short phase text, progress a percentage
     * from 0 to 100, log a diagnostic line.
     */
    public interface Listener {
        void status(String text);
        void progress(int percent);

        void log(String line);
    }

    /**
     * Inclusive range check: 17 and 21 pass, 16 and 22 fail, and -1 from an unparsable version
     * fails too.
     */
    static boolean supportsClientRuntime(int javaMajor) {
        return javaMajor >= REQUIRED_JAVA_MAJOR && javaMajor <= 21;
    }

    /**
     * Returns a compatible local launcher if any exists, otherwise installs the managed runtime;
     * only the install path may block on the network or on the install lock.
     */
    public static Path selectClientJava(Listener listener) throws IOException, InterruptedException {
        Path launcher = findLocalClientJava();
        if (launcher != null) {
            listener.log("Selected client Java: " + launcher);
            return launcher;
        }
        return installJava17(listener);
    }

    /**
     * Probe order matters: the running JVM wins without any file check, then a bundled runtime
     * folder, then the managed install, then JAVA_HOME. Returns null when none qualifies.
     */
    public static Path findLocalClientJava() {
        if (supportsClientRuntime(currentJavaMajor())) {
            // When the running JVM qualifies, its own home is used without reading a release file.
            return executableInHome(Paths.get(System.getProperty("java.home")), true);
        }
        try {
            // Location of the launcher's code source: a JAR file when packaged, or a class
            // directory when run unpacked, which is why both cases are handled next.
            Path jar = Paths.get(JavaRuntimeManager.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            Path launcherRoot = Files.isDirectory(jar) ? jar : jar.getParent();
            // The bundled runtime is expected in a runtime folder beside the JAR, or inside the
            // class directory.
            Path bundled = launcherRoot == null ? null : compatibleJavaHome(launcherRoot.resolve("runtime"));
            if (bundled != null) {
                return bundled;
            }
        } catch (Exception ignored) {
            // Fall through to the managed runtime and JAVA_HOME.
        }
        Path managed = findInstalledJava();
        if (managed != null) {
            return managed;
        }
        String javaHome = System.getenv("JAVA_HOME");
        // A blank JAVA_HOME is treated as unset rather than resolving to the current directory.
        return javaHome == null || javaHome.trim().isEmpty()
                ? null
                : compatibleJavaHome(Paths.get(javaHome));
    }

    /**
     * Accepts a home only if its release file declares a supported JAVA_VERSION and its java
     * executable exists. Any read or parse error yields null instead of an exception.
     */
    private static Path compatibleJavaHome(Path home) {
        try {
            Properties release = loadProperties(home.resolve("release"));
            int major = parseJavaMajor(unquote(release.getProperty("JAVA_VERSION", "")));
            Path executable = executableInHome(home, true);
            return supportsClientRuntime(major) && Files.isRegularFile(executable) ? executable : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Uses the host OS check rather than a Platform, and on Windows prefers javaw.exe when asked
     * and present; the plain java path is returned even if it does not exist.
     */
    private static Path executableInHome(Path home, boolean preferWindowed) {
        Path java = home.resolve("bin").resolve(isWindows() ? "java.exe" : "java");
        Path javaw = home.resolve("bin").resolve("javaw.exe");
        return isWindows() && preferWindowed && Files.isRegularFile(javaw) ? javaw : java;
    }

    static int currentJavaMajor() {
        return parseJavaMajor(System.getProperty("java.specification.version", ""));
    }

    /**
     * Extracts the leading integer of a version string. "1.8.0_392" drops the "1." and gives 8,
     * "17.0.9" gives 17, "21-ea" gives 21, and "" or "ea" gives -1. A digit run too long for an
     * int also yields -1 via the caught NumberFormatException.
     */
    static int parseJavaMajor(String version) {
        String value = version == null ? "" : version.trim();
        if (value.startsWith("1.")) {
            value = value.substring(2);
        }
        int index = 0;
        while (index < value.length() && Character.isDigit(value.charAt(index))) {
            index++;
        }
        if (index == 0) {
            return -1;
        }
        try {
            return Integer.parseInt(value.substring(0, index));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Returns the managed runtime's executable only when the install directory holds a valid Java
     * 17 home and a matching ready marker. Unsupported platforms and any error count as not
     * installed.
     */
    static Path findInstalledJava() {
        try {
            Platform platform = Platform.detect();
            Path installDir = installDirectory(platform);
            if (validRuntime(installDir, platform, true)) {
                return javaExecutable(installDir, platform, true);
            }
        } catch (Exception ignored) {
            // Treated as no managed runtime.
        }
        return null;
    }

    /**
     * Serializes installs across processes with a lock file in the runtime root. After the lock is
     * held, the install is re-checked so a runtime finished by another process while this one
     * waited is reused.
     */
    static Path installJava17(Listener listener) throws IOException, InterruptedException {
        Platform platform = Platform.detect();
        Path runtimeRoot = runtimeRoot();
        Path installDir = installDirectory(platform);
        // The root must exist before the lock file inside it can be created.
        Files.createDirectories(runtimeRoot);
        Path lockFile = runtimeRoot.resolve(".java17-install.lock");

        try (FileChannel channel = FileChannel.open(lockFile,
                StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            FileLock lock = acquireLock(channel, installDir, platform, listener);
            // Null means the lock was never taken: either another process finished a valid
            // install, or the five-minute wait expired. A final lookup tells the two apart.
            if (lock == null) {
                Path installed = findInstalledJava();
                if (installed != null) {
                    return installed;
                }
                throw new IOException("Another launcher did not finish installing Java 17.");
            }
            try {
                if (validRuntime(installDir, platform, true)) {
                    listener.log("Java 17 was installed by another launcher.");
                    return javaExecutable(installDir, platform, true);
                }
                return installWhileLocked(runtimeRoot, installDir, platform, listener);
            } finally {
                // Released in finally so a failed install never leaves this process holding the
                // lock; closing the channel after that also frees the file.
                lock.release();
            }
        }
    }

    /**
     * Relaunches using this class's own code source as the JAR to run.
     */
    static void relaunch(Path java, String[] args) throws IOException {
        relaunch(JavaRuntimeManager.class, java, args);
    }

    /**
     * Starts a new JVM on the given java running the launcher JAR with the same arguments, then
     * returns at once without waiting for the child. Output is inherited so the child shares this
     * console.
     */
    static void relaunch(Class<?> launcherClass, Path java, String[] args) throws IOException {
        Path jar;
        try {
            jar = Paths.get(launcherClass.getProtectionDomain().getCodeSource().getLocation().toURI())
                    .toAbsolutePath().normalize();
        } catch (Exception e) {
            throw new IOException("Unable to locate LANVITIX-Launcher.jar.", e);
        }
        // A class directory cannot be passed to -jar, so only a packaged JAR file is accepted.
        if (!Files.isRegularFile(jar)) {
            throw new IOException("Java 17 relaunch requires a packaged launcher JAR: " + jar);
        }
        List<String> command = new ArrayList<>();
        command.add(java.toAbsolutePath().toString());
        // Forward lanvitix.* system properties to the relaunched JVM.
        for (Map.Entry<Object, Object> property : System.getProperties().entrySet()) {
            String key = String.valueOf(property.getKey());
            if (key.startsWith("lanvitix.")) {
                // Each matching property becomes -Dkey=value, so the child sees the same runtime
                // root and API base overrides.
                command.add("-D" + key + "=" + property.getValue());
            }
        }
        command.add("-jar");
        command.add(jar.toString());
        for (String argument : args) {
            command.add(argument);
        }
        // Working directory is the JAR's folder, so the child resolves relative paths like the
        // runtime folder from there.
        new ProcessBuilder(command)
                .directory(jar.getParent().toFile())
                .inheritIO()
                .start();
    }

    /**
     * Performs the download-verify-extract-swap sequence; the caller must hold the install lock.
     * The work folder is always removed in finally; on success the staged tree has already been
     * moved out, so only the archive is left to delete.
     */
    private static Path installWhileLocked(
            Path runtimeRoot,
            Path installDir,
            Platform platform,
            Listener listener
    ) throws IOException, InterruptedException {
        // Must run before the first HTTPS connection, so the protocol setting is in place when the
        // connections are made.
        enableJava8Tls12();
        listener.status("Finding Java 17 for " + platform.displayName + "...");
        listener.progress(2);

        String archiveUrl = resolveLatestArchiveUrl(platform);
        // The checksum file is fetched from the archive URL plus ".sha256.txt"; only its first
        // whitespace-separated token is kept, lower-cased.
        String expectedSha = firstToken(downloadSmallText(archiveUrl + ".sha256.txt"))
                .toLowerCase(Locale.ROOT);
        // Requires exactly 64 hex digits, the length of a SHA-256 hex digest, before any large
        // download starts.
        if (!expectedSha.matches("[0-9a-f]{64}")) {
            throw new IOException("Adoptium returned an invalid Java 17 checksum.");
        }

        // A random id keeps concurrent or leftover work folders and backup names from colliding;
        // dashes are removed so the id is plain hex.
        String transactionId = UUID.randomUUID().toString().replace("-", "");
        Path work = runtimeRoot.resolve(".java17-install-" + transactionId);
        Path archive = work.resolve(platform.zipArchive ? "java17.zip" : "java17.tar.gz");
        Path staged = work.resolve("runtime");
        Files.createDirectories(work);
        try {
            listener.status("Downloading Java 17...");
            downloadArchive(archiveUrl, archive, listener);
            String actualSha = sha256(archive);
            // The archive is hashed only after it is fully written, and nothing is extracted
            // unless the digests match.
            if (!expectedSha.equalsIgnoreCase(actualSha)) {
                throw new IOException("Downloaded Java 17 checksum mismatch. expected="
                        + expectedSha + " actual=" + actualSha);
            }

            listener.status("Installing Java 17...");
            listener.progress(72);
            Files.createDirectories(staged);
            if (platform.zipArchive) {
                extractZip(archive, staged);
            } else {
                extractTarGz(archive, staged);
            }
            // The staged tree is checked without the ready marker, which is only written after
            // this check and the probe pass.
            if (!validRuntime(staged, platform, false)) {
                throw new IOException("The downloaded archive does not contain a valid Java 17 runtime.");
            }
            // The probe runs the staged binary before the swap, so a runtime that fails to start
            // never replaces a working install.
            probeJava17(javaExecutable(staged, platform, false), listener);
            // Writing the marker inside the staged tree means it arrives in the install directory
            // in the same move as the runtime.
            writeReadyMarker(staged, platform, archiveUrl, expectedSha);
            installTransactionally(staged, installDir, transactionId, listener);
            listener.progress(100);
            listener.log("Installed Java 17 from " + archiveUrl);
            return javaExecutable(installDir, platform, true);
        } finally {
            try {
                deleteRecursivelyIfExists(work);
            } catch (IOException cleanup) {
                listener.log("Temporary Java installer files could not be removed: " + cleanup);
            }
        }
    }

    /**
     * Polls tryLock every 250 ms for up to five minutes. Returns the lock, or null as soon as
     * another process's install becomes valid, or null on timeout.
     */
    private static FileLock acquireLock(
            FileChannel channel,
            Path installDir,
            Platform platform,
            Listener listener
    ) throws IOException, InterruptedException {
        long deadline = System.nanoTime()
                + TimeUnit.MINUTES.toNanos(5);
        while (System.nanoTime() < deadline) {
            try {
                FileLock lock = channel.tryLock();
                if (lock != null) {
                    return lock;
                }
            } catch (OverlappingFileLockException active) {
                // Another thread in this JVM holds the lock.
            }
            if (validRuntime(installDir, platform, true)) {
                return null;
            }
            listener.status("Waiting for another Java 17 installation...");
            Thread.sleep(250L);
        }
        return null;
    }

    /**
     * Asks the API endpoint for the latest archive without following redirects. The answer must be
     * a redirect, and its Location is the archive URL; any non-redirect status, even 200, is an
     * error.
     */
    private static String resolveLatestArchiveUrl(Platform platform) throws IOException {
        String base = propertyOrDefault(API_BASE_PROPERTY, DEFAULT_API_BASE);
        // Builds base/os/arch/jre/hotspot/normal/eclipse with project=jdk; for example the default
        // base with linux and x64 ends in /linux/x64/jre/hotspot/normal/eclipse?project=jdk.
        String apiUrl = trimTrailingSlash(base) + "/" + platform.apiOs + "/" + platform.apiArch
                + "/jre/hotspot/normal/eclipse?project=jdk";
        HttpURLConnection connection = openConnection(apiUrl, false);
        try {
            int status = connection.getResponseCode();
            if (!isRedirect(status)) {
                throw new IOException("Adoptium Java 17 endpoint returned HTTP " + status + ".");
            }
            String location = connection.getHeaderField("Location");
            if (location == null || location.trim().isEmpty()) {
                throw new IOException("Adoptium Java 17 redirect did not contain a Location header.");
            }
            // A relative Location is resolved against the API URL, so "/files/x.tar.gz" keeps the
            // API host.
            URL resolved = new URL(new URL(apiUrl), location.trim());
            // Only a configured non-default base enables the relaxed checks.
            validateArchiveUrl(resolved, platform, !DEFAULT_API_BASE.equals(base));
            return resolved.toExternalForm();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Rejects archive URLs with a wrong scheme or file suffix. Under the default base, it also
     * rejects any host other than github.com and any path outside the Temurin 17 release
     * downloads.
     */
    private static void validateArchiveUrl(URL url, Platform platform, boolean allowCustomHttp)
            throws IOException {
        String scheme = url.getProtocol().toLowerCase(Locale.ROOT);
        if (!"https".equals(scheme) && !(allowCustomHttp && "http".equals(scheme))) {
            throw new IOException("Blocked non-HTTPS Java 17 download URL: " + url);
        }
        String path = url.getPath().toLowerCase(Locale.ROOT);
        // Windows archives are ZIP and all others tar.gz; this suffix must match what the
        // extractor for this platform expects.
        String requiredSuffix = platform.zipArchive ? ".zip" : ".tar.gz";
        if (!path.endsWith(requiredSuffix)) {
            throw new IOException("Unexpected Java 17 archive type: " + url);
        }
        if (!allowCustomHttp && (!"github.com".equalsIgnoreCase(url.getHost())
                || !url.getPath().startsWith("/adoptium/temurin17-binaries/releases/download/"))) {
            throw new IOException("Blocked unexpected Adoptium redirect: " + url);
        }
    }

    /**
     * Fetches a short text response, following redirects manually, and returns it trimmed. Non-2xx
     * statuses and bodies over the checksum cap fail.
     */
    private static String downloadSmallText(String location) throws IOException {
        HttpURLConnection connection = openFollowingRedirects(location);
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " for " + location);
            }
            try (InputStream input = new BufferedInputStream(connection.getInputStream())) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int copied = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    copied += read;
                    if (copied > MAX_CHECKSUM_BYTES) {
                        throw new IOException("Java 17 checksum response is unexpectedly large.");
                    }
                    output.write(buffer, 0, read);
                }
                // Decoded as US-ASCII because a hex digest and file name are expected.
                return new String(output.toByteArray(), StandardCharsets.US_ASCII).trim();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Up to three attempts, with pauses of 500 ms and 1000 ms between them; only IOExceptions are
     * retried, and an interrupt during a pause ends the download at once. The last error is
     * attached as the cause of the final failure.
     */
    private static void downloadArchive(String location, Path destination, Listener listener)
            throws IOException, InterruptedException {
        IOException lastError = null;
        for (int attempt = 1; attempt <= 3; attempt++) {
            // Cleared before each attempt because the output is opened with CREATE_NEW, which
            // would fail on a partial file left by an earlier attempt.
            Files.deleteIfExists(destination);
            HttpURLConnection connection = null;
            try {
                connection = openFollowingRedirects(location);
                int status = connection.getResponseCode();
                if (status < 200 || status >= 300) {
                    throw new IOException("HTTP " + status + " while downloading Java 17.");
                }
                // Content-Length is -1 when the server omits it. Then the early size check and
                // progress updates are skipped, and only the running byte cap applies.
                long expectedBytes = connection.getContentLengthLong();
                if (expectedBytes > MAX_ARCHIVE_BYTES) {
                    throw new IOException("Java 17 archive exceeds the 256 MiB safety limit.");
                }
                long copied = 0;
                try (InputStream input = new BufferedInputStream(
                        connection.getInputStream(), 1024 * 1024);
                     OutputStream output = new BufferedOutputStream(
                        Files.newOutputStream(destination,
                                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE),
                        1024 * 1024)) {
                    byte[] buffer = new byte[1024 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        copied += read;
                        if (copied > MAX_ARCHIVE_BYTES) {
                            throw new IOException("Java 17 archive exceeds the 256 MiB safety limit.");
                        }
                        output.write(buffer, 0, read);
                        if (expectedBytes > 0) {
                            // Maps download progress to 5..67 percent; for example 50 MiB of 100
                            // MiB gives 5 + 31 = 36. The min guards against a body longer than the
                            // declared length.
                            listener.progress(5 + (int) Math.min(62L, copied * 62L / expectedBytes));
                        }
                    }
                }
                // A short body, such as a dropped connection that ends cleanly, is turned into an
                // error so it is retried instead of being hashed.
                if (expectedBytes >= 0 && copied != expectedBytes) {
                    throw new IOException("Incomplete Java 17 download: received "
                            + copied + " of " + expectedBytes + " bytes.");
                }
                return;
            } catch (IOException error) {
                lastError = error;
                listener.log("Java 17 download attempt " + attempt + " failed: " + error);
                if (attempt < 3) {
                    listener.status("Java download interrupted; retrying...");
                    Thread.sleep(500L * attempt);
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        throw new IOException("Java 17 download failed after 3 attempts.", lastError);
    }

    /**
     * Follows redirects by hand so each hop's scheme can be checked. It makes at most nine
     * requests, following at most eight redirects; a redirect on the ninth response fails. The
     * connection returned is for the first non-redirect response, and the caller must disconnect
     * it.
     */
    private static HttpURLConnection openFollowingRedirects(String location) throws IOException {
        URL current = new URL(location);
        // Plain HTTP hops are allowed only when a non-default API base is configured.
        boolean allowHttp = !DEFAULT_API_BASE.equals(
                propertyOrDefault(API_BASE_PROPERTY, DEFAULT_API_BASE));
        for (int redirect = 0; redirect <= MAX_REDIRECTS; redirect++) {
            HttpURLConnection connection = openConnection(current.toExternalForm(), false);
            int status = connection.getResponseCode();
            if (!isRedirect(status)) {
                return connection;
            }
            String value = connection.getHeaderField("Location");
            // The redirect response is released before the next hop is opened.
            connection.disconnect();
            if (value == null || value.trim().isEmpty()) {
                throw new IOException("Download redirect did not contain a Location header.");
            }
            // Relative Locations are resolved against the current hop, not the original URL.
            current = new URL(current, value.trim());
            String scheme = current.getProtocol().toLowerCase(Locale.ROOT);
            if (!"https".equals(scheme) && !(allowHttp && "http".equals(scheme))) {
                throw new IOException("Blocked unsafe Java download redirect: " + current);
            }
        }
        throw new IOException("Too many redirects while downloading Java 17.");
    }

    /**
     * Central connection setup: fixed connect and read timeouts, explicit redirect mode, and a
     * launcher User-Agent.
     */
    private static HttpURLConnection openConnection(String location, boolean followRedirects)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(READ_TIMEOUT_MILLIS);
        connection.setInstanceFollowRedirects(followRedirects);
        connection.setRequestProperty("User-Agent", "LANVITIX-Launcher/3");
        // Asks for an unencoded body so the bytes received are the archive itself, matching
        // Content-Length and the published checksum.
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    /**
     * Redirect statuses 301, 302, 303, 307 and 308; other 3xx codes such as 304 are returned as
     * final responses.
     */
    private static boolean isRedirect(int status) {
        return status == HttpURLConnection.HTTP_MOVED_PERM
                || status == HttpURLConnection.HTTP_MOVED_TEMP
                || status == HttpURLConnection.HTTP_SEE_OTHER
                || status == 307
                || status == 308;
    }

    /**
     * Unpacks the ZIP with its top-level folder removed, so "jdk-17/bin/java.exe" lands at
     * destination/bin/java.exe. Each target must stay under the destination after normalizing.
     * Files open with CREATE_NEW, so a duplicate entry name fails instead of overwriting.
     */
    private static void extractZip(Path archive, Path destination) throws IOException {
        Path normalizedDestination = destination.toAbsolutePath().normalize();
        int entries = 0;
        long extracted = 0;
        try (ZipInputStream zip = new ZipInputStream(
                new BufferedInputStream(Files.newInputStream(archive), 1024 * 1024))) {
            ZipEntry entry;
            byte[] buffer = new byte[1024 * 1024];
            while ((entry = zip.getNextEntry()) != null) {
                // Every entry counts toward the limit, including skipped top-level folder entries.
                entries++;
                if (entries > MAX_ARCHIVE_ENTRIES) {
                    throw new IOException("Java 17 ZIP contains too many entries.");
                }
                String relative = stripFirstArchiveComponent(entry.getName());
                // Null marks the top-level folder itself, which has nothing left to create.
                if (relative == null) {
                    zip.closeEntry();
                    continue;
                }
                Path target = normalizedDestination.resolve(relative).normalize();
                if (!target.startsWith(normalizedDestination)) {
                    throw new IOException("Blocked unsafe Java ZIP entry: " + entry.getName());
                }
                if (entry.isDirectory() || entry.getName().endsWith("/")) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    try (OutputStream output = new BufferedOutputStream(
                            Files.newOutputStream(target, StandardOpenOption.CREATE_NEW,
                                    StandardOpenOption.WRITE), 1024 * 1024)) {
                        int read;
                        while ((read = zip.read(buffer)) != -1) {
                            // The total counts decompressed bytes across all entries, so a small
                            // archive that inflates past 1 GiB is stopped mid-write.
                            extracted += read;
                            if (extracted > MAX_EXTRACTED_BYTES) {
                                throw new IOException("Extracted Java runtime exceeds the 1 GiB safety limit.");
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
     * Uses the system tar, in two passes. First every listed name goes through the same path rules
     * as ZIP entries. Then the archive is extracted with the first path component stripped, and
     * the resulting tree is walked to catch links leading outside it and oversized content.
     */
    private static void extractTarGz(Path archive, Path destination)
            throws IOException, InterruptedException {
        String tar = findTarExecutable();
        List<String> listCommand = new ArrayList<>();
        listCommand.add(tar);
        listCommand.add("-tzf");
        listCommand.add(archive.toAbsolutePath().toString());
        // The listing may hold at most 25000 lines and 4 MiB of output.
        List<String> entries = runAndCaptureLines(listCommand, MAX_ARCHIVE_ENTRIES, 4 * 1024 * 1024);
        if (entries.isEmpty()) {
            throw new IOException("Java 17 TAR.GZ archive is empty.");
        }
        for (String entry : entries) {
            // Only the exception matters here; the stripped name is discarded because tar does the
            // stripping itself.
            stripFirstArchiveComponent(entry);
        }

        List<String> extractCommand = new ArrayList<>();
        extractCommand.add(tar);
        extractCommand.add("-xzf");
        extractCommand.add(archive.toAbsolutePath().toString());
        extractCommand.add("-C");
        extractCommand.add(destination.toAbsolutePath().toString());
        // Mirrors the ZIP path, which also drops the first component.
        extractCommand.add("--strip-components=1");
        runAndCaptureLines(extractCommand, 10_000, 4 * 1024 * 1024);
        validateExtractedTree(destination);
    }

    /**
     * Runs a command with stderr merged into stdout so a single pipe is drained, splitting output
     * into lines on LF and dropping CR. A trailing line without LF still counts. Too much output
     * kills the process; a non-zero exit fails with the last line as detail.
     */
    private static List<String> runAndCaptureLines(
            List<String> command, int maxLines, int maxBytes) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        List<String> lines = new ArrayList<>();
        ByteArrayOutputStream current = new ByteArrayOutputStream();
        int copied = 0;
        try (InputStream input = process.getInputStream()) {
            int value;
            while ((value = input.read()) != -1) {
                copied++;
                if (copied > maxBytes) {
                    process.destroy();
                    throw new IOException("Archive tool output exceeded its safety limit.");
                }
                if (value == '\n') {
                    addLine(lines, current, maxLines);
                } else if (value != '\r') {
                    current.write(value);
                }
            }
            if (current.size() > 0) {
                addLine(lines, current, maxLines);
            }
        }
        // Waiting only after the output is fully read avoids a child blocked on a full pipe.
        int exit = process.waitFor();
        if (exit != 0) {
            String detail = lines.isEmpty() ? "" : ": " + lines.get(lines.size() - 1);
            throw new IOException("Archive tool exited with code " + exit + detail);
        }
        return lines;
    }

    /**
     * Throws once the list is already full, so maxLines lines are accepted and the next one fails.
     */
    private static void addLine(List<String> lines, ByteArrayOutputStream current, int maxLines)
            throws IOException {
        if (lines.size() >= maxLines) {
            throw new IOException("Archive contains too many entries.");
        }
        lines.add(new String(current.toByteArray(), StandardCharsets.UTF_8));
        current.reset();
    }

    /**
     * Validates an archive path and returns it without its first component. "./jdk-17/bin/java"
     * gives "bin/java", and "jdk-17/" gives null. Backslashes are treated as separators. Absolute
     * paths, drive letters, NUL, empty segments as in "a//b", and "." or ".." segments are
     * rejected.
     */
    private static String stripFirstArchiveComponent(String entryName) throws IOException {
        String normalized = entryName == null ? "" : entryName.replace('\\', '/');
        while (normalized.startsWith("./")) {
            normalized = normalized.substring(2);
        }
        if (normalized.isEmpty()
                || normalized.startsWith("/")
                || normalized.indexOf('\0') >= 0
                || normalized.matches("^[A-Za-z]:.*")) {
            throw new IOException("Blocked unsafe Java archive entry: " + entryName);
        }
        // String.split drops trailing empty strings, so a trailing slash on a directory entry
        // passes while an empty inner segment is rejected.
        String[] parts = normalized.split("/");
        for (String part : parts) {
            if (part.isEmpty() || ".".equals(part) || "..".equals(part)) {
                throw new IOException("Blocked unsafe Java archive entry: " + entryName);
            }
        }
        if (parts.length == 1) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (int index = 1; index < parts.length; index++) {
            if (result.length() > 0) {
                result.append('/');
            }
            result.append(parts[index]);
        }
        return result.toString();
    }

    /**
     * Walks the extracted tree without following links and checks that every visited path's real
     * location is under the root's real location. Symlinks are visited as files, so a link
     * pointing outside fails. A dangling link also fails, because toRealPath throws when the
     * target is missing.
     */
    private static void validateExtractedTree(Path root) throws IOException {
        Path realRoot = root.toRealPath();
        // Single-element arrays act as mutable counters the anonymous visitor can update.
        long[] total = new long[1];
        int[] count = new int[1];
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attributes)
                    throws IOException {
                countExtractedEntry(count);
                ensureInside(dir, realRoot);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes)
                    throws IOException {
                countExtractedEntry(count);
                ensureInside(file, realRoot);
                // Symlinks and other non-regular entries add nothing to the byte total; only
                // regular files count toward the 1 GiB limit.
                if (attributes.isRegularFile()) {
                    total[0] += attributes.size();
                    if (total[0] > MAX_EXTRACTED_BYTES) {
                        throw new IOException("Extracted Java runtime exceeds the 1 GiB safety limit.");
                    }
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Shared counter for directories and files; the root directory itself counts too.
     */
    private static void countExtractedEntry(int[] count) throws IOException {
        count[0]++;
        if (count[0] > MAX_ARCHIVE_ENTRIES) {
            throw new IOException("Extracted Java runtime contains too many entries.");
        }
    }

    private static void ensureInside(Path path, Path root) throws IOException {
        if (!path.toRealPath().startsWith(root)) {
            throw new IOException("Blocked Java archive link outside the runtime directory: " + path);
        }
    }

    /**
     * Prefers fixed system paths and falls back to a PATH lookup of "tar" when neither is
     * executable.
     */
    private static String findTarExecutable() {
        for (String candidate : new String[]{"/usr/bin/tar", "/bin/tar"}) {
            if (Files.isExecutable(Paths.get(candidate))) {
                return candidate;
            }
        }
        return "tar";
    }

    /**
     * True when the home has a java executable and a release file whose JAVA_VERSION major is
     * exactly 17. With requireManagedReady it also needs the ready marker's schema, feature and
     * platform to match. Any exception yields false, so a missing or unreadable file is simply not
     * ready.
     */
    private static boolean validRuntime(Path installDir, Platform platform, boolean requireManagedReady) {
        try {
            // The non-windowed executable is checked because javaw.exe may not exist while
            // java.exe must.
            Path executable = javaExecutable(installDir, platform, false);
            Path release = javaHome(installDir, platform).resolve("release");
            if (!Files.isRegularFile(executable) || !Files.isRegularFile(release)) {
                return false;
            }
            Properties metadata = loadProperties(release);
            if (parseJavaMajor(unquote(metadata.getProperty("JAVA_VERSION", ""))) != REQUIRED_JAVA_MAJOR) {
                return false;
            }
            if (!requireManagedReady) {
                return true;
            }
            // The marker sits at the install directory root even on macOS, where the release file
            // is under Contents/Home.
            Properties ready = loadProperties(installDir.resolve(READY_FILE));
            return READY_SCHEMA.equals(ready.getProperty("schema"))
                    && Integer.toString(REQUIRED_JAVA_MAJOR).equals(ready.getProperty("feature"))
                    && platform.id.equals(ready.getProperty("platform"));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static Properties loadProperties(Path file) throws IOException {
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(file)) {
            properties.load(input);
        }
        return properties;
    }

    /**
     * Runs "-version" on the given binary and requires exit code 0 within 20 seconds. On Windows a
     * javaw.exe is swapped for the java.exe beside it when present, since the console binary
     * reports its exit status here.
     */
    private static void probeJava17(Path executable, Listener listener)
            throws IOException, InterruptedException {
        Path versionExecutable = executable;
        if (isWindows()
                && executable.getFileName().toString().equalsIgnoreCase("javaw.exe")) {
            Path console = executable.resolveSibling("java.exe");
            if (Files.isRegularFile(console)) {
                versionExecutable = console;
            }
        }
        Process process = new ProcessBuilder(versionExecutable.toString(), "-version")
                .redirectErrorStream(true)
                .start();
        int result = waitForProbeProcess(process, JAVA_PROBE_TIMEOUT_MILLIS);
        if (result != 0) {
            throw new IOException("Downloaded Java 17 failed its version check with code " + result);
        }
        listener.log("Java 17 executable probe passed.");
    }

    /**
     * Waits with a timeout while a daemon thread drains the child's output. On timeout the child
     * is killed and an IOException follows. The finally also kills a child still alive after an
     * interrupt, so no probe process outlives this call.
     */
    private static int waitForProbeProcess(Process process, long timeoutMillis)
            throws IOException, InterruptedException {
        Thread output = new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream input = process.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    while (input.read(buffer) != -1) {
                        // Drain process output so the child cannot block on a full pipe.
                    }
                } catch (IOException ignored) {
                    // The process result is the decisive signal; output is only
                    // needed to prevent pipe back-pressure.
                }
            }
        }, "lanvitix-java17-probe-output");
        // Daemon, so a stuck reader cannot keep this JVM alive.
        output.setDaemon(true);
        output.start();
        try {
            if (!process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
                terminateProcess(process);
                throw new IOException("Downloaded Java 17 did not respond to a version check.");
            }
            return process.exitValue();
        } finally {
            if (process.isAlive()) {
                terminateProcess(process);
            }
        }
    }

    /**
     * Asks politely first, then forces after two seconds, then waits up to two more; the process
     * may still be running if both waits time out.
     */
    private static void terminateProcess(Process process) throws InterruptedException {
        process.destroy();
        if (!process.waitFor(2, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            process.waitFor(2, TimeUnit.SECONDS);
        }
    }

    /**
     * Writes schema, feature and platform, which validRuntime checks, plus the archive URL and
     * digest used. CREATE_NEW makes this fail if the extracted tree already contains a file with
     * the marker's name.
     */
    private static void writeReadyMarker(
            Path installDir, Platform platform, String archiveUrl, String sha256
    ) throws IOException {
        Properties ready = new Properties();
        ready.setProperty("schema", READY_SCHEMA);
        ready.setProperty("feature", Integer.toString(REQUIRED_JAVA_MAJOR));
        ready.setProperty("platform", platform.id);
        ready.setProperty("archive", archiveUrl);
        ready.setProperty("sha256", sha256);
        try (OutputStream output = Files.newOutputStream(installDir.resolve(READY_FILE),
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
            ready.store(output, "LANVITIX managed Java runtime");
        }
    }

    /**
     * Moves any existing install to a sibling backup named like "java17-linux-x64.backup-<tx>",
     * then moves the staged tree in. If the second move fails and the install directory is gone,
     * the backup is moved back; a failed rollback is attached as suppressed. Failing to delete the
     * backup after success is only logged.
     */
    private static void installTransactionally(
            Path staged, Path installDir, String tx, Listener listener) throws IOException {
        Path backup = installDir.resolveSibling(installDir.getFileName() + ".backup-" + tx);
        boolean movedExisting = false;
        try {
            if (Files.exists(installDir)) {
                moveDirectory(installDir, backup);
                movedExisting = true;
            }
            moveDirectory(staged, installDir);
        } catch (IOException error) {
            if (!Files.exists(installDir) && movedExisting && Files.exists(backup)) {
                try {
                    moveDirectory(backup, installDir);
                } catch (IOException rollbackError) {
                    error.addSuppressed(rollbackError);
                }
            }
            throw error;
        }
        if (movedExisting) {
            try {
                deleteRecursivelyIfExists(backup);
            } catch (IOException cleanup) {
                listener.log("Java 17 was installed, but its previous runtime backup could not be removed: " + cleanup);
            }
        }
    }

    /**
     * Tries an atomic rename first and falls back to a plain move when the filesystem cannot do
     * one atomically.
     */
    private static void moveDirectory(Path source, Path destination) throws IOException {
        try {
            Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(source, destination);
        }
    }

    /**
     * Streams the file through SHA-256 and returns 64 lower-case hex digits, two per digest byte;
     * for example byte 0xAB becomes "ab".
     */
    private static String sha256(Path path) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 is unavailable.", e);
        }
        try (InputStream input = new BufferedInputStream(Files.newInputStream(path), 1024 * 1024)) {
            byte[] buffer = new byte[1024 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        char[] chars = new char[64];
        char[] alphabet = "0123456789abcdef".toCharArray();
        byte[] value = digest.digest();
        for (int index = 0; index < value.length; index++) {
            // Masking with 0xff turns a negative byte such as -85 into 171, so both nibble indexes
            // stay within 0..15.
            int unsigned = value[index] & 0xff;
            chars[index * 2] = alphabet[unsigned >>> 4];
            chars[index * 2 + 1] = alphabet[unsigned & 0x0f];
        }
        return new String(chars);
    }

    /**
     * Returns text up to the first whitespace after trimming. "abc  file.tar.gz" gives "abc"; null
     * or blank input gives "".
     */
    private static String firstToken(String value) {
        String text = value == null ? "" : value.trim();
        int end = 0;
        while (end < text.length() && !Character.isWhitespace(text.charAt(end))) {
            end++;
        }
        return text.substring(0, end);
    }

    /**
     * Strips one pair of surrounding double quotes, as release files quote values; "\"17.0.9\""
     * gives 17.0.9. A lone quote character is returned unchanged.
     */
    private static String unquote(String value) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * Uses the runtimeRoot property when it is non-blank, otherwise .lanvitix/runtime under the
     * user's home; both are made absolute and normalized.
     */
    private static Path runtimeRoot() {
        String configured = System.getProperty(RUNTIME_ROOT_PROPERTY, "").trim();
        if (!configured.isEmpty()) {
            return Paths.get(configured).toAbsolutePath().normalize();
        }
        return Paths.get(System.getProperty("user.home"), ".lanvitix", "runtime")
                .toAbsolutePath().normalize();
    }

    /**
     * One install directory per platform, for example java17-windows-x64, so different platforms
     * sharing a root do not collide.
     */
    private static Path installDirectory(Platform platform) {
        return runtimeRoot().resolve("java17-" + platform.id);
    }

    /**
     * macOS archives use a bundle layout whose Java home is Contents/Home.
     */
    private static Path javaHome(Path installDir, Platform platform) {
        return platform.mac ? installDir.resolve("Contents").resolve("Home") : installDir;
    }

    /**
     * Like executableInHome, but driven by the detected Platform and the macOS bundle layout
     * rather than by checking the host OS directly.
     */
    private static Path javaExecutable(Path installDir, Platform platform, boolean preferWindowed) {
        Path bin = javaHome(installDir, platform).resolve("bin");
        if (platform.windows) {
            Path javaw = bin.resolve("javaw.exe");
            if (preferWindowed && Files.isRegularFile(javaw)) {
                return javaw;
            }
            return bin.resolve("java.exe");
        }
        return bin.resolve("java");
    }

    /**
     * Deletes files first and each directory after its contents. Links are not followed, so a
     * symlink is removed rather than its target. A listing error on a directory is rethrown and
     * stops the walk.
     */
    private static void deleteRecursivelyIfExists(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes)
                    throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException error)
                    throws IOException {
                if (error != null) {
                    throw error;
                }
                Files.deleteIfExists(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Blank values count as unset; set values are returned trimmed.
     */
    private static String propertyOrDefault(String property, String defaultValue) {
        String value = System.getProperty(property);
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    /**
     * Removes every trailing slash, so "base///" becomes "base" before path segments are appended.
     */
    private static String trimTrailingSlash(String value) {
        String result = value;
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Only on a Java 8 host, and only when https.protocols is unset, so an explicit user choice is
     * kept.
     */
    private static void enableJava8Tls12() {
        if (currentJavaMajor() == 8
                && System.getProperty("https.protocols", "").trim().isEmpty()) {
            System.setProperty("https.protocols", "TLSv1.2");
        }
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    /**
     * Immutable description of the host: id names the install directory and the marker's platform
     * key, apiOs and apiArch fill the API path, and zipArchive selects the extractor and the
     * expected URL suffix.
     */
    static final class Platform {
        final String id;
        final String displayName;
        final String apiOs;
        final String apiArch;
        final boolean windows;
        final boolean mac;
        final boolean zipArchive;

        private Platform(String id, String displayName, String apiOs, String apiArch,
                         boolean windows, boolean mac, boolean zipArchive) {
            this.id = id;
            this.displayName = displayName;
            this.apiOs = apiOs;
            this.apiArch = apiArch;
            this.windows = windows;
            this.mac = mac;
            this.zipArchive = zipArchive;
        }

        /**
         * Classifies the OS and a 64-bit architecture and builds the Platform. Unsupported
         * systems, 32-bit or unknown architectures, and Windows on ARM64 throw instead of
         * returning.
         */
        static Platform detect() throws IOException {
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            // macOS is tested first and excluded from the Windows check; "nux" extends the Linux
            // match to names that merely contain it.
            boolean mac = os.contains("mac") || os.contains("darwin");
            boolean windows = !mac && os.startsWith("windows");
            boolean linux = os.contains("linux") || os.contains("nux");
            if (!windows && !mac && !linux) {
                throw new IOException("Unsupported operating system: " + System.getProperty("os.name"));
            }
            // For example "AMD64" maps to x64 and "arm64" to aarch64; "x86" matches neither and is
            // rejected.
            String rawArch = effectiveArchitecture(windows).toLowerCase(Locale.ROOT);
            String arch;
            if (rawArch.contains("aarch64") || rawArch.contains("arm64")) {
                arch = "aarch64";
            } else if (rawArch.contains("amd64") || rawArch.contains("x86_64") || rawArch.contains("x64")) {
                arch = "x64";
            } else {
                throw new IOException("A 64-bit operating system is required. Detected architecture: " + rawArch);
            }
            if (windows && "aarch64".equals(arch)) {
                throw new IOException("Temurin Java 17 JRE is not available for Windows ARM64.");
            }
            String apiOs = windows ? "windows" : mac ? "mac" : "linux";
            String id = apiOs + "-" + arch;
            String name = (windows ? "Windows" : mac ? "macOS" : "Linux") + " " + arch;
            // zipArchive is true exactly for Windows, so Windows uses ZIP and the others use
            // tar.gz.
            return new Platform(id, name, apiOs, arch, windows, mac, windows);
        }

        /**
         * On Windows, PROCESSOR_ARCHITEW6432 is set for a 32-bit process on 64-bit Windows and
         * gives the system's architecture, so a 32-bit JVM there still selects x64. Otherwise the
         * JVM's os.arch is used.
         */
        private static String effectiveArchitecture(boolean windows) {
            if (windows) {
                String wow64 = System.getenv("PROCESSOR_ARCHITEW6432");
                if (wow64 != null && !wow64.trim().isEmpty()) {
                    return wow64;
                }
                String processor = System.getenv("PROCESSOR_ARCHITECTURE");
                if (processor != null && !processor.trim().isEmpty()) {
                    return processor;
                }
            }
            return System.getProperty("os.arch", "");
        }
    }
}
