/*
 * Tests the plugin by driving a server through text console scripts and searching the returned
 * output for expected lines. Each test must call start before anything else, because start creates
 * the Console that run and the test body use through the shared server field. Scripts are plain
 * newline-separated commands. The archer helper builds one that joins a player, fills slots 0 to 2
 * with bow, arrows and torches, moves and turns the player, then right-clicks, so the arrows sit
 * right after the bow and the torch right after them.
 */
package me.LorleRo.torchArrow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.craftbukkit.Console;
import org.junit.jupiter.api.Test;

/**
 * 001's jobs, played through the stand-in server's console.
 */
class TorchArrowTest {

    /**
     * Relative path, so it resolves against the working directory; start clears it and the config
     * test reads it back.
     */
    private static final File FOLDER = new File("plugins/TorchArrow");
    private Console server;

    /** Starts the server on a fresh data folder, with this config.yml when one is given. */
    private String start(String config) throws Exception {
        // mkdirs lets the write below succeed on a first run, and deleting config.yml keeps a file
        // from an earlier test from leaking in, so a null config leaves the plugin to write its
        // defaults.
        FOLDER.mkdirs();
        new File(FOLDER, "config.yml").delete();
        if (config != null) {
            Files.writeString(new File(FOLDER, "config.yml").toPath(), config);
        }
        // A new Console per test means no players, blocks or arrows carry over; start returns the
        // startup log that the first test compares exactly.
        server = new Console(getClass().getClassLoader());
        return server.start();
    }

    /** A player with a bow in slot 0, arrows in 1 and the torch in 2, standing and facing as given, who right-clicks. */
    private static String archer(String name, String torch, String at) {
        // With 10 arrows and 5 torches, one torch shot should leave the inventory showing x9 and
        // x4.
        return "join " + name + "\ngive " + name + " 0 BOW 1\ngive " + name + " 1 ARROW 10\ngive " + name + " 2 " + torch
                + " 5\ntp " + name + " " + at + "\nclick " + name + "\n";
    }

    /**
     * Each expected line must appear followed by a newline, so "light 1" cannot match inside
     * "light 15"; the full output is returned for extra checks.
     */
    private String run(String lines, String... expected) {
        String out = server.run(lines);
        for (String line : expected) {
            assertTrue(out.contains(line + "\n"), "no \"" + line + "\" in:\n" + out);
        }
        return out;
    }

    @Test
    void startWritesTheDefaultConfigAndStopLogsDisabled() throws Exception {
        assertEquals("INFO TorchArrow v0.4 - Plugin Enabled.\n", start(null));
        String config = Files.readString(new File(FOLDER, "config.yml").toPath());
        assertTrue(config.startsWith("#INSTRUCTIONS\n#\n#arrowGlowIntensity:"), config);
        // The defaults must come last and in this order; a reordered or renamed key fails here.
        assertTrue(config.endsWith("arrowGlowIntensity: 15\narrowGlowFalloff: 3\nallowBlockMelt: false\nspawnTorch: true\nbowDelay: 1000\n"), config);
        assertEquals("INFO TorchArrow v0.4 disabled.\n", server.run("stop"));
    }

    @Test
    void startClampsIntensityTo15AndFalloffTo1() throws Exception {
        // Intensity 20 is clamped to 15 and falloff 0 to 1, so block 7 east of the shot, seven
        // steps away, expects 15 - 7 = 8.
        start("arrowGlowIntensity: 20\narrowGlowFalloff: 0\n");
        run(archer("bob", "TORCH", "0 64 0 east") + "block 0 65 0\nblock 7 65 0", "0 65 0 AIR data 0 light 15", "7 65 0 AIR data 0 light 8");
    }

