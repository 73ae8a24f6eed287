/*
 * Drives the whole plugin through text console commands, with one test per behaviour, and checks
 * the lines the server prints. Each test first calls start, which resets config.yml in
 * plugins/TorchArrow, may write a new one, and puts a fresh Console in the server field. run then
 * sends newline-separated commands and asserts that every expected line appears whole. archer
 * builds the commands that set up a shooter; here it ends them with a click, which fires. Tests
 * that sleep do so because delays are measured against real time.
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
 * 003's jobs, played through the stand-in server's console.
 */
class TorchArrowTest {

    /**
     * The path is relative to the working directory, so every test shares the same data folder,
     * and start resets only its config.yml.
     */
    private static final File FOLDER = new File("plugins/TorchArrow");
    /**
     * Replaced on each start call, so a test that starts twice carries on with the second server.
     */
    private Console server;

    /** Starts the server on a fresh data folder, with this config.yml when one is given. */
    private String start(String config) throws Exception {
        // Needed on the first run, when the folder does not exist yet.
        FOLDER.mkdirs();
        // Deleting first means start(null) leaves no file, so the plugin writes the jar's
        // defaults; otherwise a file left by an earlier test would change this test's settings.
        new File(FOLDER, "config.yml").delete();
        if (config != null) {
            Files.writeString(new File(FOLDER, "config.yml").toPath(), config);
        }
        server = new Console(getClass().getClassLoader());
        // Returns the startup output, which the first test compares exactly.
        return server.start();
    }

    /** A player with a bow in slot 0, the light source in 1 and arrows in 7, standing and facing as given, and these permissions set. */
    private static String archer(String name, String light, String at, String... perms) {
        // Slot 0 gets the bow, slot 1 five of the light source and slot 7 ten arrows; the tp line
        // takes x y z and a facing such as east, west or down.
        String lines = "join " + name + "\ngive " + name + " 0 BOW 1\ngive " + name + " 1 " + light + " 5\ngive " + name + " 7 ARROW 10\ntp " + name + " " + at + "\n";
        // Each entry is a node followed by its value, so "torcharrow.tArrow false" becomes "perm t
        // torcharrow.tArrow false".
        for (String node : perms) {
            lines += "perm " + name + " " + node + "\n";
        }
        // With the trailing click, every archer here shoots as soon as it is set up; tests then
        // add "tick N" to let the arrow fly.
        return lines + "click " + name + "\n";
    }

    /**
     * Each expected text must be followed by a newline, so "x4" cannot match "x40"; only presence
     * is checked, not the order of the lines.
     */
    private String run(String lines, String... expected) {
        String out = server.run(lines);
        for (String line : expected) {
            assertTrue(out.contains(line + "\n"), "no \"" + line + "\" in:\n" + out);
        }
        return out;
    }

    /**
     * split with limit -1 keeps trailing empty parts, so n occurrences give n+1 parts; "arrow a
     * arrow b" split on "arrow " gives three parts, so the count is 2; text is a regular
     * expression.
     */
    private static int count(String out, String text) {
        return out.split(text, -1).length - 1;
    }

    @Test
    void startWritesTheJarsDefaultsWithTheHeaderAndStopLogsDisabled() throws Exception {
        // The bowDelay given in the file is kept, and the jar's defaults are added after it in
        // order, behind the jar's instructions header.
        assertEquals("INFO TorchArrow v0.8 - Plugin Enabled.\n", start("bowDelay: 500\n"));
        String config = Files.readString(new File(FOLDER, "config.yml").toPath());
        assertTrue(config.startsWith("# INSTRUCTIONS\n# \n# arrowGlowIntensity:"), config);
        assertTrue(config.endsWith("bowDelay: 500\narrowGlowIntensity: 14\narrowGlowFalloff: 0\nspawnTorches: true\nsmoothLighting: true\n"
                + "arrowBurnChance: 1.0\narrowBurnDuration: 5\nrTorchArrowDmgMul: 0.5\ntorchArrowDmgMul: 1.25\nflareArrowDmgMul: 0.0\nflareGlowTime: 6\n"
                + "warningMsg: true\n"), config);
        // stop's output is exactly the disable log line.
        assertEquals("INFO TorchArrow v0.8 disabled.\n", server.run("stop"));
    }

