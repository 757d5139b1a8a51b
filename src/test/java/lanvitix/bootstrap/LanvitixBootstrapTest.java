/*
 * Each test starts LanvitixBootstrap in a child JVM through launch. launch points every home,
 * cache, runtime and download setting at the per-test temp folder and at the site that StandInSite
 * serves once for the class. It returns the child's exit code and output together with the
 * bootstrap log, and has checks that text for expected pieces, so the tests depend on the exact
 * wording of the launcher's log lines and of what client.jar prints.
 */
package lanvitix.bootstrap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lanvitix.StandInSite;

/**
 * Runs the launcher as a child JVM, as a user starts it, against the stand-ins from stubs/.
 */
class LanvitixBootstrapTest
{
	@TempDir
	static Path siteTemp;
	static StandInSite site;

	@TempDir
	Path temp;

	@BeforeAll
	static void serve() throws Exception
	{
		site = new StandInSite(siteTemp);
	}

	@AfterAll
	static void stop()
	{
		site.close();
	}

	@Test
	void firstStartInstallsClientAndCacheAndStartsTheClient() throws Exception
	{
		// Four arguments go in, but the client reports only --no-ui and -x, so the two cache flags
		// are used up by the launcher.
		String run = launch("--no-ui", "--verify-cache", "--repair-cache", "-x");
		String sha = StandInSite.read(site.dir.resolve("client.sha256")).trim();
		has(run, "exit=0\n", "installed client " + sha, "cache update result=UPDATED",
			"stand-in client: arguments=--no-ui -x\n",
			"slayora.cache.root=" + temp.resolve("cache") + "\n",
			"slayora.cache.version.url=" + site.url + "/cache_version.txt\n",
			"slayora.cache.zip.url=" + site.url + "/cache.zip\n",
			"main_file_cache.dat2 present=true");
		assertArrayEquals(Files.readAllBytes(site.dir.resolve("client.jar")), Files.readAllBytes(client()));
	}

	@Test
	void secondStartDownloadsNothing() throws Exception
	{
		// The first launch installs the client and the cache; only the second launch is checked,
		// and it must neither install the client again nor change the cache.
		launch("--no-ui");
		String run = launch("--no-ui");
		has(run, "exit=0\n", "client up to date", "cache update result=CURRENT", "present=true");
		assertFalse(run.contains("installed client"), run);
	}

	@Test
	void clientFallsBackToTheInstalledOrBundledClient() throws Exception
	{
		// A checksum URL that the site does not serve, so the client update endpoint is
		// unavailable for these launches.
		String down = site.url + "/missing.sha256";
		byte[] standIn = Files.readAllBytes(site.dir.resolve("client.jar"));
		Files.createDirectories(temp.resolve("home"));
		Files.write(client(), standIn);
		has(launch(down, classes(), "--no-ui"), "exit=0\n", "using existing local client fallback", "present=true");

		Files.delete(client());
		Path bundled = temp.resolve("launcher");
		// Copies the compiled classes to a new folder so that a client.jar can sit beside them as
		// the bundled copy; Files.walk yields the root first, so each folder is created before
		// anything inside it.
		try (Stream<Path> files = Files.walk(classes()))
		{
			for (Path file : (Iterable<Path>) files::iterator)
			{
				Files.copy(file, bundled.resolve(classes().relativize(file).toString()));
			}
		}
		Files.write(bundled.resolve("client.jar"), standIn);
		has(launch(down, bundled, "--no-ui"), "exit=0\n", "installed bundled client fallback", "present=true");
		assertArrayEquals(standIn, Files.readAllBytes(client()));

		// With neither an installed nor a bundled client, the launch must end with a nonzero exit
		// code.
		Files.delete(client());
		String neither = launch(down, classes(), "--no-ui");
		has(neither, "Client update endpoint is unavailable and no bundled client.jar was found.");
		assertFalse(neither.startsWith("exit=0\n"), neither);

		Files.write(client(), standIn);
		// This checksum URL does answer, with 64 zero digits, and the launcher must report the
		// failed update and keep the installed client byte for byte.
		Files.write(site.dir.resolve("other.sha256"), String.format("%064d", 0).getBytes("UTF-8"));
		has(launch(site.url + "/other.sha256", classes(), "--no-ui"), "exit=0\n",
			"client update failed, using existing local client", "present=true");
		assertArrayEquals(standIn, Files.readAllBytes(client()));
	}

	@Test
	void verifyCacheRepairsACorruptedIndexAndRepairCacheDownloadsAgain() throws Exception
	{
		launch("--no-ui");
		// Zeroing idx2 at its original length goes unnoticed by a plain launch, which still
		// reports CURRENT; only --verify-cache restores the original bytes, and --repair-cache
		// downloads again even though the cache is sound.
		Path index = temp.resolve("cache/jagexcache/oldschool/LIVE/main_file_cache.idx2");
		byte[] clean = Files.readAllBytes(index);
		Files.write(index, new byte[clean.length]);
		has(launch("--no-ui"), "exit=0\n", "cache update result=CURRENT");
		has(launch("--no-ui", "--verify-cache"), "exit=0\n", "cache update result=UPDATED");
		assertArrayEquals(clean, Files.readAllBytes(index));
		has(launch("--no-ui", "--repair-cache"), "exit=0\n", "cache update result=UPDATED");
	}

	private String launch(String... args) throws Exception
	{
		return launch(site.url + "/client.sha256", classes(), args);
	}

	/**
	 * Returns "exit=CODE", the child's output (with the stand-in client's) and this run's log.
	 */
	private String launch(String shaUrl, Path classes, String... args) throws Exception
	{
		Path log = temp.resolve("home/lanvitix-bootstrap.log");
		// Deleted first, so the returned text holds only this run's log lines.
		Files.deleteIfExists(log);
		List<String> command = new ArrayList<>(Arrays.asList(StandInSite.java(), "-Djava.awt.headless=true",
			"-Dlanvitix.bootstrap.home=" + temp.resolve("home"),
			"-Dlanvitix.cache.root=" + temp.resolve("cache"),
			"-Dlanvitix.bootstrap.runtimeRoot=" + temp.resolve("runtime"),
			"-Dlanvitix.bootstrap.clientUrl=" + site.url + "/client.jar",
			"-Dlanvitix.bootstrap.clientShaUrl=" + shaUrl,
			"-Dlanvitix.cache.zip.url=" + site.url + "/cache.zip",
			"-Dlanvitix.cache.version.url=" + site.url + "/cache_version.txt",
			"-Dlanvitix.bootstrap.javaApiBase=" + site.url + "/v3/binary/latest/17/ga",
			"-cp", classes.toString(), LanvitixBootstrap.class.getName()));
		command.addAll(Arrays.asList(args));
		String run = StandInSite.run(new ProcessBuilder(command), temp.resolve("output.txt"));
		return run + "\n" + (Files.exists(log) ? StandInSite.read(log) : "");
	}

	private Path client()
	{
		return temp.resolve("home/client.jar");
	}

	private static Path classes() throws Exception
	{
		// The folder or jar that LanvitixBootstrap was loaded from, taken from its code source.
		return Paths.get(LanvitixBootstrap.class.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	private static void has(String text, String... parts)
	{
		for (String part : parts)
		{
			assertTrue(text.contains(part), "missing \"" + part + "\" in:\n" + text);
		}
	}
}
