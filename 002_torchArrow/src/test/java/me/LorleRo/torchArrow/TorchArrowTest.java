/*
 * Tests the plugin by feeding console scripts to a server and checking its output for expected
 * lines, as well as the config.yml it writes. Compared with the plain shooter set-up, the archer
 * helper here inserts perm lines before the click, so a shot can run with permission nodes
 * switched on or off. The tests cover block-step and smooth lighting, shot delay, torch placement
 * per permission, melting, burning, and the enable, disable and reload commands. start must come
 * first in each test, since it creates the Console in the shared server field that run reads.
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
 * 002's jobs, played through the stand-in server's console.
 */
class TorchArrowTest {

    /**
     * The same folder that start resets and the reload test edits while the server is running.
     */
    private static final File FOLDER = new File("plugins/TorchArrow");
    private Console server;

    /** Starts the server on a fresh data folder, with this config.yml when one is given. */
    private String start(String config) throws Exception {
        // The folder may not exist on a first run; the old config.yml is deleted so a null
        // argument makes the plugin write a fresh default file.
        FOLDER.mkdirs();
        new File(FOLDER, "config.yml").delete();
        if (config != null) {
            Files.writeString(new File(FOLDER, "config.yml").toPath(), config);
        }
        // A new Console each time, so no earlier test's world or players remain.
        server = new Console(getClass().getClassLoader());
        return server.start();
    }

    /** A player with a bow in slot 0, arrows in 1 and the torch in 2, standing and facing as given, and these permissions set. */
    private static String archer(String name, String torch, String at, String... denied) {
        // The arrows and torches fill the two slots after the bow.
        String lines = "join " + name + "\ngive " + name + " 0 BOW 1\ngive " + name + " 1 ARROW 10\ngive " + name + " 2 " + torch
                + " 5\ntp " + name + " " + at + "\n";
        // Each entry is a node followed by a value, for example "torcharrow.melt false" or
        // "torcharrow.disable true", and it is applied before the click so it affects that shot.
        for (String node : denied) {
            lines += "perm " + name + " " + node + "\n";
        }
        return lines + "click " + name + "\n";
    }