    @Test
    void startClampsOutOfRangeValues() throws Exception {
        // Out-of-range values: intensity 20 must light bob's block at 15, falloff 9 must leave the
        // next block dark, multiplier -2 must deal 0 damage and burn duration -3 must leave amy
        // with fire 0.
        start("arrowGlowIntensity: 20\narrowGlowFalloff: 9\narrowBurnDuration: -3\ntorchArrowDmgMul: -2\n");
        // amy stands four blocks east in bob's line of fire, and five ticks are enough for the
        // arrow to reach her.
        run("join amy\ntp amy 4 64 0 west\n" + archer("bob", "TORCH", "0 64 0 east") + "block 0 65 0\nblock 1 65 0\ntick 5\nplayer amy",
                "0 65 0 AIR data 0 light 15", "1 65 0 AIR data 0 light 0", "hit amy for 0", "amy health 20 fire 0 at 4 64 0");
    }

    @Test
    void shotTakesTheLightSourceAndAnArrowAndItsLightFollowsTheArrow() throws Exception {
        start(null);
        // The shot uses one of five glowstone and one of ten arrows; light runs from 14 at the
        // launch block to 11 one block off the path, 6 five blocks ahead and 0 at six.
        run(archer("bob", "GLOWSTONE_DUST", "0 64 0 east") + "inv bob\nblock 0 65 0\nblock 1 66 1\nblock 5 65 0\nblock 6 65 0",
                "effect BOW_FIRE at 0 64 0", "1 GLOWSTONE_DUST x4", "7 ARROW x9", "0 65 0 AIR data 0 light 14", "1 66 1 AIR data 0 light 11",
                "5 65 0 AIR data 0 light 6", "6 65 0 AIR data 0 light 0");
        // Seven ticks later x 6 is at full 14 and the launch block has been put back to 0.
        run("tick 7\nblock 6 65 0\nblock 0 65 0", "6 65 0 AIR data 0 light 14", "0 65 0 AIR data 0 light 0");
        // cal's arrow takes over blocks that amy's lights behind it, amy's moves on and cal's lands: none stays lit.
        run("set -3 65 21 STONE\n" + archer("amy", "TORCH", "0 64 20 east") + "tick 4\n" + archer("cal", "TORCH", "-2 64 21 west") + "tick 1\nblock -2 65 20",
                "-2 65 20 AIR data 0 light 0");
    }

    @Test
    void eachLightArrowTypeNeedsItsPermission() throws Exception {
        start(null);
        // One archer per denied node, each 10 blocks apart in z, plus ok with every permission;
        // "arrows" lists the arrows in the world.
        String out = run(archer("t", "TORCH", "0 64 0 east", "torcharrow.tArrow false") + archer("r", "REDSTONE_TORCH_ON", "0 64 10 east", "torcharrow.rArrow false")
                + archer("f", "GLOWSTONE_DUST", "0 64 20 east", "torcharrow.fArrow false") + archer("e", "TORCH", "0 64 30 east", "torcharrow.enable false")
                + archer("ok", "REDSTONE_TORCH_ON", "0 64 40 east") + "arrows");
        // Only ok's arrow may exist, so a denied light type fires no arrow at all, not even a
        // plain one.
        assertEquals(1, count(out, "arrow "), out);
        assertTrue(out.contains("at 0 65 40 flying"), out);
    }

