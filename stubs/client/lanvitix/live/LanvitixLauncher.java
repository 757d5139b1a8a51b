/*
 * Stand-in for the game client, not the real one. stubs/make-site.sh packs it as client.jar. It
 * prints the arguments and the cache settings that LanvitixBootstrap.buildClientCommand passes,
 * and whether the LIVE cache folder that the launcher prepared holds main_file_cache.dat2, then
 * exits 0.
 */
package lanvitix.live;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class LanvitixLauncher {

    public static void main(String[] args) {
        System.out.println("stand-in client: arguments=" + String.join(" ", args));
        String[] settings = {"slayora.bootstrap.cachePrepared", "slayora.bootstrap.cachePreparedSchema",
                "slayora.cache.root", "slayora.cache.version.url", "slayora.cache.zip.url"};
        for (String key : settings) {
            System.out.println("stand-in client: " + key + "=" + System.getProperty(key));
        }
        // The folder is LanvitixCacheUpdater's LIVE_RELATIVE under the cache root it was given.
        Path data = Paths.get(System.getProperty("slayora.cache.root", ""), "jagexcache", "oldschool", "LIVE",
                "main_file_cache.dat2");
        System.out.println("stand-in client: " + data + " present=" + Files.isRegularFile(data));
    }
}
