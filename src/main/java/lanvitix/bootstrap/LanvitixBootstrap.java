/*
 * Prepares and starts a game client. On the main thread it picks a Java runtime, makes sure the
 * installed client jar matches a SHA-256 hash published remotely, brings the game cache up to
 * date, and then starts the client as a child process. When the hashes differ, it either copies a
 * matching jar found beside this code or downloads one with resumable, deadline-bounded retries,
 * then moves the jar into place in one step. An optional splash window shows status and a progress
 * bar that is split into one band per stage; status and progress updates are dropped when no
 * window exists. Steps are appended to a plain-text log, and any failure is logged, shown to the
 * user and rethrown.
 */
package lanvitix.bootstrap;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicProgressBarUI;

import lanvitix.live.LanvitixCacheUpdater;

public final class LanvitixBootstrap
{
	/**
	 * These defaults are used when the matching system property is unset or blank.
	 */
	private static final String DEFAULT_CLIENT_URL = "https://www.launcher-downloads.example/cache/client.jar";
	private static final String DEFAULT_CLIENT_SHA_URL = "https://www.launcher-downloads.example/cache/client.sha256";
	private static final String DEFAULT_CACHE_ZIP_URL = "https://www.launcher-downloads.example/cache/cache.zip";
	private static final String DEFAULT_CACHE_VERSION_URL = "https://www.launcher-downloads.example/cache/cache_version.txt";
	private static final String CLIENT_URL_PROPERTY = "lanvitix.bootstrap.clientUrl";
	private static final String CLIENT_SHA_URL_PROPERTY = "lanvitix.bootstrap.clientShaUrl";
	private static final String HOME_PROPERTY = "lanvitix.bootstrap.home";
	private static final String CACHE_ROOT_PROPERTY = "lanvitix.cache.root";
	private static final String CACHE_ZIP_URL_PROPERTY = "lanvitix.cache.zip.url";
	private static final String CACHE_VERSION_URL_PROPERTY = "lanvitix.cache.version.url";
	/**
	 * These values are resolved once, when the class is initialized, so any overriding properties
	 * must be set before this class is first used. Values are trimmed.
	 */
	private static final String CLIENT_URL = propertyOrDefault(CLIENT_URL_PROPERTY, DEFAULT_CLIENT_URL);
	private static final String CLIENT_SHA_URL = propertyOrDefault(CLIENT_SHA_URL_PROPERTY, DEFAULT_CLIENT_SHA_URL);
	private static final String CACHE_ZIP_URL = propertyOrDefault(CACHE_ZIP_URL_PROPERTY, DEFAULT_CACHE_ZIP_URL);
	private static final String CACHE_VERSION_URL = propertyOrDefault(CACHE_VERSION_URL_PROPERTY, DEFAULT_CACHE_VERSION_URL);
	private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(15);
	private static final Duration METADATA_TIMEOUT = Duration.ofSeconds(20);
	/**
	 * Retry counts are extra attempts: 2 gives three hash fetches, and 3 gives four download
	 * attempts.
	 */
	private static final int METADATA_MAX_RETRIES = 2;
	private static final int DOWNLOAD_MAX_RETRIES = 3;
	/**
	 * A download attempt fails if no bytes arrive for 90 seconds. The whole client download,
	 * across all attempts, must finish within 45 minutes of starting.
	 */
	private static final Duration DOWNLOAD_STALL_TIMEOUT = Duration.ofSeconds(90);
	private static final Duration DOWNLOAD_DEADLINE = Duration.ofMinutes(45);
	/**
	 * The 1 MiB buffer serves both downloads and hashing. Metadata responses larger than 1 MiB are
	 * rejected.
	 */
	private static final int DOWNLOAD_BUFFER_SIZE = 1024 * 1024;
	private static final int MAX_METADATA_BYTES = 1024 * 1024;

	private static final Pattern CONTENT_RANGE = Pattern.compile("bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)",
		Pattern.CASE_INSENSITIVE);
	private static final Pattern UNSATISFIED_CONTENT_RANGE = Pattern.compile("bytes\\s+\\*/(\\d+)",
		Pattern.CASE_INSENSITIVE);

	/**
	 * HOME must be initialized before LOG_PATH, because resolveLogPath reads it when a custom home
	 * is set; the declaration order guarantees this.
	 */
	private static final Path HOME = resolveHomePath();
	private static final Path CLIENT_FILE = HOME.resolve("client.jar");
	private static final Path LOG_PATH = resolveLogPath();

	/**
	 * The progress bands are Java 0 to 20, client 25 to 50 and cache 50 to 95, with 100 set just
	 * before launch; the bar jumps over the gap from 20 to 25.
	 */
	private static final int JAVA_PROGRESS_END = 20;
	private static final int CLIENT_PROGRESS_START = 25;
	private static final int CLIENT_PROGRESS_END = 50;
	private static final int CACHE_PROGRESS_START = 50;
	private static final int CACHE_PROGRESS_END = 95;

	/**
	 * Null with --no-ui, when headless, or after closeWindow. It is assigned on the event thread
	 * by openWindow and read from the main thread by the UI helpers.
	 */
	private static BootstrapWindow window;

	private LanvitixBootstrap()
	{
	}