    @Test
    void withoutArrowsARightClickWithALightSourceWarnsWhenWarningMsgIsOn() throws Exception {
        start(null);
        // bob has no arrows, so the click plays CLICK2 and, with warningMsg at its default of
        // true, sends the warning.
        run("join bob\ngive bob 0 BOW 1\ngive bob 1 TORCH 5\nclick bob\narrows", "[bob] You are out of arrows!", "effect CLICK2 at 0 64 0");
        start("warningMsg: false\n");
        // With warningMsg false the same steps must print nothing at all, not even the sound
        // effect.
        assertEquals("", run("join bob\ngive bob 0 BOW 1\ngive bob 1 TORCH 5\nclick bob\narrows"));
    }

    @Test
    void aShotWithinTheBowDelayIsDeniedAndFiresNothing() throws Exception {
        // bowDelay 300 against a 350 ms sleep; archer's click fires the first shot, and the click
        // made right after it is denied.
        start("bowDelay: 300\n");
        run(archer("bob", "TORCH", "0 64 0 east"));
        // The denied shot leaves nine arrows and only the first arrow in the world.
        String out = run("click bob\ninv bob\narrows", "item use denied", "7 ARROW x9");
        assertEquals(1, count(out, "arrow "), out);
        // Real time is slept because the delay is measured by the clock, not in ticks.
        Thread.sleep(350);
        // Past the delay the shot goes through and takes a second arrow.
        run("click bob\ninv bob", "7 ARROW x8");
    }

    @Test
    void rightClickOnAFurnaceWithTheBowUsesTheFurnace() throws Exception {
        start(null);
        // Clicking the furnace block with the bow must deny the item use and keep all five arrows,
        // with no arrow or BOW_FIRE in the output.
        String out = run("set 2 64 0 FURNACE\njoin bob\ngive bob 0 BOW 1\ngive bob 1 TORCH 5\ngive bob 2 ARROW 5\nclick bob 2 64 0\ninv bob\narrows",
                "item use denied", "2 ARROW x5");
        assertFalse(out.contains("arrow ") || out.contains("BOW_FIRE"), out);
    }

    @Test
    void landingLeavesATorchWhereSpawnTorchesAndThePermissionOfItsTypeAllow() throws Exception {
        start(null);
        // Stone at x -3 stops each westbound arrow at x -2; red lacks only the torch node and
        // still leaves a redstone torch, none lacks it and leaves nothing, floor shoots down and
        // inside shoots east into the stone at 3 65 40.
        run("set -3 65 0 STONE\nset -3 65 10 STONE\nset -3 65 20 STONE\nset 3 65 40 STONE\n" + archer("torch", "TORCH", "0 64 0 west")
                + archer("red", "REDSTONE_TORCH_ON", "0 64 10 west", "torcharrow.torch false") + archer("none", "TORCH", "0 64 20 west", "torcharrow.torch false")
                + archer("floor", "TORCH", "0 64 30 down") + archer("inside", "REDSTONE_TORCH_ON", "0 64 40 east", "torcharrow.redstone false"));
        // The torch floor shot downward reads data 5, the others data 0, and none's and inside's
        // arrows stay stuck.
        String out = run("tick 6\nblock -2 65 0\nblock -2 65 10\nblock -2 65 20\nblock -1 65 20\nblock 0 64 30\nblock 3 65 39\narrows",
                "-2 65 0 TORCH data 0 light 0", "-2 65 10 REDSTONE_TORCH_ON data 0 light 0", "-2 65 20 AIR data 0 light 0",
                "-1 65 20 AIR data 0 light 0", "0 64 30 TORCH data 5 light 0", "3 65 39 AIR data 0 light 0", "at -2 65 20 stuck", "at 3 65 40 stuck");
        // Exactly two arrows stay stuck; every other landed arrow became a torch.
        assertEquals(2, count(out, " stuck"), out);
        // With spawnTorches false, even a permitted torch arrow stays a stuck arrow.
        start("spawnTorches: false\n");
        run("set -3 65 0 STONE\n" + archer("bob", "TORCH", "0 64 0 west") + "tick 6\narrows\nblock -2 65 0", "at -2 65 0 stuck", "-2 65 0 AIR data 0 light 0");
        // A redstone arrow still flying when its shooter fires a torch arrow leaves a redstone torch.
        start("bowDelay: 0\n");
        // bowDelay 0 lets ray shoot twice in a row.
        run("set -9 65 0 STONE\n" + archer("ray", "REDSTONE_TORCH_ON", "0 64 0 west"));
        // The short sleep lets the clock move on between the two shots.
        Thread.sleep(5);
        // ray changes the light source to torches and fires from z 10 while the first redstone
        // arrow is still flying toward the stone at x -9.
        run("give ray 1 TORCH 5\ntp ray 0 64 10 east\nclick ray\ntick 10\nblock -8 65 0", "-8 65 0 REDSTONE_TORCH_ON data 0 light 0");
    }

