package me.andre.nightvision;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Runs the plugin from its own plugin.yml in the stand-in server, with a temporary server folder,
 * and drives it with console lines.
 */
abstract class PluginTestSupport {

    @TempDir
    Path folder;

    NightVisionPlugin plugin;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandInServer server;
    private boolean running;

    @BeforeEach
    void startServer() throws Exception {
        restart();
    }

    /**
     * Stops the running server and starts a new one on the same folder; the lines run before the
     * plugin is enabled.
     */
    void restart(String... linesBeforeEnable) throws Exception {
        if (running) {
            server.run("stop");
        }
        server = new StandInServer(folder.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        run(linesBeforeEnable);
        plugin = (NightVisionPlugin) server.enable(getClass().getClassLoader());
        running = true;
    }

    /**
     * Returns what the lines printed.
     */
    String run(String... lines) {
        out.reset();
        for (String line : lines) {
            running &= server.run(line);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Edits config.yml and runs the reload command.
     */
    String reconfigure(String from, String to) throws IOException {
        Path config = dataFolder().resolve("config.yml");
        String text = Files.readString(config);
        assertNotEquals(text, text.replace(from, to));
        Files.writeString(config, text.replace(from, to));
        return run("nightvision reload");
    }

    Path dataFolder() {
        return folder.resolve("plugins/NightVision");
    }

    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static String plain(String text) {
        return text.replaceAll("\u00a7.", "");
    }
}