    @Test
    void shotTakesArrowAndTorchAndItsLightFollowsTheArrow() throws Exception {
        start(null);
        // Solid stone below and the ice at 2 66 0 both expect light 0; the ice is also expected to
        // stay ice, since allowBlockMelt defaults to false.
        run("set 2 66 0 ICE\n" + archer("bob", "TORCH", "0 64 0 east") + "inv bob\nblock 0 65 0\nblock 2 66 1\nblock 6 65 0\nblock 0 63 0\nblock 2 66 0",
                "cancelled", "1 ARROW x9", "2 TORCH x4", "0 65 0 AIR data 0 light 15", "2 66 1 AIR data 0 light 11",
                "6 65 0 AIR data 0 light 0", "0 63 0 STONE data 0 light 0", "2 66 0 ICE data 0 light 0");
        // The task relights every 2 ticks: after 7 ticks the light is centred on block 6.
        run("tick 7\nblock 6 65 0\nblock 1 65 0\nblock 0 65 0", "6 65 0 AIR data 0 light 15", "1 65 0 AIR data 0 light 10",
                "0 65 0 AIR data 0 light 0");
        // cal's arrow takes over blocks that bob's still lights; once both are gone, none stays lit.
        run(archer("cal", "TORCH", "0 64 1 east") + "tick 110\nblock 2 65 0\nblock 5 65 0", "2 65 0 AIR data 0 light 0", "5 65 0 AIR data 0 light 0");
    }

    @Test
    void aShotWithinTheBowDelayIsCancelledAndFiresNothing() throws Exception {
        // A 300 ms delay is short enough to wait out with the sleep below.
        start("bowDelay: 300\n");
        run(archer("bob", "TORCH", "0 64 0 east"));
        String out = run("click bob\ninv bob\narrows", "cancelled", "1 ARROW x9");
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the exact
        // count of "arrow " entries: only the first shot spawned an arrow.
        assertEquals(1, out.split("arrow ", -1).length - 1, out);
        // 350 ms passes the 300 ms delay, so this click fires and takes a second arrow.
        Thread.sleep(350);
        run("click bob\ninv bob", "1 ARROW x8");
    }

    @Test
    void rightClickOnAChestWithTheBowUsesTheChest() throws Exception {
        start(null);
        // The click targets the chest's block; "item use denied" with 10 arrows left means no shot
        // was fired.
        String out = run("set 2 64 0 CHEST\njoin bob\ngive bob 0 BOW 1\ngive bob 1 ARROW 10\ngive bob 2 TORCH 5\nclick bob 2 64 0\ninv bob\narrows", "item use denied", "1 ARROW x10");
        assertFalse(out.contains("arrow "), out);
    }

    @Test
    void landingPutsTheLightBackAndLeavesATorchWhereItCanHold() throws Exception {
        start(null);
        // Each archer stands 10 blocks further along z, so the landings and lights do not overlap;
        // floor shoots down, chest and water check dropping, and red checks the redstone torch.
        run("set -3 65 10 STONE\nset 3 65 20 STONE\nset -3 65 30 STONE\nset -2 65 30 WATER\nset -3 65 40 CHEST\nset -3 65 50 STONE\n"
                + archer("floor", "TORCH", "0 64 0 down") + archer("wall", "TORCH", "0 64 10 west") + archer("inside", "TORCH", "0 64 20 east")
                + archer("water", "TORCH", "0 64 30 west") + archer("chest", "TORCH", "0 64 40 west") + archer("red", "REDSTONE_TORCH_ON", "0 64 50 west"));
        String out = run("tick 6\nblock 0 64 0\nblock -2 65 10\nblock -1 65 10\nblock 3 65 19\nblock -2 65 40\nblock -2 65 50\narrows",
                "0 64 0 TORCH data 5 light 0", "-2 65 10 TORCH data 0 light 0", "-1 65 10 AIR data 0 light 0", "3 65 19 TORCH data 0 light 0",
                "drop TORCH x1 at -2 65 30", "drop TORCH x1 at -2 65 40", "-2 65 40 AIR data 0 light 0", "-2 65 50 REDSTONE_TORCH_ON data 0 light 0");
        // No arrow is left stuck, because each landed torch arrow is removed after its torch is
        // placed or dropped.
        assertFalse(out.contains(" stuck"), out);
    }

