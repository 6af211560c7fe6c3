/*
 * Checks the pieces the plugin's jobs rest on, one at a time: the markup formatter alone, settings
 * read from an in-memory configuration, messages after config edits, the repository over a
 * hand-written data.yml, and the effect-backup and permission rules through console lines.
 */
package me.andre.nightvision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import me.andre.nightvision.config.PluginSettings;
import me.andre.nightvision.message.MiniMessageFormatter;
import me.andre.nightvision.model.StateOrigin;
import me.andre.nightvision.model.StoredNightVisionState;
import me.andre.nightvision.persistence.YamlNightVisionRepository;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/**
 * The rules that the jobs rest on, part by part.
 */
class NightVisionRulesTest extends PluginTestSupport {

    private final MiniMessageFormatter formatter = new MiniMessageFormatter();

    @Test
    void formatterTurnsColorsIntoCodes() {
        // A named color becomes §r and one code. A hex color becomes §r§x followed by a § before
        // each of its six digits, here §f§f§8§8§0§0. The color: and colour: forms name colors too.
        assertEquals("§r§ca§r§x§f§f§8§8§0§0b§r§9c§r§ed", formatter.format("<red>a<#FF8800>b<color:blue>c<colour:yellow>d"));
    }

    @Test
    void formatterClosesDecorationsAndTheirAliasesBackToTheStyleBefore() {
        // A decoration adds its code to the current style, and its closing tag goes back to the
        // style before it: after </u></bold>, d is again just §r§c. The aliases u, i and st act
        // like the full names.
        assertEquals("§r§ca§r§c§lb§r§c§l§nc§r§cd§r§c§m§oe§r§cf",
                formatter.format("<red>a<bold>b<u>c</u></bold>d<i><st>e</st></i>f"));
        // </bold> closes an open <b>, and a second </bold> with nothing open adds nothing.
        assertEquals("§r§6a§r§6§lb§r§6c", formatter.format("<gold>a<b>b</b>c</bold>"));
    }

    @Test
    void formatterResetsAndBreaksLines() {
        // <reset> writes a bare §r and drops the open color, so the later </red> finds nothing to
        // close. <newline> is a line break, after which gold starts fresh.
        assertEquals("§r§c§la§rb\n§r§6c", formatter.format("<red><bold>a<reset>b</red><newline><gold>c"));
        // A style with no text before the break prints nothing there and is applied to the first
        // text on the next line.
        assertEquals("\n§r§cx", formatter.format("<red><newline>x"));
    }

    @Test
    void formatterKeepsEscapedUnknownAndMalformedTagsAsText() {
        // After an escaped <, tags that are unknown, empty, carry an unknown color name or a
        // non-hex digit, or are left unclosed all stay literal. Only a bare §r is written before
        // the text.
        assertEquals("§r<red>a <foo>b <>c <color:nope>d <#12345g>e <red f\\",
                formatter.format("\\<red>a <foo>b <>c <color:nope>d <#12345g>e <red f\\"));
    }

    @Test
    void settingsRaiseTheRefreshIntervalAndPositiveDurations() {
        YamlConfiguration config = new YamlConfiguration();
        config.set("effect.refresh-interval-ticks", 5);
        config.set("effect.duration-ticks", 30);
        PluginSettings settings = PluginSettings.fromConfig(config);
        // An interval of 5 is raised to 20, and a duration of 30 to 60.
        assertEquals(20, settings.effectRefreshIntervalTicks());
        assertEquals(60, settings.effectDurationTicks());

        config.set("effect.duration-ticks", 0);
        // A duration of 0 is kept as 0 rather than raised.
        assertEquals(0, PluginSettings.fromConfig(config).effectDurationTicks());
    }

    @Test
    void messagesTakeThePrefixAndABlankOrMissingMessage() throws Exception {
        // plain strips the § codes, so only the bracketed prefix and the message text are compared
        // once the prefix is turned on.
        assertEquals("[console] [NightVision] NightVision reloaded.\n",
                plain(reconfigure("prefix:\n  enabled: false", "prefix:\n  enabled: true")));
        // A message of a single space prints nothing at all.
        assertEquals("", reconfigure("reloaded: \"<green>NightVision reloaded.\"", "reloaded: \" \""));
        // With the key removed, a red notice names its path, and the prefix turned on in the first
        // step is still there.
        assertEquals("[console] §r§7[§r§6NightVision§r§7]§r §r§cMissing message: messages.reloaded\n",
                reconfigure("  reloaded: \" \"\n", ""));
    }

    @Test
    void repositorySkipsKeysThatAreNoUuidAndReadsAnUnknownOriginAsSelf() throws Exception {
        UUID steve = uuid("Steve");
        // Key 12 is not a UUID and is skipped, and origin owner is not a known origin.
        Files.writeString(dataFolder().resolve("data.yml"),
                "players:\n  12:\n    enabled: true\n  " + steve + ":\n    enabled: true\n    origin: owner\n");
        Map<UUID, StoredNightVisionState> states = new YamlNightVisionRepository(plugin).load();
        assertEquals(1, states.size());
        assertEquals(StateOrigin.SELF, states.get(steve).origin());
    }

    @Test
    void turningOffLeavesAnotherSourcesNightVisionAndDropsAnExpiredBackup() throws Exception {
        // Steve's own 600-tick potion is backed up when he turns the effect on. A 300-tick potion
        // at amplifier 2 then arrives while the plugin's effect is active.
        run("join Steve nightvision.use", "give Steve 600 1", "as Steve nightvision", "give Steve 300 2");
        // Turning off keeps that newer effect instead of restoring the backup or removing it.
        assertTrue(run("as Steve nightvision", "effects Steve").contains("Steve: night vision, duration 300, amplifier 2"));

        run("give Steve 1 0", "as Steve nightvision");
        // The backup lasted one tick, 50 ms, so after 120 ms it has expired and turning off
        // removes the effect outright.
        Thread.sleep(120);
        assertTrue(run("as Steve nightvision", "effects Steve").contains("Steve: no night vision"));
    }

    @Test
    void bypassAndAdminForceWithItsSettingOutlastTheLossOfTheUseNode() throws Exception {
        run("join Steve nightvision.use nightvision.bypass.permissionloss", "join Alex nightvision.use",
                "as Steve nightvision", "nightvision on Alex", "revoke Steve nightvision.use", "revoke Alex nightvision.use");
        String refresh = run("tick 200", "effects Steve");
        // The refresh turns off only Alex, who was forced by the console; Steve's bypass node
        // keeps his effect on.
        assertTrue(refresh.contains("[Alex] §r§cYour night vision was turned off") && !refresh.contains("[Steve]"));
        assertTrue(refresh.contains(NightVisionJobsTest.HIDDEN));

        reconfigure("persists-without-use-permission: false", "persists-without-use-permission: true");
        run("nightvision on Alex");
        // With persists-without-use-permission true, the console's forced effect survives the
        // refresh.
        assertTrue(run("tick 200", "effects Alex").contains("Alex: night vision, duration infinite"));
        run("as Alex nightvision off", "nightvision on Alex");
        // Even after a fresh force, Alex can still turn the effect off himself.
        assertTrue(run("as Alex nightvision off").contains("[Alex] §r§eNight vision disabled."));
    }
}