    @Test
    void aLandedFlareGlowsForFlareGlowTimeThenRelightsTheLandedFlaresNearIt() throws Exception {
        // flareGlowTime 1 lets the first flares end within about 25 ticks of being fired.
        start("flareGlowTime: 1\n");
        // a and lone fire together, and b fires two ticks later two blocks from a; lone is 50
        // blocks away, so no other flare relights it.
        run("set -3 65 0 STONE\nset -3 65 2 STONE\nset -3 65 50 STONE\n" + archer("a", "GLOWSTONE_DUST", "0 64 0 west")
                + archer("lone", "GLOWSTONE_DUST", "0 64 50 west") + "tick 2\n" + archer("b", "GLOWSTONE_DUST", "0 64 2 west")
                + "tick 20\nblock -2 65 0\nblock -2 65 2\nblock -2 65 50\narrows",
                "-2 65 0 AIR data 0 light 14", "-2 65 2 AIR data 0 light 14", "-2 65 50 AIR data 0 light 14", "at -2 65 0 stuck");
        // The first flares end at tick 23: their light is put back, and b, 2 blocks from a, lights a's block again.
        run("tick 2\nblock -2 65 0\nblock -2 65 2\nblock -2 65 50\nblock -1 65 50",
                "-2 65 0 AIR data 0 light 10", "-2 65 2 AIR data 0 light 14", "-2 65 50 AIR data 0 light 0", "-1 65 50 AIR data 0 light 0");
    }

    @Test
    void aLightArrowBurnsThePlayerItHitsAndScalesTheDamageByItsType() throws Exception {
        start(null);
        // The plain arrow takes 6 from e; the torch arrow takes 7 (6 × 1.25 = 7.5), the redstone
        // arrow 3 (× 0.5) and the flare 0. Without the burn node, d is hit as hard but not set on
        // fire.
        run("join a\ntp a 4 64 0 west\njoin b\ntp b 4 64 10 west\njoin c\ntp c 4 64 20 west\njoin d\ntp d 4 64 30 west\njoin e\ntp e 4 64 40 west\n"
                + archer("t", "TORCH", "0 64 0 east") + archer("r", "REDSTONE_TORCH_ON", "0 64 10 east") + archer("f", "GLOWSTONE_DUST", "0 64 20 east")
                + archer("cold", "TORCH", "0 64 30 east", "torcharrow.burn false")
                + "join p\ngive p 0 BOW 1\ngive p 1 ARROW 1\ntp p 0 64 40 east\nshoot p\ntick 5\nplayer a\nplayer b\nplayer c\nplayer d\nplayer e",
                "a health 13 fire 100 at 4 64 0", "b health 17 fire 100 at 4 64 10", "c health 20 fire 100 at 4 64 20",
                "d health 13 fire 0 at 4 64 30", "e health 14 fire 0 at 4 64 40");
    }