    @Test
    void withoutSpawnTorchTheArrowStaysAndNothingIsPlaced() throws Exception {
        start("spawnTorch: false\n");
        // With spawnTorch off, the arrow stays stuck beside the stone it hit, and the blocks it
        // lit go back to 0.
        run("set -3 65 0 STONE\n" + archer("bob", "TORCH", "0 64 0 west") + "tick 6\narrows\nblock -2 65 0\nblock -1 65 0",
                "hit -3 65 0", "at -2 65 0 stuck", "-2 65 0 AIR data 0 light 0", "-1 65 0 AIR data 0 light 0");
    }

    @Test
    void aPlainArrowKnocksOffATorchInItsBlockOrNorthOfIt() throws Exception {
        start(null);
        // The shoot command fires a plain arrow; b's torch at z 9 is a neighbour of the block b's
        // arrow reaches at z 10, so that case covers the knocked-off neighbour.
        run("set -3 65 0 STONE\nset -2 65 0 TORCH\nset -3 65 10 STONE\nset -2 65 9 REDSTONE_TORCH_ON\n"
                + "join a\ngive a 0 BOW 1\ngive a 1 ARROW 1\ntp a 0 64 0 west\nshoot a\njoin b\ngive b 0 BOW 1\ngive b 1 ARROW 1\ntp b 0 64 10 west\nshoot b\n"
                + "tick 3\nblock -2 65 0\nblock -2 65 9", "drop TORCH x1 at -2 65 0", "drop REDSTONE_TORCH_ON x1 at -2 65 9",
                "-2 65 0 AIR data 0 light 0", "-2 65 9 AIR data 0 light 0");
    }

    @Test
    void allowBlockMeltMeltsIceAndSnowInTheLitCube() throws Exception {
        start("allowBlockMelt: true\n");
        // Melted ice becomes water and keeps a light level, while snow and snow blocks turn to air
        // with a smoke effect.
        run("set 2 66 0 ICE\nset 1 65 1 SNOW\nset 0 66 2 SNOW_BLOCK\n" + archer("bob", "TORCH", "0 64 0 east") + "block 2 66 0\nblock 1 65 1\nblock 0 66 2",
                "effect SMOKE at 1 65 1", "effect SMOKE at 0 66 2", "2 66 0 WATER data 0 light 12", "1 65 1 AIR data 0 light 13", "0 66 2 AIR data 0 light 12");
    }

    @Test
    void aPlayerWhoDisabledTorchArrowsAndQuitsComesBackEnabled() throws Exception {
        start(null);
        // Rejoining after quit resets the switch, so dan's shot is cancelled and takes an arrow.
        run("join dan\ncmd dan torcharrow disable\nquit dan\n" + archer("dan", "TORCH", "0 64 0 east") + "inv dan", "cancelled", "1 ARROW x9");
    }

    @Test
    void torcharrowDisableAndEnableSwitchTorchArrowsForThePlayer() throws Exception {
        start(null);
        // Disabled, the click leaves the inventory untouched.
        run("join bob\ngive bob 0 BOW 1\ngive bob 1 ARROW 10\ngive bob 2 TORCH 5\ncmd bob torcharrow disable\nclick bob\ninv bob",
                "[bob] Torch arrows disabled!", "1 ARROW x10");
        // "ENABLE" shows the argument is matched without case; a bare command and one with an
        // extra word both print the usage line.
        run("cmd bob torcharrow ENABLE\nclick bob\ninv bob\ncmd bob torcharrow\ncmd bob torcharrow enable now",
                "[bob] Torch arrows enabled!", "cancelled", "1 ARROW x9", "[bob] /torcharrow enable|disable");
    }
}