	/**
	 * Stages run in a fixed order because each one relies on the earlier ones: the chosen Java
	 * path is used at launch, and launch needs both the installed jar and the prepared cache. HOME
	 * is created first because staged temp files and the jar live there.
	 */
	public static void main(String[] args) throws Exception
	{
		try
		{
			log("bootstrap start");
			Files.createDirectories(HOME);
			openWindow(args);

			setStatus("Checking Java compatibility...");
			setProgress(0);
			// The listener forwards status and log lines and maps the runtime check's 0 to 100
			// progress into 0 to 20; for example, 50 becomes 10.
			Path javaPath = JavaRuntimeManager.selectClientJava(new JavaRuntimeManager.Listener()
			{
				@Override
				public void status(String message)
				{
					setStatus(message);
				}

				@Override
				public void progress(int percent)
				{
					setProgress(scaleProgress(0, JAVA_PROGRESS_END, percent));
				}

				@Override
				public void log(String message)
				{
					LanvitixBootstrap.log(message);
				}
			});
			setProgress(JAVA_PROGRESS_END);
			log("client java=" + javaPath.toAbsolutePath());

			setStatus("Checking client version...");
			setProgress(CLIENT_PROGRESS_START);
			// Null means the hash could not be fetched after all retries. In that case the
			// installed jar, or a bundled copy, is used without any version check.
			String sha = downloadRemoteSha();
			if (sha == null)
			{
				ensureFallbackClient();
			}
			else
			{
				// The remote hash is always 64 characters, so an empty local hash never matches
				// it. A missing or empty jar therefore always forces an install.
				String localSha = hasLocalClient() ? sha256(CLIENT_FILE) : "";
				if (!sha.equals(localSha))
				{
					setStatus("Downloading client update...");
					log("client mismatch local=" + localSha + " remote=" + sha);
					try
					{
						downloadAndInstallClient(sha);
					}
					catch (InterruptedException ex)
					{
						// The interrupt flag is restored and the exception rethrown before the
						// IOException branch, so an interrupt aborts the bootstrap instead of
						// triggering a fallback.
						Thread.currentThread().interrupt();
						throw ex;
					}
					catch (IOException ex)
					{
						// A failed update keeps any existing jar, even an outdated one. A bundled
						// copy is installed only when there is no jar at all. If that also fails,
						// the original download error is thrown with the fallback error attached
						// as suppressed.
						if (hasLocalClient())
						{
							log("client update failed, using existing local client: " + ex);
							setStatus("Update unavailable, using installed client...");
						}
						else
						{
							try
							{
								ensureFallbackClient();
								log("client update failed, installed bundled fallback: " + ex);
							}
							catch (IOException fallbackEx)
							{
								ex.addSuppressed(fallbackEx);
								throw ex;
							}
						}
					}
				}
				else
				{
					setStatus("Client is up to date.");
					log("client up to date");
				}
			}
			setProgress(CLIENT_PROGRESS_END);

			// The cache step runs only after a usable jar is in place. It can throw and stop the
			// launch.
			runCacheUpdate(args);
			setProgress(100);
			setStatus("Launching LANVITIX...");
			launchClient(javaPath, args);
			closeWindow();
		}
		catch (Throwable t)
		{
			// Any failure, including errors from the window code, is logged and shown before being
			// rethrown out of main.
			log("bootstrap failed: " + t);
			showFailure(t);
			throw t;
		}
	}

	/**
	 * Returns early with --no-ui, in a headless environment, or when a window already exists. The
	 * window is built on the event thread, and invokeAndWait blocks until window is assigned, so
	 * the status calls that follow already see it.
	 */
	private static void openWindow(String[] args) throws Exception
	{
		if (hasArgument(args, "--no-ui") || GraphicsEnvironment.isHeadless() || window != null)
		{
			return;
		}
		if (SwingUtilities.isEventDispatchThread())
		{
			window = BootstrapWindow.showWindow();
		}
		else
		{
			SwingUtilities.invokeAndWait(() -> window = BootstrapWindow.showWindow());
		}
	}

	/**
	 * Each call stages into a new timestamped temp file, so a partial file resumes only across
	 * attempts within this call and never from an earlier run. The finally delete removes
	 * leftovers on failure; after a successful move the temp file is gone and the delete does
	 * nothing.
	 */
	private static void downloadAndInstallClient(String sha) throws IOException, InterruptedException
	{
		Path temp = HOME.resolve("client.jar.tmp-" + System.currentTimeMillis());
		Files.deleteIfExists(temp);
		try
		{
			Path bundled = findBundledClient();
			// A bundled jar whose hash already equals the remote hash is copied instead of
			// downloaded, which avoids the network transfer. The copy is hashed again to catch a
			// bad copy.
			if (bundled != null && sha.equals(sha256(bundled)))
			{
				Files.copy(bundled, temp, StandardCopyOption.REPLACE_EXISTING);
				verifySha256(temp, sha, "Bundled client");
				installClientAtomically(temp);
				log("installed bundled client " + sha);
				return;
			}
			// The sha query parameter gives each published hash its own URL, for example path?sha=
			// followed by the hash.
			downloadFile(withQueryParameter(CLIENT_URL, "sha", sha), temp, sha);
			verifySha256(temp, sha, "Downloaded client");
			installClientAtomically(temp);
			log("installed client " + sha);
		}
		finally
		{
			Files.deleteIfExists(temp);
		}
	}

	/**
	 * Used when the remote hash is unknown or an update failed. Any non-empty installed jar is
	 * accepted as it is. Otherwise the jar beside this code is staged and moved into place, and
	 * its hash is computed only for the log line.
	 */
	private static void ensureFallbackClient() throws IOException
	{
		if (hasLocalClient())
		{
			log("using existing local client fallback " + CLIENT_FILE);
			return;
		}
		Path bundled = findBundledClient();
		if (bundled == null)
		{
			throw new IOException("Client update endpoint is unavailable and no bundled client.jar was found.");
		}
		Files.createDirectories(CLIENT_FILE.getParent());
		Path temp = HOME.resolve("client.jar.fallback-" + System.currentTimeMillis());
		Files.deleteIfExists(temp);
		try
		{
			Files.copy(bundled, temp, StandardCopyOption.REPLACE_EXISTING);
			String sha = sha256(temp);
			installClientAtomically(temp);
			log("installed bundled client fallback " + bundled + " sha256=" + sha);
		}
		finally
		{
			Files.deleteIfExists(temp);
		}
	}

