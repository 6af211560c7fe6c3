/*
 * Drives the plugin through the test server's console lines, one test for each job, and checks the
 * printed text, the files in the data folder and the plugin logger. Each test starts on a freshly
 * enabled plugin over its own temporary folder. restart keeps that folder, so data.yml and
 * config.yml carry state across a restart. Printed text is compared with its § codes left in, so
 * colors are checked too.
 */
package me.andre.nightvision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/**
 * One test for each job of the plugin, driven as a server drives it.
 */
class NightVisionJobsTest extends PluginTestSupport {

    /**
     * What the effects line shows for Steve while the plugin's own effect is on: infinite,
     * amplifier 0, with no particles and no icon. Several tests match whole lines against it.
     */
    static final String HIDDEN = "Steve: night vision, duration infinite, amplifier 0, ambient false, particles false, icon false";

    @Test
    void startRestoresOnlinePlayersAndStopCancelsTheTaskAndSaves() throws Exception {
        // Enabling writes Steve's state to data.yml, so the restart below has a state to restore.
        run("join Steve nightvision.use", "as Steve nightvision");
        // Steve joins before the plugin is enabled, so his effect can only come back through the
        // bootstrap of online players.
        restart("join Steve nightvision.use");
        assertTrue(Files.exists(dataFolder().resolve("config.yml")));
        assertEquals(HIDDEN + "\n", run("effects Steve"));
        // The console may use reload, and the prefix rel narrows the completions to it alone.
        assertEquals("completions: reload\n", run("tab console nightvision rel"));

        // With the old file gone, its presence after stop shows that shutdown writes it anew.
        Files.delete(dataFolder().resolve("data.yml"));
        run("revoke Steve nightvision.use", "stop");
        assertTrue(Files.exists(dataFolder().resolve("data.yml")));
        // A running refresh would warn Steve, who lost the use node, by tick 200. Silence over 400
        // ticks shows the task stopped with the plugin.
        assertEquals("", run("tick 400"));
    }

    @Test
    void bareCommandTogglesOwnNightVision() {
        run("join Steve nightvision.use", "join Alex");
        // The toggle message and the effects line come out in this order in one output.
        assertTrue(run("as Steve nightvision", "effects Steve").contains("Night vision enabled.\n" + HIDDEN));
        assertTrue(run("as Steve /nightvision", "effects Steve").contains("Night vision disabled.\nSteve: no night vision"));
        // Alex has no nodes, so the bare toggle is refused; §r§c is the formatter's reset-and-red.
        assertTrue(run("as Alex nightvision").contains("[Alex] §r§cYou don't have permission"));
        // The console has no effect of its own, so the bare command asks for a player name.
        assertTrue(run("nightvision").contains("[console] §r§cFrom the console, name a player"));
    }

    @Test
    void onAndOffSetOwnState() {
        run("join Steve nightvision.use", "join Alex");
        assertTrue(run("as Steve nightvision on", "effects Steve").contains("Night vision enabled.\n" + HIDDEN));
        // OFF in capitals is accepted, so the state word is matched without regard to case.
        assertTrue(run("as Steve nightvision OFF").contains("Night vision disabled."));
        assertTrue(run("as Alex nightvision on").contains("You don't have permission"));
        // Turning off needs no node: Alex, who has none, still gets the yellow (§e) confirmation.
        assertTrue(run("as Alex nightvision off").contains("[Alex] §r§eNight vision disabled."));
        assertTrue(run("nightvision on").contains("[console] §r§cName a player"));
    }

    @Test
    void adminSetsAnotherPlayersState() {
        run("join Steve nightvision.use", "join Ann nightvision.admin.toggle", "join Alex");
        // The lower-case name steve finds Steve, and the reply uses his own spelling.
        assertTrue(run("as Ann nightvision on steve", "effects Steve").contains("Night vision enabled for Steve.\n" + HIDDEN));
        // A UUID string works as the target as well as a name.
        assertTrue(run("as Ann nightvision off " + uuid("Steve"), "effects Steve").contains("disabled for Steve.\nSteve: no night vision"));
        assertTrue(run("as Steve nightvision on Ann").contains("You don't have permission"));
        // Under the default config, even the console cannot force the effect on a player without
        // the use node.
        assertTrue(run("nightvision on Alex").contains("Alex may not keep night vision."));
        assertTrue(run("nightvision on Bob").contains("Player Bob was not found."));
        // For an offline player the state is stored, and the reply says it applies on the next
        // join.
        assertTrue(run("quit Steve", "nightvision on Steve").contains("enabled for Steve; it applies when they join."));
    }