    /**
     * The trailing newline in the match stops a value such as "light 1" from passing inside "light
     * 12".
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
        assertEquals("INFO TorchArrow v0.6 - Plugin Enabled.\n", start(null));
        String config = Files.readString(new File(FOLDER, "config.yml").toPath());
        assertTrue(config.startsWith("#INSTRUCTIONS\n#\n#arrowGlowIntensity:"), config);
        // Checks the order of every default key, including the smooth-lighting and burn settings.
        assertTrue(config.endsWith("arrowGlowIntensity: 15\narrowGlowFalloff: 3\nsmoothLighting: false\narrowBurnChance: 1.0\n"
                + "arrowBurnDuration: 3\nbowDelay: 1000\n"), config);
        assertEquals("INFO TorchArrow v0.6 disabled.\n", server.run("stop"));
    }

    @Test
    void startClampsIntensityTo15AndFalloffTo1() throws Exception {
        // After clamping, falloff 1 gives 15 - 7 = 8 seven blocks away.
        start("arrowGlowIntensity: 20\narrowGlowFalloff: 0\n");
        run(archer("bob", "TORCH", "0 64 0 east") + "block 0 65 0\nblock 7 65 0", "0 65 0 AIR data 0 light 15", "7 65 0 AIR data 0 light 8");
    }

    @Test
    void shotTakesArrowAndTorchAndItsLightFallsOffByBlockSteps() throws Exception {
        start(null);
        // Expected values drop by one per block step from 0 65 0: 1 66 1 is three steps and reads
        // 12, 5 65 0 is five and reads 10, and 6 65 0 is outside the lit area.
        run(archer("bob", "TORCH", "0 64 0 east") + "inv bob\nblock 0 65 0\nblock 1 66 1\nblock 5 65 0\nblock 6 65 0",
                "cancelled", "1 ARROW x9", "2 TORCH x4", "0 65 0 AIR data 0 light 15", "1 66 1 AIR data 0 light 12",
                "5 65 0 AIR data 0 light 10", "6 65 0 AIR data 0 light 0");
        // After 7 ticks the light has moved to block 6, and the starting block has gone dark.
        run("tick 7\nblock 6 65 0\nblock 0 65 0", "6 65 0 AIR data 0 light 15", "0 65 0 AIR data 0 light 0");
        // cal's arrow takes over blocks that bob's still lights; once both are gone, none stays lit.
        run(archer("cal", "TORCH", "0 64 1 east") + "tick 110\nblock 2 65 0\nblock 5 65 0", "2 65 0 AIR data 0 light 0", "5 65 0 AIR data 0 light 0");
    }

    @Test
    void smoothLightingFallsOffByStraightDistance() throws Exception {
        start("smoothLighting: true\n");
        // Here the straight-line distance counts: 1 66 1 is about 1.7 blocks away and reads 12, 5
        // 65 0 is 5 away and reads 7, and 5 70 5 is about 8.7 away and reads 1.
        run(archer("bob", "TORCH", "0 64 0 east") + "block 1 66 1\nblock 5 65 0\nblock 5 70 5",
                "1 66 1 AIR data 0 light 12", "5 65 0 AIR data 0 light 7", "5 70 5 AIR data 0 light 1");
    }

    @Test
    void aShotWithinTheBowDelayIsCancelledAndFiresNothing() throws Exception {
        start("bowDelay: 300\n");
        run(archer("bob", "TORCH", "0 64 0 east"));
        String out = run("click bob\ninv bob\narrows", "cancelled", "1 ARROW x9");
        // The -1 limit keeps trailing empty pieces, so the count is exact: the click during the
        // delay spawned no second arrow.
        assertEquals(1, out.split("arrow ", -1).length - 1, out);
        Thread.sleep(350);
        // After waiting past the delay, the click takes a second arrow.
        run("click bob\ninv bob", "1 ARROW x8");
    }

    @Test
    void rightClickOnALeverWithTheBowUsesTheLever() throws Exception {
        start(null);
        // A lever counts as an interactive block, so the bow's use is denied and no arrow is
        // fired.
        String out = run("set 2 64 0 LEVER\njoin bob\ngive bob 0 BOW 1\ngive bob 1 ARROW 10\ngive bob 2 TORCH 5\nclick bob 2 64 0\ninv bob\narrows",
                "item use denied", "1 ARROW x10");
        assertFalse(out.contains("arrow "), out);
    }

    @Test
    void landingLeavesATorchOnlyWithTheTorchPermissionOfItsType() throws Exception {
        start(null);
        // red lacks the torch node but still places its redstone torch; none lacks the redstone
        // node, so its arrow stays stuck and its light is cleared.
        run("set -3 65 0 STONE\nset -3 65 10 STONE\nset -3 65 20 STONE\nset -3 65 30 STONE\nset -3 65 40 STONE\nset -2 65 40 WATER\n"
                + archer("torch", "TORCH", "0 64 0 west")
                + archer("red", "REDSTONE_TORCH_ON", "0 64 10 west", "torcharrow.torch false") + archer("none", "REDSTONE_TORCH_ON", "0 64 20 west", "torcharrow.redstone false")
                + archer("floor", "TORCH", "0 64 30 down") + archer("water", "TORCH", "0 64 40 west"));
        String out = run("tick 6\nblock -2 65 0\nblock -2 65 10\nblock -2 65 20\nblock -1 65 20\nblock 0 64 30\narrows",
                "-2 65 0 TORCH data 0 light 0", "-2 65 10 REDSTONE_TORCH_ON data 0 light 0", "-2 65 20 AIR data 0 light 0",
                "-1 65 20 AIR data 0 light 0", "0 64 30 TORCH data 5 light 0", "drop TORCH x1 at -2 65 40", "at -2 65 20 stuck");
        // Only none's arrow stays stuck; each other landed arrow is removed.
        assertEquals(1, out.split(" stuck", -1).length - 1, out);
    }

    @Test
    void aPlainArrowKnocksOffATorchInItsBlockOrNorthOfIt() throws Exception {
        start(null);
        // A REDSTONE_TORCH_OFF block is expected to drop as REDSTONE_TORCH_ON.
        run("set -3 65 0 STONE\nset -2 65 0 TORCH\nset -3 65 10 STONE\nset -2 65 9 REDSTONE_TORCH_OFF\n"
                + "join a\ngive a 0 BOW 1\ngive a 1 ARROW 1\ntp a 0 64 0 west\nshoot a\njoin b\ngive b 0 BOW 1\ngive b 1 ARROW 1\ntp b 0 64 10 west\nshoot b\n"
                + "tick 3\nblock -2 65 0\nblock -2 65 9", "drop TORCH x1 at -2 65 0", "drop REDSTONE_TORCH_ON x1 at -2 65 9",
                "-2 65 0 AIR data 0 light 0", "-2 65 9 AIR data 0 light 0");
    }

    @Test
    void meltingNeedsTheMeltPermission() throws Exception {
        start(null);
        // Without the melt node, cold's ice stays ice with light 0, while bob's ice turns to water
        // lit at 12.
        run("set 2 66 0 ICE\nset 1 65 1 SNOW\nset 2 66 10 ICE\n" + archer("bob", "TORCH", "0 64 0 east")
                + archer("cold", "TORCH", "0 64 10 east", "torcharrow.melt false") + "block 2 66 0\nblock 1 65 1\nblock 2 66 10",
                "effect SMOKE at 1 65 1", "2 66 0 WATER data 0 light 12", "1 65 1 AIR data 0 light 13", "2 66 10 ICE data 0 light 0");
    }

    @Test
    void aPlayerWhoDisabledTorchArrowsAndQuitsComesBackEnabled() throws Exception {
        start(null);
        run("join dan\ncmd dan torcharrow disable\nquit dan\n" + archer("dan", "TORCH", "0 64 0 east") + "inv dan", "cancelled", "1 ARROW x9");
    }

    @Test
    void torcharrowDisablePermissionKeepsTorchArrowsOff() throws Exception {
        start(null);
        // The granted disable node makes enable refuse, and the click leaves all 10 arrows.
        run(archer("bob", "TORCH", "0 64 0 east", "torcharrow.disable true") + "cmd bob torcharrow enable\nclick bob\ninv bob",
                "[bob] TorchArrow: You don't have a permission to enable torch arrows!", "1 ARROW x10");
    }

    @Test
    void torcharrowEnableDisableAndReload() throws Exception {
        start(null);
        run("join bob\ngive bob 0 BOW 1\ngive bob 1 ARROW 10\ngive bob 2 TORCH 5\ncmd bob torcharrow disable\nclick bob\ninv bob",
                "[bob] TorchArrow: Torch arrows disabled!", "1 ARROW x10");
        // bob lacks the reload permission, so reload replies with the refusal message.
        run("cmd bob torcharrow enable\nclick bob\ninv bob\ncmd bob torcharrow\ncmd bob torcharrow reload",
                "[bob] TorchArrow: Torch arrows enabled!", "cancelled", "1 ARROW x9", "[bob] /torcharrow enable|disable|reload",
                "[bob] TorchArrow: You don't have a permission for that!");
        // Rewritten while the server runs, so only the reload below can apply the new intensity.
        Files.writeString(new File(FOLDER, "config.yml").toPath(), "arrowGlowIntensity: 5\n");
        // With intensity 5, the block one step away reads 4, and the block two steps away reads 0.
        run("join op op\ncmd op torcharrow reload\n" + archer("amy", "TORCH", "0 64 10 east") + "block 1 65 10\nblock 2 65 10",
                "[op] TorchArrow: Config reloaded!", "1 65 10 AIR data 0 light 4", "2 65 10 AIR data 0 light 0");
        // Reloading keeps the edited value rather than writing the defaults back over it.
        assertTrue(Files.readString(new File(FOLDER, "config.yml").toPath()).contains("arrowGlowIntensity: 5"));
    }

    @Test
    void aTorchArrowSetsThePlayerItHitsOnFire() throws Exception {
        start(null);
        // All three are hit for health 14; only amy burns, with 60 fire ticks (the default 3 s at
        // 20 ticks a second), because cold lacks the burn node and al fires a plain arrow.
        run("join amy\ntp amy 4 64 0 west\njoin ann\ntp ann 4 64 10 west\njoin ben\ntp ben 4 64 20 west\n"
                + archer("bob", "TORCH", "0 64 0 east") + archer("cold", "TORCH", "0 64 10 east", "torcharrow.burn false")
                + "join al\ngive al 0 BOW 1\ngive al 1 ARROW 1\ntp al 0 64 20 east\nshoot al\ntick 5\nplayer amy\nplayer ann\nplayer ben",
                "amy health 14 fire 60 at 4 64 0", "ann health 14 fire 0 at 4 64 10", "ben health 14 fire 0 at 4 64 20");
    }
}