	/**
	 * Looks for client.jar in the directory holding this code: the code-source location itself if
	 * it is a directory, otherwise the folder containing the jar. Returns null when no such file
	 * exists, when the lookup throws, or when that file is the installed jar itself, so a jar is
	 * never copied onto itself.
	 */
	private static Path findBundledClient()
	{
		try
		{
			URI uri = LanvitixBootstrap.class.getProtectionDomain().getCodeSource().getLocation().toURI();
			Path source = Paths.get(uri);
			Path dir = Files.isDirectory(source) ? source : source.getParent();
			if (dir == null)
			{
				return null;
			}
			Path candidate = dir.resolve("client.jar");
			if (!Files.isRegularFile(candidate))
			{
				return null;
			}
			try
			{
				// If it cannot be determined whether the two paths are the same file, the
				// candidate is returned anyway.
				return Files.exists(CLIENT_FILE) && Files.isSameFile(candidate, CLIENT_FILE) ? null : candidate;
			}
			catch (IOException ignored)
			{
				return candidate;
			}
		}
		catch (Exception ex)
		{
			log("bundled client lookup failed: " + ex);
			return null;
		}
	}

	/**
	 * Makes up to three fetches, pausing 500 ms and then 1000 ms between them. Fetch and parse
	 * failures are logged and swallowed so that null reaches main, but an interrupt during a pause
	 * propagates.
	 */
	private static String downloadRemoteSha() throws InterruptedException
	{
		Exception last = null;
		for (int attempt = 0; attempt <= METADATA_MAX_RETRIES; attempt++)
		{
			try
			{
				// Combining the current time with the attempt index gives each fetch a new t
				// value, so a response cached for an earlier URL is not reused.
				String cacheBuster = System.currentTimeMillis() + "-" + attempt;
				String text = downloadText(withQueryParameter(CLIENT_SHA_URL, "t", cacheBuster)).trim();
				// Only the first token counts, so a hash followed by two spaces and a file name is
				// accepted. Case is folded so that uppercase hex passes the 64-digit check.
				String sha = firstToken(text).toLowerCase(Locale.ROOT);
				if (!sha.matches("[0-9a-f]{64}"))
				{
					throw new IOException("Invalid remote client SHA-256: " + sha);
				}
				if (attempt > 0)
				{
					log("remote client sha succeeded after retry " + attempt);
				}
				return sha;
			}
			catch (IOException | IllegalArgumentException ex)
			{
				last = ex;
				log("remote client sha attempt " + (attempt + 1) + " failed: " + ex);
				if (attempt < METADATA_MAX_RETRIES)
				{
					setStatus("Retrying client version check...");
					pauseBeforeRetry(attempt + 1, -1L);
				}
			}
		}

		log("remote client sha unavailable after retries, using local/bundled fallback: " + last);
		return null;
	}