    @Test
    void playerNameAloneTogglesForAdminsOnly() {
        run("join Steve nightvision.use", "join Alex nightvision.use");
        // From the console, a player name alone toggles that player.
        assertTrue(run("nightvision Steve", "effects Steve").contains("Night vision enabled for Steve.\n" + HIDDEN));
        assertTrue(run("nightvision Steve").contains("Night vision disabled for Steve."));
        // Without the admin node, a name in first place is read as an unknown subcommand, not as a
        // target.
        assertTrue(run("as Alex nightvision Steve").contains("[Alex] §r§cUnknown subcommand."));
    }

    @Test
    void statusShowsOwnAndOtherPlayersState() {
        run("join Steve nightvision.use", "join Alex");
        assertTrue(run("as Steve nightvision status").contains("Your night vision is disabled."));
        run("as Steve nightvision on");
        assertTrue(run("as Steve nightvision status").contains("Your night vision is enabled."));
        assertTrue(run("nightvision status Steve").contains("Night vision of Steve is enabled."));
        assertTrue(run("as Alex nightvision status Steve").contains("You don't have permission"));
        // After Steve quits, his stored state is still reported, marked offline.
        assertTrue(run("quit Steve", "nightvision status Steve").contains("Night vision of Steve (offline) is enabled."));
    }

    @Test
    void reloadRereadsConfigReschedulesAndReapplies() throws Exception {
        // No tick runs between this respawn and the effects check after the reload. So the effect
        // seen there was put back by the reload, not by the respawn task.
        run("join Steve nightvision.use", "as Steve nightvision", "respawn Steve");
        // The interval drops from 200 to 20 ticks. The revoke check below relies on this.
        assertTrue(reconfigure("refresh-interval-ticks: 200", "refresh-interval-ticks: 20").contains("NightVision reloaded."));
        assertEquals(HIDDEN + "\n", run("effects Steve"));
        // Gold markup in the enabled word shows up in the next status as §r§6ON, so the messages
        // were rebuilt from the new file.
        reconfigure("enabled: \"enabled\"", "enabled: \"<gold>ON\"");
        assertTrue(run("as Steve nightvision status").contains("Your night vision is §r§6ON"));
        // Only 20 ticks pass, fewer than the old 200, so this warning shows the refresh was
        // rescheduled at the new interval.
        assertTrue(run("revoke Steve nightvision.use", "tick 20").contains("no longer have permission"));
        // reload needs a node of its own; the use node alone is refused.
        assertTrue(run("as Steve nightvision reload").contains("You don't have permission"));
    }

    @Test
    void tabCompletionFollowsPermissions() {
        run("join Steve nightvision.use", "join Alex");
        // The console gets the online names and every subcommand, listed in string order, so
        // capitals come first.
        assertEquals("completions: Alex, Steve, off, on, reload, status\n", run("tab console nightvision "));
        // With only the use node, Steve gets neither player names nor reload.
        assertEquals("completions: off, on, status\n", run("tab Steve nightvision "));
        assertEquals("completions: status\n", run("tab Alex nightvision st"));
        // After on, the lower-case s still completes to Steve.
        assertEquals("completions: Steve\n", run("tab Alex nightvision on s"));
    }