    @Test
    void aPlainArrowKnocksOffATorchInItsBlockOrNorthOfIt() throws Exception {
        start(null);
        // a's arrow lands in the torch's own block; b's torch is at z 9, one block north of where
        // its arrow lands at z 10.
        run("set -3 65 0 STONE\nset -2 65 0 TORCH\nset -3 65 10 STONE\nset -2 65 9 REDSTONE_TORCH_ON\n"
                + "join a\ngive a 0 BOW 1\ngive a 1 ARROW 1\ntp a 0 64 0 west\nshoot a\njoin b\ngive b 0 BOW 1\ngive b 1 ARROW 1\ntp b 0 64 10 west\nshoot b\n"
                + "tick 3\nblock -2 65 0\nblock -2 65 9", "drop TORCH x1 at -2 65 0", "drop REDSTONE_TORCH_ON x1 at -2 65 9",
                "-2 65 0 AIR data 0 light 0", "-2 65 9 AIR data 0 light 0");
    }

    @Test
    void onlyATorchArrowMeltsAndOnlyWithTheMeltPermission() throws Exception {
        start(null);
        // Only bob's arrow may turn the ice at 2 66 0 to water and melt the snow with smoke; cold
        // lacks melt and red is a redstone arrow, so their ice stays, lit to 10.
        run("set 2 66 0 ICE\nset 1 65 1 SNOW\nset 2 66 10 ICE\nset 2 66 20 ICE\n" + archer("bob", "TORCH", "0 64 0 east")
                + archer("cold", "TORCH", "0 64 10 east", "torcharrow.melt false") + archer("red", "REDSTONE_TORCH_ON", "0 64 20 east")
                + "block 2 66 0\nblock 1 65 1\nblock 2 66 10\nblock 2 66 20", "effect SMOKE at 1 65 1", "2 66 0 WATER data 0 light 10",
                "1 65 1 AIR data 0 light 11", "2 66 10 ICE data 0 light 10", "2 66 20 ICE data 0 light 10");
    }

    @Test
    void aPlayerWhoQuitsOrIsKickedComesBackWithoutTheLightArrowType() throws Exception {
        start(null);
        // bob and cal fire light arrows, leave, and come back holding only plain arrows; amy and
        // ann must take the plain 6 damage with no fire, so no light type carried over.
        run("join amy\ntp amy 4 64 0 west\njoin ann\ntp ann 4 64 10 west\n" + archer("bob", "TORCH", "0 64 20 east") + archer("cal", "TORCH", "0 64 30 east")
                + "quit bob\nkick cal\njoin bob\ngive bob 0 BOW 1\ngive bob 1 ARROW 1\ntp bob 0 64 0 east\nshoot bob\n"
                + "join cal\ngive cal 0 BOW 1\ngive cal 1 ARROW 1\ntp cal 0 64 10 east\nshoot cal\ntick 5\nplayer amy\nplayer ann",
                "amy health 14 fire 0 at 4 64 0", "ann health 14 fire 0 at 4 64 10");
    }

    @Test
    void torcharrowReloadNeedsTheReloadPermissionAndReadsTheFileAgain() throws Exception {
        start(null);
        // Without the reload node bob is refused, and the bare command shows its usage.
        run("join bob\ncmd bob torcharrow reload\ncmd bob torcharrow", "[bob] TorchArrow: You don't have a permission for that!", "[bob] /torcharrow reload");
        // The file is rewritten while the server runs, so the reload must read it again.
        Files.writeString(new File(FOLDER, "config.yml").toPath(), "arrowGlowIntensity: 6\nsmoothLighting: false\n");
        // op, who joins with the extra op argument, may reload; intensity 6 with smoothLighting
        // off shows as 4 two blocks ahead and 0 at three.
        run("join op op\ncmd op torcharrow reload\n" + archer("amy", "TORCH", "0 64 10 east") + "block 2 65 10\nblock 3 65 10",
                "[op] TorchArrow: Config reloaded!", "2 65 10 AIR data 0 light 4", "3 65 10 AIR data 0 light 0");
    }
}