	/**
	 * Any status outside 200 to 299 throws. The body is read with the 20 s read timeout and the 1
	 * MiB cap, and the connection is disconnected on every path.
	 */
	private static String downloadText(String url) throws IOException
	{
		HttpURLConnection connection = openConnection(url, (int) METADATA_TIMEOUT.toMillis());
		try
		{
			connection.setRequestProperty("Cache-Control", "no-cache");
			connection.setRequestProperty("Pragma", "no-cache");
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300)
			{
				throw new IOException("HTTP " + code + " for " + url);
			}

			try (InputStream in = new BufferedInputStream(connection.getInputStream()))
			{
				return readUtf8Limited(in, MAX_METADATA_BYTES);
			}
		}
		finally
		{
			connection.disconnect();
		}
	}

	/**
	 * Up to four attempts share one 45 minute deadline, set here. A failed attempt leaves its
	 * partial file, so the next attempt resumes from that size with a Range request. Only a hash
	 * mismatch deletes the file and resets progress, because resuming after bad bytes would keep
	 * failing. The pauses are 500, 1000 and 2000 ms, shortened to the time left. After the last
	 * failure, the final error is attached as the cause.
	 */
	private static void downloadFile(String url, Path destination, String expectedSha256) throws IOException, InterruptedException
	{
		Path parent = destination.getParent();
		if (parent != null)
		{
			Files.createDirectories(parent);
		}

		long deadline = System.nanoTime() + DOWNLOAD_DEADLINE.toNanos();
		IOException last = null;
		setProgress(CLIENT_PROGRESS_START);
		for (int attempt = 0; attempt <= DOWNLOAD_MAX_RETRIES; attempt++)
		{
			try
			{
				ensureBeforeDeadline(deadline, "Client download deadline exceeded.");
				downloadFileAttempt(url, destination, deadline);
				// Checking the hash here means a complete but corrupt file counts as a failed
				// attempt and is downloaded again from zero.
				verifySha256(destination, expectedSha256, "Downloaded client");
				setProgress(CLIENT_PROGRESS_END);
				if (attempt > 0)
				{
					log("client download succeeded after retry " + attempt);
				}
				return;
			}
			catch (IOException ex)
			{
				last = ex;
				log("client download attempt " + (attempt + 1) + " failed at "
					+ fileSizeOrZero(destination) + " bytes: " + ex);
				if (isHashMismatch(ex))
				{
					Files.deleteIfExists(destination);
					setProgress(CLIENT_PROGRESS_START);
				}
				if (attempt >= DOWNLOAD_MAX_RETRIES)
				{
					break;
				}
				setStatus("Download interrupted, retrying (" + (attempt + 1) + "/"
					+ DOWNLOAD_MAX_RETRIES + ")...");
				pauseBeforeRetry(attempt + 1, deadline);
			}
		}

		throw new IOException("Client download failed after " + (DOWNLOAD_MAX_RETRIES + 1) + " attempts.",
			last);
	}

	private static void downloadFileAttempt(String url, Path destination, long deadline) throws IOException
	{
		// The resume offset is the current size of destination, or zero when the file is missing.
		// The read timeout is the smaller of the time left and the 90 s stall limit, and at least
		// 1 ms.
		long resumeOffset = fileSizeOrZero(destination);
		int readTimeout = (int) Math.max(1L, minDuration(remainingDuration(deadline), DOWNLOAD_STALL_TIMEOUT).toMillis());
		HttpURLConnection connection = openConnection(url, readTimeout);
		connection.setRequestProperty("Cache-Control", "no-cache");
		connection.setRequestProperty("Pragma", "no-cache");
		if (resumeOffset > 0)
		{
			// bytes=N- asks for everything from byte N onward; a 3000000-byte partial file sends
			// bytes=3000000-.
			connection.setRequestProperty("Range", "bytes=" + resumeOffset + "-");
		}

		try
		{
			int code = connection.getResponseCode();
			// 416: the partial file may already be complete if the server reports that exact size
			if (code == 416 && resumeOffset > 0)
			{
				// A missing or malformed header yields -1, which never equals a positive offset.
				// The file is then deleted, so the next attempt starts from zero.
				long total = parseUnsatisfiedContentRange(headerOrEmpty(connection, "Content-Range"));
				if (total == resumeOffset)
				{
					return;
				}
				Files.deleteIfExists(destination);
				throw new IOException("Server rejected resume offset " + resumeOffset + " for " + url);
			}
			boolean append;
			long offset;
			long expectedTotal;
			if (code == HttpURLConnection.HTTP_PARTIAL)
			{
				String contentRange = headerOrEmpty(connection, "Content-Range");
				ContentRange range = parseContentRange(contentRange);
				// A range that does not start exactly at the requested offset would splice in the
				// wrong bytes, so the partial file is discarded.
				if (range == null || range.start != resumeOffset)
				{
					Files.deleteIfExists(destination);
					throw new IOException("Invalid Content-Range while resuming at " + resumeOffset + ": "
						+ (contentRange.isEmpty() ? "<missing>" : contentRange));
				}
				// A 206 reply for offset 0 still truncates, because there is nothing to append to.
				append = resumeOffset > 0;
				offset = resumeOffset;
				expectedTotal = range.total >= 0 ? range.total : range.end + 1;
			}
			else if (code == HttpURLConnection.HTTP_OK)
			{
				append = false;
				offset = 0;
				expectedTotal = connection.getContentLengthLong();
			}
			else
			{
				throw new IOException("HTTP " + code + " while downloading " + url);
			}
			StandardOpenOption[] options = append
				? new StandardOpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.WRITE,
					StandardOpenOption.APPEND}
				: new StandardOpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.WRITE,
					StandardOpenOption.TRUNCATE_EXISTING};
			try (InputStream in = new BufferedInputStream(connection.getInputStream(), DOWNLOAD_BUFFER_SIZE);
				OutputStream out = Files.newOutputStream(destination, options))
			{
				transferWithTimeout(in, out, offset, expectedTotal, deadline, url);
			}
			// This check is skipped when the total is unknown. A short file throws here and is
			// resumed by the next attempt.
			long actual = Files.size(destination);
			if (expectedTotal >= 0 && actual != expectedTotal)
			{
				throw new IOException("Incomplete client download. expected=" + expectedTotal + " actual=" + actual);
			}
		}
		finally
		{
			connection.disconnect();
		}
	}

	/**
	 * Copies the body while a daemon watchdog checks once a second for the deadline or for 90 s
	 * without new bytes. On either condition it records the reason and closes the input stream,
	 * which makes a blocked read fail or return end of stream. The loop checks the recorded reason
	 * before each read and after a read error or end of stream, so a forced stop surfaces as a
	 * timeout error, not as a normal finish.
	 */
	private static void transferWithTimeout(InputStream in, OutputStream out, long offset, long expectedTotal,
		long deadline, String url) throws IOException
	{
		AtomicLong lastActivity = new AtomicLong(System.nanoTime());
		AtomicReference<String> stallError = new AtomicReference<>();
		ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(runnable ->
		{
			Thread thread = new Thread(runnable, "lanvitix-download-watchdog");
			thread.setDaemon(true);
			return thread;
		});
		// Closes the input stream to unblock a pending read once the deadline passes or the transfer stalls
		ScheduledFuture<?> task = watchdog.scheduleAtFixedRate(() ->
		{
			long now = System.nanoTime();
			String reason = null;
			if (now >= deadline)
			{
				reason = "Client download exceeded the 45 minute deadline";
			}
			else if (now - lastActivity.get() >= DOWNLOAD_STALL_TIMEOUT.toNanos())
			{
				reason = "Client download stalled for 90 seconds";
			}
			// compareAndSet keeps only the first reason and ensures the stream is closed only
			// once.
			if (reason != null && stallError.compareAndSet(null, reason))
			{
				try
				{
					in.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}, 1L, 1L, TimeUnit.SECONDS);

		byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
		long total = offset;
		int read;
		updateProgress(total, expectedTotal);
		try
		{
			while (true)
			{
				String stall = stallError.get();
				if (stall != null)
				{
					throw new IOException(stall + " while downloading " + url);
				}
				// The loop also checks the deadline itself, so it need not wait up to a second for
				// the watchdog.
				if (System.nanoTime() >= deadline)
				{
					stallError.compareAndSet(null, "Client download exceeded the 45 minute deadline");
					throw new IOException(stallError.get() + " while downloading " + url);
				}
				try
				{
					read = in.read(buffer);
				}
				catch (IOException ex)
				{
					stall = stallError.get();
					if (stall != null)
					{
						throw new IOException(stall + " while downloading " + url, ex);
					}
					throw ex;
				}
				if (read == -1)
				{
					// End of stream after the watchdog closed the stream is a forced stop, not a
					// complete file.
					stall = stallError.get();
					if (stall != null)
					{
						throw new IOException(stall + " while downloading " + url);
					}
					break;
				}
				if (read == 0)
				{
					continue;
				}
				// Only reads that returned bytes reset the stall clock.
				lastActivity.set(System.nanoTime());
				out.write(buffer, 0, read);
				total += read;
				updateProgress(total, expectedTotal);
			}
		}
		finally
		{
			// Stops the periodic check on every exit path, so it cannot act after the transfer
			// ends.
			task.cancel(true);
			watchdog.shutdownNow();
		}
	}

	/**
	 * Passes the cache root, the version URL and the archive URL to the updater. Its 0 to 100
	 * progress maps into 50 to 95 (40 becomes 68), and its log lines get a cache prefix. new URL
	 * throws for a malformed property value. The result is logged before requireCurrentForLaunch
	 * is called, so the outcome is recorded even if that call throws.
	 */
	private static void runCacheUpdate(String[] args) throws IOException, InterruptedException
	{
		Path cacheRoot = resolveCacheRoot();
		setStatus("Checking game cache...");
		setProgress(CACHE_PROGRESS_START);
		LanvitixCacheUpdater.Result result = new LanvitixCacheUpdater(new LanvitixCacheUpdater.Config(
			cacheRoot,
			new URL(CACHE_VERSION_URL),
			new URL(CACHE_ZIP_URL)
		), new LanvitixCacheUpdater.Listener()
		{
			@Override
			public void status(String message)
			{
				setStatus(message);
			}

			@Override
			public void progress(int percent)
			{
				setProgress(scaleProgress(CACHE_PROGRESS_START, CACHE_PROGRESS_END, percent));
			}

			@Override
			public void log(String message)
			{
				LanvitixBootstrap.log("cache: " + message);
			}
		}).update(hasArgument(args, "--verify-cache"), hasArgument(args, "--repair-cache"));
		log("cache update result=" + result + " root=" + cacheRoot);
		result.requireCurrentForLaunch();
	}

	/**
	 * An unknown or zero expected size leaves the bar unchanged, which also avoids dividing by
	 * zero. Otherwise 5 MiB of 10 MiB is 50 percent, shown as 37 within the client band.
	 */
	private static void updateProgress(long total, long expected)
	{
		if (expected <= 0)
		{
			return;
		}
		setProgress(scaleProgress(CLIENT_PROGRESS_START, CLIENT_PROGRESS_END,
			(int) Math.min(100d, total * 100d / expected)));
	}

	/**
	 * Starts the client with HOME as its working directory and with this process's standard
	 * streams. It then waits up to 15 s: a non-zero exit within that time throws, while exit code
	 * 0 or a process still running after 15 s counts as a successful start. An interrupt while
	 * waiting restores the flag and becomes an IOException.
	 */
	private static void launchClient(Path java, String[] args) throws IOException
	{
		List<String> command = buildClientCommand(java, args);
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.directory(HOME.toFile());
		builder.inheritIO();
		Process process = builder.start();
		log("launched client " + CLIENT_FILE.toAbsolutePath());
		try
		{
			if (process.waitFor(15, TimeUnit.SECONDS) && process.exitValue() != 0)
			{
				throw new IOException("LANVITIX client launcher exited with code " + process.exitValue());
			}
		}
		catch (InterruptedException ex)
		{
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while starting LANVITIX.", ex);
		}
	}

	private static List<String> buildClientCommand(String[] args)
	{
		return buildClientCommand(currentJavaExecutable(), args);
	}

	/**
	 * The command is built as follows: the Java path; properties saying the cache is prepared and
	 * giving its root and URLs; a classpath of only the installed jar; the fixed main class and
	 * --no-ui; and then the caller's arguments, in order, minus the flags meant only for this
	 * bootstrap.
	 */
	private static List<String> buildClientCommand(Path java, String[] args)
	{
		List<String> command = new ArrayList<>();
		command.add(java.toString());
		command.add("-Dslayora.bootstrap.cachePrepared=true");
		command.add("-Dslayora.bootstrap.cachePreparedSchema=2");
		command.add("-Dslayora.cache.root=" + resolveCacheRoot());
		command.add("-Dslayora.cache.version.url=" + CACHE_VERSION_URL);
		command.add("-Dslayora.cache.zip.url=" + CACHE_ZIP_URL);
		command.add("-cp");
		command.add(CLIENT_FILE.toAbsolutePath().toString());
		command.add("lanvitix.live.LanvitixLauncher");
		command.add("--no-ui");
		for (String arg : args)
		{
			if (!isBootstrapOnlyArgument(arg))
			{
				command.add(arg);
			}
		}
		return command;
	}

	/**
	 * These three flags are used here. --no-ui is already added once by the command builder.
	 */
	private static boolean isBootstrapOnlyArgument(String arg)
	{
		return "--verify-cache".equals(arg)
			|| "--repair-cache".equals(arg)
			|| "--no-ui".equals(arg);
	}

	/**
	 * On Windows it prefers javaw.exe from the running runtime, which opens no console window,
	 * then java.exe; elsewhere it uses java from that runtime. If none is found, the bare name is
	 * returned, and the process launcher looks it up on the PATH.
	 */
	private static Path currentJavaExecutable()
	{
		String executable = isWindows() ? "javaw.exe" : "java";
		Path windowless = Paths.get(System.getProperty("java.home"), "bin", executable);
		if (Files.isRegularFile(windowless))
		{
			return windowless.toAbsolutePath().normalize();
		}
		if (isWindows())
		{
			Path fallback = Paths.get(System.getProperty("java.home"), "bin", "java.exe");
			if (Files.isRegularFile(fallback))
			{
				return fallback.toAbsolutePath().normalize();
			}
		}
		return Paths.get(executable);
	}

	/**
	 * Clamps value to 0 to 100 and maps it linearly into start to end with integer division. For
	 * example, (25, 50, 40) gives 25 + 25*40/100 = 35; a value of -5 gives 25 and 150 gives 50.
	 */
	private static int scaleProgress(int start, int end, int value)
	{
		return start + ((end - start) * Math.max(0, Math.min(100, value)) / 100);
	}

	private static boolean isWindows()
	{
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
	}

	/**
	 * A non-blank property wins and is made absolute and normalized; otherwise a fixed folder
	 * under the user's home is used. The value is read on each call, and the same result feeds
	 * both the updater and the launched client's arguments.
	 */
	private static Path resolveCacheRoot()
	{
		String property = System.getProperty(CACHE_ROOT_PROPERTY, "").trim();
		if (!property.isEmpty())
		{
			return Paths.get(property).toAbsolutePath().normalize();
		}
		return Paths.get(System.getProperty("user.home"), ".lanvitix", ".runelite").toAbsolutePath().normalize();
	}

	/**
	 * Only exact, case-sensitive matches count, so a flag with a value attached is not found.
	 */
	private static boolean hasArgument(String[] args, String expected)
	{
		for (String arg : args)
		{
			if (expected.equals(arg))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Shared setup for every request: a 15 s connect timeout, the caller's read timeout, and
	 * redirects followed. Asking for identity encoding keeps the body uncompressed, so byte counts
	 * and Range offsets refer to the file's own bytes.
	 */
	private static HttpURLConnection openConnection(String url, int readTimeoutMillis) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout((int) CONNECT_TIMEOUT.toMillis());
		connection.setReadTimeout(readTimeoutMillis);
		connection.setInstanceFollowRedirects(true);
		connection.setRequestProperty("User-Agent", "LANVITIX-Launcher/3");
		connection.setRequestProperty("Accept-Encoding", "identity");
		return connection;
	}

	/**
	 * Missing headers become empty strings, so the parsers can match on them without null checks.
	 */
	private static String headerOrEmpty(HttpURLConnection connection, String name)
	{
		String value = connection.getHeaderField(name);
		return value == null ? "" : value.trim();
	}

	/**
	 * Throws as soon as the running total exceeds maxBytes, so no more than maxBytes is ever kept.
	 * Decoding waits until the whole body is in, so multi-byte characters split across reads stay
	 * intact.
	 */
	private static String readUtf8Limited(InputStream in, int maxBytes) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int total = 0;
		int read;
		while ((read = in.read(buffer)) != -1)
		{
			total += read;
			if (total > maxBytes)
			{
				throw new IOException("Metadata response is unexpectedly large.");
			}
			out.write(buffer, 0, read);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Streams the file through SHA-256 in 1 MiB chunks and returns 64 lowercase hex digits. Any
	 * failure, including a missing algorithm, is wrapped in an IOException.
	 */
	private static String sha256(Path path) throws IOException
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
			try (InputStream in = Files.newInputStream(path))
			{
				int read;
				while ((read = in.read(buffer)) != -1)
				{
					digest.update(buffer, 0, read);
				}
			}
			return toHex(digest.digest());
		}
		catch (Exception ex)
		{
			throw new IOException("Unable to hash " + path, ex);
		}
	}

	/**
	 * The comparison ignores case. A mismatch throws the private subtype, so downloadFile can tell
	 * it apart from transport errors.
	 */
	private static void verifySha256(Path path, String expected, String label) throws IOException
	{
		String actual = sha256(path);
		if (!expected.equalsIgnoreCase(actual))
		{
			throw new HashMismatchException(label + " SHA-256 mismatch. expected=" + expected
				+ " actual=" + actual);
		}
	}

	private static boolean isHashMismatch(IOException exception)
	{
		return exception instanceof HashMismatchException;
	}

	/**
	 * Replaces the installed jar in one step, so no reader ever sees a half-written jar. If the
	 * file system cannot move atomically, the install fails and the existing jar stays in place.
	 */
	private static void installClientAtomically(Path staged) throws IOException
	{
		Files.createDirectories(CLIENT_FILE.getParent());
		try
		{
			Files.move(staged, CLIENT_FILE, StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.ATOMIC_MOVE);
		}
		catch (AtomicMoveNotSupportedException ex)
		{
			throw new IOException("Atomic client installation is not supported for "
				+ CLIENT_FILE + "; existing client was kept.", ex);
		}
	}

	/**
	 * Zero-length or unreadable jars count as absent, so they get replaced.
	 */
	private static boolean hasLocalClient()
	{
		try
		{
			return Files.isRegularFile(CLIENT_FILE) && Files.size(CLIENT_FILE) > 0;
		}
		catch (IOException ex)
		{
			return false;
		}
	}

	/**
	 * Returning zero for a missing file or an error makes a download attempt start from the
	 * beginning, without a Range header.
	 */
	private static long fileSizeOrZero(Path path)
	{
		try
		{
			return Files.isRegularFile(path) ? Files.size(path) : 0;
		}
		catch (IOException ex)
		{
			return 0;
		}
	}

	/**
	 * Parses bytes 100-199/500 as start 100, end 199, total 500, and a total of * as -1. Returns
	 * null for malformed text, numbers too large for a long, an end before the start, or an end at
	 * or past the total.
	 */
	private static ContentRange parseContentRange(String value)
	{
		Matcher matcher = CONTENT_RANGE.matcher(value.trim());
		if (!matcher.matches())
		{
			return null;
		}
		try
		{
			long start = Long.parseLong(matcher.group(1));
			long end = Long.parseLong(matcher.group(2));
			long total = "*".equals(matcher.group(3)) ? -1L : Long.parseLong(matcher.group(3));
			if (start < 0 || end < start || total >= 0 && end >= total)
			{
				return null;
			}
			return new ContentRange(start, end, total);
		}
		catch (NumberFormatException ex)
		{
			return null;
		}
	}

	private static long parseUnsatisfiedContentRange(String value)
	{
		Matcher matcher = UNSATISFIED_CONTENT_RANGE.matcher(value.trim());
		if (!matcher.matches())
		{
			return -1L;
		}
		try
		{
			return Long.parseLong(matcher.group(1));
		}
		catch (NumberFormatException ex)
		{
			return -1L;
		}
	}

	/**
	 * Throws once the deadline has passed, because a zero read timeout would mean waiting forever
	 * on the connection.
	 */
	private static Duration remainingDuration(long deadline) throws IOException
	{
		long nanos = deadline - System.nanoTime();
		if (nanos <= 0)
		{
			throw new IOException("Client download deadline exceeded.");
		}
		return Duration.ofNanos(nanos);
	}

	private static Duration minDuration(Duration left, Duration right)
	{
		return left.compareTo(right) <= 0 ? left : right;
	}

	private static void ensureBeforeDeadline(long deadline, String message) throws IOException
	{
		if (System.nanoTime() >= deadline)
		{
			throw new IOException(message);
		}
	}

	/**
	 * Backs off from 500 ms, doubling per retry up to 4000: retries 1 to 4 wait 500, 1000, 2000
	 * and 4000 ms. A positive deadline shortens the wait to the time left and skips it when none
	 * is left; callers without a deadline pass -1. The sleep lasts at least 1 ms, and an interrupt
	 * propagates.
	 */
	private static void pauseBeforeRetry(int retry, long deadline) throws InterruptedException
	{
		long delay = Math.min(4000L, 500L << Math.min(3, Math.max(0, retry - 1)));
		if (deadline > 0)
		{
			long remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
			if (remaining <= 0)
			{
				return;
			}
			delay = Math.min(delay, remaining);
		}
		Thread.sleep(Math.max(1L, delay));
	}

	/**
	 * Inserts key=value before any fragment, using the right separator: a?x=1#top with sha=abc
	 * gives a?x=1&sha=abc#top, and a plain path gets a question mark. The value is not encoded;
	 * both callers pass only hex digits, digits or dashes.
	 */
	private static String withQueryParameter(String url, String key, String value)
	{
		int fragmentAt = url.indexOf('#');
		String fragment = fragmentAt >= 0 ? url.substring(fragmentAt) : "";
		String base = fragmentAt >= 0 ? url.substring(0, fragmentAt) : url;
		String separator = base.endsWith("?") || base.endsWith("&") ? "" : base.contains("?") ? "&" : "?";
		return base + separator + key + "=" + value + fragment;
	}

	/**
	 * Blank values also fall back to the default; non-blank values are trimmed.
	 */
	private static String propertyOrDefault(String name, String fallback)
	{
		String value = System.getProperty(name);
		return value == null || value.trim().isEmpty() ? fallback : value.trim();
	}

	/**
	 * A non-blank property is made absolute and normalized; otherwise a launcher folder under the
	 * user's home is used.
	 */
	private static Path resolveHomePath()
	{
		String property = System.getProperty(HOME_PROPERTY);
		if (property != null && !property.trim().isEmpty())
		{
			return Paths.get(property.trim()).toAbsolutePath().normalize();
		}
		return Paths.get(System.getProperty("user.home"), ".lanvitix", "launcher");
	}

	/**
	 * Cuts at whichever comes first, the first space or the first newline; text containing neither
	 * is returned whole.
	 */
	private static String firstToken(String value)
	{
		String trimmed = value.trim();
		int space = trimmed.indexOf(' ');
		int newline = trimmed.indexOf('\n');
		int end = trimmed.length();
		if (space >= 0)
		{
			end = Math.min(end, space);
		}
		if (newline >= 0)
		{
			end = Math.min(end, newline);
		}
		return trimmed.substring(0, end).trim();
	}

	/**
	 * Each byte becomes two lowercase digits, high nibble first, so 0x0f becomes 0f. Masking with
	 * 0xff keeps the indexes positive for bytes above 127.
	 */
	private static String toHex(byte[] bytes)
	{
		char[] out = new char[bytes.length * 2];
		char[] hex = "0123456789abcdef".toCharArray();
		for (int i = 0; i < bytes.length; i++)
		{
			int value = bytes[i] & 0xff;
			out[i * 2] = hex[value >>> 4];
			out[i * 2 + 1] = hex[value & 0x0f];
		}
		return new String(out);
	}

	/**
	 * A custom home keeps the log beside it. Otherwise the log goes under LOCALAPPDATA when that
	 * is set, or ~/.lanvitix when it is not.
	 */
	private static Path resolveLogPath()
	{
		String property = System.getProperty(HOME_PROPERTY);
		if (property != null && !property.trim().isEmpty())
		{
			return HOME.resolve("lanvitix-bootstrap.log");
		}

		String localAppData = System.getenv("LOCALAPPDATA");
		Path dir = localAppData != null && !localAppData.trim().isEmpty()
			? Paths.get(localAppData, "LANVITIX")
			: Paths.get(System.getProperty("user.home"), ".lanvitix");
		return dir.resolve("lanvitix-bootstrap.log");
	}

	/**
	 * Appends one line per call and creates the folder each time. Write failures are ignored, so
	 * logging cannot stop the bootstrap.
	 */
	private static void log(String message)
	{
		try
		{
			Files.createDirectories(LOG_PATH.getParent());
			Files.write(LOG_PATH, (message + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		catch (IOException ignored)
		{
		}
	}

	private static void setStatus(String status)
	{
		// Reading the field once into a local means a closeWindow that clears it between the check
		// and the call cannot cause a null dereference.
		BootstrapWindow current = window;
		if (current != null)
		{
			current.setStatus(status);
		}
	}

	private static void setProgress(int progress)
	{
		BootstrapWindow current = window;
		if (current != null)
		{
			current.setProgress(progress);
		}
	}

	private static void closeWindow()
	{
		// The field is cleared before disposing, so later status and progress calls become no-ops.
		BootstrapWindow current = window;
		window = null;
		if (current != null)
		{
			current.close();
		}
	}

	/**
	 * Uses the window's error display when a window is open. Otherwise, unless the environment is
	 * headless, it shows a standalone dialog, so --no-ui runs on a desktop still show the error.
	 */
	private static void showFailure(Throwable error)
	{
		BootstrapWindow current = window;
		if (current != null)
		{
			current.fail(error);
		}
		else if (!GraphicsEnvironment.isHeadless())
		{
			JOptionPane.showMessageDialog(null, error.toString(), "LANVITIX Launcher",
				JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Holds a parsed Content-Range value; total is -1 when the server sent *.
	 */
	private static final class ContentRange
	{
		private final long start;
		private final long end;
		private final long total;

		private ContentRange(long start, long end, long total)
		{
			this.start = start;
			this.end = end;
			this.total = total;
		}
	}

	/**
	 * Marks a finished file whose hash was wrong. downloadFile handles it by deleting the file
	 * instead of resuming it.
	 */
	private static final class HashMismatchException extends IOException
	{
		private static final long serialVersionUID = 1L;

		private HashMismatchException(String message)
		{
			super(message);
		}
	}

	/**
	 * A fixed-size, undecorated splash with an image on top, followed by an action label, a
	 * progress bar and a status line, all placed by absolute bounds. Its update methods post work
	 * with invokeLater, so the main thread can call them without blocking.
	 */
	private static final class BootstrapWindow
	{
		private static final int WIDTH = 200;
		private static final int IMAGE_HEIGHT = 200;
		private static final Color BACKGROUND = new Color(30, 30, 30);
		private static final Color BRAND_ORANGE = new Color(220, 138, 0);

		private final JFrame frame;
		private final JLabel action;
		private final JLabel status;
		private final JProgressBar progress;

		private BootstrapWindow(JFrame frame, JLabel action, JLabel status, JProgressBar progress)
		{
			this.frame = frame;
			this.action = action;
			this.status = status;
			this.progress = progress;
		}

		/**
		 * Must run on the event thread, which openWindow ensures. The frame height adds up to 200
		 * + 26 + 22 + 26 = 274. A missing or unreadable splash image throws an
		 * IllegalStateException, which main reports as a failure.
		 */
		static BootstrapWindow showWindow()
		{
			JFrame frame = new JFrame("LANVITIX");
			// Close clicks are ignored while the bootstrap works; fail switches this to dispose.
			frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			frame.setUndecorated(true);
			frame.setResizable(false);

			JPanel panel = new JPanel(null);
			panel.setBackground(BACKGROUND);

			BufferedImage icon = loadSplashImage();
			Image resized = icon.getScaledInstance(WIDTH, IMAGE_HEIGHT, Image.SCALE_SMOOTH);
			JLabel image = new JLabel(new ImageIcon(resized));
			image.setBounds(0, 0, WIDTH, IMAGE_HEIGHT);
			panel.add(image);

			int y = IMAGE_HEIGHT;
			Font font = new Font("Dialog", Font.PLAIN, 12);

			JLabel actionLabel = new JLabel("Starting", SwingConstants.CENTER);
			actionLabel.setForeground(Color.WHITE);
			actionLabel.setFont(font);
			actionLabel.setBounds(0, y, WIDTH, 16);
			panel.add(actionLabel);
			y += 26;

			JProgressBar pb = new JProgressBar(0, 100);
			pb.setForeground(BRAND_ORANGE);
			pb.setBackground(BRAND_ORANGE.darker().darker());
			pb.setBorder(new EmptyBorder(0, 0, 0, 0));
			pb.setFont(font);
			pb.setStringPainted(true);
			pb.setString("0%");
			// Black text on both the filled and the empty part keeps the percentage readable
			// against the orange fill.
			pb.setUI(new BasicProgressBarUI()
			{
				@Override
				protected Color getSelectionBackground()
				{
					return Color.BLACK;
				}

				@Override
				protected Color getSelectionForeground()
				{
					return Color.BLACK;
				}
			});
			pb.setBounds(0, y, WIDTH, 14);
			panel.add(pb);
			y += 22;

			JLabel statusLabel = new JLabel("Starting launcher...", SwingConstants.CENTER);
			statusLabel.setForeground(Color.LIGHT_GRAY);
			statusLabel.setFont(font);
			statusLabel.setBounds(0, y, WIDTH, 16);
			panel.add(statusLabel);
			y += 26;

			frame.setContentPane(panel);
			frame.setIconImages(Arrays.asList(icon));
			frame.setSize(WIDTH, y);
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);

			return new BootstrapWindow(frame, actionLabel, statusLabel, pb);
		}

		private static BufferedImage loadSplashImage()
		{
			try (InputStream splash = LanvitixBootstrap.class
				.getResourceAsStream("/lanvitix/bootstrap/runelite_splash.png"))
			{
				if (splash == null)
				{
					throw new IOException("runelite_splash.png is missing from the launcher.");
				}
				BufferedImage image = ImageIO.read(splash);
				if (image == null)
				{
					throw new IOException("runelite_splash.png could not be decoded.");
				}
				return image;
			}
			catch (IOException ex)
			{
				throw new IllegalStateException("Unable to load the LANVITIX splash image.", ex);
			}
		}

		void setStatus(String text)
		{
			SwingUtilities.invokeLater(() ->
			{
				status.setText(text);
				status.setToolTipText(text);
			});
		}

		void setProgress(int value)
		{
			SwingUtilities.invokeLater(() ->
			{
				// The value is clamped again here, so a caller can pass out-of-range numbers
				// without breaking the bar or its text.
				int bounded = Math.max(0, Math.min(100, value));
				progress.setValue(bounded);
				progress.setString(bounded + "%");
			});
		}

		void close()
		{
			SwingUtilities.invokeLater(frame::dispose);
		}

		/**
		 * Switches the window to an error state, then shows the error in a modal dialog owned by
		 * the frame. Because the dialog blocks until it is closed, the frame is disposed only
		 * after the user dismisses it.
		 */
		void fail(Throwable error)
		{
			SwingUtilities.invokeLater(() ->
			{
				action.setText("Unable to start");
				status.setText("Check the error message");
				progress.setForeground(new Color(230, 30, 30));
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				JOptionPane.showMessageDialog(frame, error.toString(), "LANVITIX Launcher",
					JOptionPane.ERROR_MESSAGE);
				frame.dispose();
			});
		}
	}
}
