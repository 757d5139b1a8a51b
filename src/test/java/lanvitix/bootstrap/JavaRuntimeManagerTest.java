/*
 * Tests JavaRuntimeManager's Java 17 install against a site that StandInSite serves once for the
 * whole class, while each test gets a fresh runtime folder. Before each test, two system
 * properties point the manager at that folder and at the site's runtime API path, and after each
 * test they are cleared. The tests cover a full install, an archive refused for a bad checksum,
 * and the version rules.
 */
package lanvitix.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lanvitix.StandInSite;

class JavaRuntimeManagerTest {
    /**
     * A listener that drops all status, progress and log output, for tests that look only at
     * results.
     */
    private static final JavaRuntimeManager.Listener QUIET = new JavaRuntimeManager.Listener() {
        @Override
        public void status(String text) {
        }

        @Override
        public void progress(int percent) {
        }

        @Override
        public void log(String line) {
        }
    };

    @TempDir
    static Path siteTemp;
    static StandInSite site;

    @TempDir
    Path runtime;

    @BeforeAll
    static void serve() throws Exception {
        site = new StandInSite(siteTemp);
    }

    @AfterAll
    static void stop() {
        site.close();
    }

    @BeforeEach
    void useStandInApi() {
        System.setProperty("lanvitix.bootstrap.runtimeRoot", runtime.toString());
        System.setProperty("lanvitix.bootstrap.javaApiBase", site.url + "/v3/binary/latest/17/ga");
    }

    @AfterEach
    void clearSettings() {
        System.clearProperty("lanvitix.bootstrap.runtimeRoot");
        System.clearProperty("lanvitix.bootstrap.javaApiBase");
    }

    @Test
    void installsManagedJava17FromTheRuntimeApi() throws Exception {
        Path java = JavaRuntimeManager.installJava17(QUIET);
        // The binary must lie under runtime/java17-<platform id>, and the ready marker must sit
        // two folders above the binary.
        assertTrue(java.startsWith(runtime.resolve("java17-" + JavaRuntimeManager.Platform.detect().id)), java.toString());
        assertTrue(Files.isRegularFile(java.getParent().getParent().resolve(".lanvitix-java17.ready")));
        assertEquals(java, JavaRuntimeManager.findInstalledJava());
        // Runs the installed binary; java -version prints to stderr, which run merges into the
        // captured text.
        String version = StandInSite.run(new ProcessBuilder(java.toString(), "-version"), siteTemp.resolve("version.txt"));
        assertTrue(version.startsWith("exit=0\n") && version.contains("version \"17"), version);
    }

    @Test
    void refusesAnArchiveWhoseChecksumDoesNotMatch() throws Exception {
        Path checksum = site.dir.resolve("java17-" + JavaRuntimeManager.Platform.detect().id + ".tar.gz.sha256.txt");
        byte[] good = Files.readAllBytes(checksum);
        // Puts 64 zero digits and a name in the checksum file; the finally block writes the
        // original bytes back, so the other tests, which share the class-wide site, still get a
        // matching checksum.
        Files.write(checksum, String.format("%064d  wrong", 0).getBytes("UTF-8"));
        try {
            IOException error = assertThrows(IOException.class, () -> JavaRuntimeManager.installJava17(QUIET));
            assertTrue(error.getMessage().contains("checksum mismatch"), error.toString());
        } finally {
            Files.write(checksum, good);
        }
        try (Stream<Path> left = Files.list(runtime)) {
            // After the refusal, no java17- install folder and no .java17-install- working folder
            // may remain in the runtime root.
            assertFalse(left.anyMatch(path -> path.getFileName().toString().matches("java17-.*|\\.java17-install-.*")));
        }
        assertNull(JavaRuntimeManager.findInstalledJava());
    }

    @Test
    void javaVersionRules() {
        // 1.8.0_392 gives 8 and 17.0.9 gives 17, and 21-ea still gives 21, while text with no
        // leading number, or 99999999999, which is beyond int's 2147483647, gives -1.
        assertEquals(8, JavaRuntimeManager.parseJavaMajor("1.8.0_392"));
        assertEquals(17, JavaRuntimeManager.parseJavaMajor("17.0.9"));
        assertEquals(21, JavaRuntimeManager.parseJavaMajor("21-ea"));
        assertEquals(-1, JavaRuntimeManager.parseJavaMajor("ea"));
        assertEquals(-1, JavaRuntimeManager.parseJavaMajor("99999999999"));
        // Of the majors tried, only 17 and 21 are accepted; 16, 22 and the -1 of an unparsed
        // version are refused.
        assertFalse(JavaRuntimeManager.supportsClientRuntime(16));
        assertTrue(JavaRuntimeManager.supportsClientRuntime(17));
        assertTrue(JavaRuntimeManager.supportsClientRuntime(21));
        assertFalse(JavaRuntimeManager.supportsClientRuntime(22));
        assertFalse(JavaRuntimeManager.supportsClientRuntime(-1));
    }
}