    @Test
    void joinRestoresOrDeniesTheStoredStateAndAppliesTheDefault() throws Exception {
        run("join Steve nightvision.use", "join Alex nightvision.use", "as Steve nightvision", "as Alex nightvision");
        restart();
        assertTrue(run("join Steve nightvision.use", "effects Steve").endsWith(HIDDEN + "\n"));
        // Alex rejoins without the use node, so his stored enabled state is refused with a red
        // message.
        assertTrue(run("join Alex", "effects Alex").contains("[Alex] §r§cYour night vision was not restored"));
        // After the node is granted again Alex is still off, so the refusal also cleared the
        // stored state.
        assertTrue(run("grant Alex nightvision.use", "nightvision status Alex").contains("is disabled."));

        // With default-join-enabled true, a first-time player gets the effect only if they hold
        // the use node: Bob does and Carl does not.
        reconfigure("default-join-enabled: false", "default-join-enabled: true");
        assertTrue(run("join Bob nightvision.use", "effects Bob").contains("Bob: night vision, duration infinite"));
        assertTrue(run("join Carl", "effects Carl").contains("Carl: no night vision"));
    }

    @Test
    void refreshDisablesAPlayerWhoLostTheUseNode() {
        run("join Steve nightvision.use", "as Steve nightvision", "revoke Steve nightvision.use");
        // With the default 200-tick interval, 199 ticks print nothing and the 200th refresh turns
        // Steve's effect off.
        assertEquals("", run("tick 199"));
        assertTrue(run("tick 1", "effects Steve").contains("[Steve] §r§cYour night vision was turned off"));
        assertTrue(run("effects Steve").contains("Steve: no night vision"));
    }

    @Test
    void respawnBringsTheEffectBackATickLater() {
        run("join Steve nightvision.use", "as Steve nightvision");
        // Right after the respawn the effect is gone; one tick later the scheduled reapply has
        // run.
        assertTrue(run("respawn Steve", "effects Steve").contains("Steve: no night vision"));
        assertEquals(HIDDEN + "\n", run("tick 1", "effects Steve"));
    }

    @Test
    void ownPotionIsPutBackWithItsRemainingTime() {
        // Steve first drinks a 600-tick night vision potion at amplifier 1, which the plugin's
        // effect then replaces.
        run("join Steve nightvision.use", "give Steve 600 1", "as Steve nightvision");
        assertEquals(HIDDEN + "\n", run("effects Steve"));
        // Turning off restores the potion with its particles and icon. The pattern accepts 590 to
        // 600 because time may pass between the backup and the restore.
        assertTrue(run("as Steve nightvision", "effects Steve")
                .matches("(?s).*Steve: night vision, duration (59\\d|600), amplifier 1, ambient false, particles true, icon true\n"));
    }

    @Test
    void statesAreWrittenAfterEachChangeAndSurviveARestart() throws Exception {
        Path data = dataFolder().resolve("data.yml");
        run("join Steve nightvision.use", "as Steve nightvision");
        YamlConfiguration stored = YamlConfiguration.loadConfiguration(data.toFile());
        // The state sits under players.<uuid> with enabled and origin; a player's own toggle
        // records SELF.
        assertTrue(stored.getBoolean("players." + uuid("Steve") + ".enabled", false));
        assertEquals("SELF", stored.getString("players." + uuid("Steve") + ".origin", null));

        run("stop");
        // With the plugin stopped, an entry is appended under players whose two-space indent nests
        // it there and whose key is not a UUID.
        Files.writeString(data, Files.readString(data) + "  not-a-uuid:\n    enabled: true\n");
        List<String> warnings = new ArrayList<>();
        // The handler collects every record the plugin logger publishes during the restart.
        plugin.getLogger().addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                warnings.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        restart();
        // Exactly one record: the bad key is skipped with a warning and the valid entry loads
        // silently.
        assertEquals(List.of("Skipping invalid UUID in data.yml: not-a-uuid"), warnings);
        // The first printed line is skipped so that the effects line is compared on its own.
        assertEquals(HIDDEN + "\n", run("join Steve nightvision.use", "effects Steve").lines().skip(1).findFirst().get() + "\n");
    }

    @Test
    void messagesTurnMarkupIntoCodesAndEscapeNames() {
        // Markup and a trailing backslash in a player name are printed as plain text inside the
        // red message.
        assertEquals("[console] §r§cPlayer <red>Bob\\ was not found.\n", run("nightvision on <red>Bob\\"));
        // No raw tag from the message templates reaches the player.
        assertFalse(run("join Steve nightvision.use", "as Steve nightvision").contains("<green>"));
    }
}
