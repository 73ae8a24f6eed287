/*
 * Drives the plugin through a console server object: start writes or deletes config.yml in
 * plugins/TorchArrow and starts a new server, then run sends newline-separated console lines and
 * checks that the returned text holds each expected line. archer builds the lines that equip and
 * place a shooter, apply permission overrides and fire one click. start must come before run,
 * because run uses the server field that start sets. The data folder is shared by every test, and
 * only config.yml is reset between starts.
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
 * 005's jobs, played through the stand-in server's console.
 */
class TorchArrowTest {

    /**
     * A relative path, so it resolves against the working directory the tests run in.
     */
    private static final File FOLDER = new File("plugins/TorchArrow");
    /**
     * Set by start, so a run call before any start dereferences null and throws
     * NullPointerException.
     */
    private Console server;

    /** Starts the server on a fresh data folder, with this config.yml when one is given. */
    private String start(String config) throws Exception {
        // Creates the folder so that the delete and the write below have a parent directory; does
        // nothing if the folder already exists.
        FOLDER.mkdirs();
        // Deleting first stops a config.yml left by an earlier test from carrying over, so a null
        // config lets the start write the defaults.
        new File(FOLDER, "config.yml").delete();
        if (config != null) {
            Files.writeString(new File(FOLDER, "config.yml").toPath(), config);
        }
        // A second start in the same test replaces this field, and later run calls go to the new
        // server.
        server = new Console(getClass().getClassLoader());
        // The returned text is the startup log, which
        // startWritesTheDefaultConfigAndStopLogsDisabled compares exactly.
        return server.start();
    }

    /** A player with a bow in slot 0, arrows in 1 and the torch in 2, standing and facing as given, and these permissions set. */
    private static String archer(String name, String torch, String at, String... denied) {
        // The at value is x y z then a facing, for example "0 64 0 east", sent as one tp line
        // after the bow, 10 arrows and 5 torches.
        String lines = "join " + name + "\ngive " + name + " 0 BOW 1\ngive " + name + " 1 ARROW 10\ngive " + name + " 2 " + torch
                + " 5\ntp " + name + " " + at + "\n";
        // Each entry carries its own value, for example "torcharrow.torch false", and becomes
        // "perm <name> torcharrow.torch false".
        for (String node : denied) {
            lines += "perm " + name + " " + node + "\n";
        }
        // The click comes last, so the shot is taken with the permission overrides already in
        // force.
        return lines + "click " + name + "\n";
    }

    private String run(String lines, String... expected) {
        String out = server.run(lines);
        // The appended newline anchors each match at a line end, so "light 1" cannot match "light
        // 15". A longer line that ends the same way, such as one starting "10 65 0", still
        // satisfies "0 65 0".
        for (String line : expected) {
            assertTrue(out.contains(line + "\n"), "no \"" + line + "\" in:\n" + out);
        }
        return out;
    }

    @Test
    void startWritesTheDefaultConfigAndStopLogsDisabled() throws Exception {
        // assertEquals, so startup must log exactly this one line.
        assertEquals("INFO TorchArrow v0.7 - Plugin Enabled.\n", start(null));
        String config = Files.readString(new File(FOLDER, "config.yml").toPath());
        assertTrue(config.startsWith("#INSTRUCTIONS\n#\n#arrowGlowIntensity:"), config);
        // endsWith checks the default keys in this order, while the instructions header above them
        // is only checked at its start.
        assertTrue(config.endsWith("arrowGlowIntensity: 15\narrowGlowFalloff: 0\nspawnTorches: true\nsmoothLighting: true\narrowBurnChance: 1.0\n"
                + "arrowBurnDuration: 4\nstaticGlow: false\nstaticGlowTime: 4\nbowDelay: 1000\n"), config);
        assertEquals("INFO TorchArrow v0.7 disabled.\n", server.run("stop"));
    }

    @Test
    void startClampsOutOfRangeValues() throws Exception {
        // These values lie outside the accepted ranges. The expected lines show the arrow's block
        // still at light 15, and amy hit with fire 0.
        start("arrowGlowIntensity: 20\narrowGlowFalloff: 9\narrowBurnDuration: -3\n");
        run("join amy\ntp amy 4 64 0 west\n" + archer("bob", "TORCH", "0 64 0 east") + "block 0 65 0\nblock 1 65 0\ntick 5\nplayer amy",
                "0 65 0 AIR data 0 light 15", "1 65 0 AIR data 0 light 0", "amy health 14 fire 0 at 4 64 0");
    }

    @Test
    void shotTakesArrowAndTorchAndItsLightFallsOffSmoothly() throws Exception {
        start(null);
        // The click is cancelled, and the inventory loses one arrow (10 to 9) and one torch (5 to
        // 4). The light reads 15 in the arrow's block, 12 one diagonal block away, 7 at five
        // blocks and 0 at six.
        run(archer("bob", "TORCH", "0 64 0 east") + "inv bob\nblock 0 65 0\nblock 1 66 1\nblock 5 65 0\nblock 6 65 0",
                "cancelled", "1 ARROW x9", "2 TORCH x4", "0 65 0 AIR data 0 light 15", "1 66 1 AIR data 0 light 12",
                "5 65 0 AIR data 0 light 7", "6 65 0 AIR data 0 light 0");
        // After 100 blocks the arrow is removed in flight and its light is put back.
        run("tick 7\nblock 6 65 0\nblock 0 65 0\ntick 100\nblock 99 65 0", "6 65 0 AIR data 0 light 15", "0 65 0 AIR data 0 light 0",
                "99 65 0 AIR data 0 light 0");
        // cal's arrow takes over blocks that amy's still lights; once both are gone, none stays lit.
        run(archer("amy", "TORCH", "0 64 20 east") + "tick 7\n" + archer("cal", "TORCH", "0 64 21 east") + "tick 110\nblock 2 65 20\nblock 5 65 20",
                "2 65 20 AIR data 0 light 0", "5 65 20 AIR data 0 light 0");
    }

    @Test
    void withoutSmoothLightingTheLightFallsOffByBlockStepsWithinTheFalloffRadius() throws Exception {
        start("smoothLighting: false\narrowGlowFalloff: 2\n");
        // With falloff 2, blocks inside the radius read 12 and the block at x 4 reads 0.
        run(archer("bob", "TORCH", "0 64 0 east") + "block 1 66 1\nblock 3 65 0\nblock 4 65 0",
                "1 66 1 AIR data 0 light 12", "3 65 0 AIR data 0 light 12", "4 65 0 AIR data 0 light 0");
    }

    @Test
    void aShotWithinTheBowDelayIsCancelledAndFiresNothing() throws Exception {
        start("bowDelay: 300\n");
        run(archer("bob", "TORCH", "0 64 0 east"));
        // The second click lands inside the 300 ms delay, so it is cancelled and the arrow count
        // stays at 9 from the first shot.
        String out = run("click bob\ninv bob\narrows", "cancelled", "1 ARROW x9");
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of "arrow " matches, which must be exactly one.
        assertEquals(1, out.split("arrow ", -1).length - 1, out);
        // Waiting longer than the 300 ms bowDelay lets the next click fire, so the count drops
        // from 9 to 8.
        Thread.sleep(350);
        run("click bob\ninv bob", "1 ARROW x8");
    }

    @Test
    void rightClickOnADoorWithTheBowUsesTheDoor() throws Exception {
        start(null);
        // Clicking the door block is answered with item use denied, and no arrow is used or
        // listed.
        String out = run("set 2 64 0 WOODEN_DOOR\njoin bob\ngive bob 0 BOW 1\ngive bob 1 ARROW 10\ngive bob 2 TORCH 5\nclick bob 2 64 0\ninv bob\narrows",
                "item use denied", "1 ARROW x10");
        assertFalse(out.contains("arrow "), out);
    }

    @Test
    void landingLeavesATorchOnlyWithTheTorchPermissionOfItsType() throws Exception {
        start(null);
        run("set -3 65 0 STONE\nset -3 65 10 STONE\nset -3 65 20 STONE\nset 3 65 40 STONE\n" + archer("torch", "TORCH", "0 64 0 west")
                + archer("red", "REDSTONE_TORCH_ON", "0 64 10 west", "torcharrow.torch false") + archer("none", "TORCH", "0 64 20 west", "torcharrow.torch false")
                + archer("floor", "TORCH", "0 64 30 down") + archer("inside", "REDSTONE_TORCH_ON", "0 64 40 east"));
        // Four of the five shooters may place their torch type. "none" lacks torcharrow.torch, so
        // its arrow stays stuck and its block stays air. The shot aimed down leaves a torch with
        // data 5.
        String out = run("tick 6\nblock -2 65 0\nblock -2 65 10\nblock -2 65 20\nblock -1 65 20\nblock 0 64 30\nblock 3 65 39\narrows",
                "-2 65 0 TORCH data 0 light 0", "-2 65 10 REDSTONE_TORCH_ON data 0 light 0", "-2 65 20 AIR data 0 light 0",
                "-1 65 20 AIR data 0 light 0", "0 64 30 TORCH data 5 light 0", "3 65 39 REDSTONE_TORCH_ON data 0 light 0", "at -2 65 20 stuck");
        // Exactly one stuck arrow is allowed: every arrow that placed a torch must have been
        // removed.
        assertEquals(1, out.split(" stuck", -1).length - 1, out);
        // A redstone arrow still flying when its shooter fires a torch arrow leaves a redstone torch.
        start("bowDelay: 0\n");
        run("set -9 65 0 STONE\n" + archer("bob", "REDSTONE_TORCH_ON", "0 64 0 west"));
        Thread.sleep(5);
        run("give bob 2 TORCH 5\ntp bob 0 64 10 east\nclick bob\ntick 10\nblock -8 65 0", "-8 65 0 REDSTONE_TORCH_ON data 0 light 0");
    }

    @Test
    void withoutSpawnTorchesNothingIsPlacedAndTheLightIsPutBack() throws Exception {
        start("spawnTorches: false\n");
        // Without spawnTorches the arrow stays stuck, and its block and the block next to it drop
        // back to light 0.
        run("set -3 65 0 STONE\n" + archer("bob", "TORCH", "0 64 0 west") + "tick 6\narrows\nblock -2 65 0\nblock -1 65 0",
                "at -2 65 0 stuck", "-2 65 0 AIR data 0 light 0", "-1 65 0 AIR data 0 light 0");
    }

    @Test
    void aPlainArrowKnocksOffATorchInItsBlockOrNorthOfIt() throws Exception {
        start(null);
        // "shoot" fires without torch items. a's arrow lands in a redstone torch's own block, and
        // b's arrow lands just south of a plain torch.
        run("set -3 65 0 STONE\nset -2 65 0 REDSTONE_TORCH_ON\nset -3 65 10 STONE\nset -2 65 9 TORCH\n"
                + "join a\ngive a 0 BOW 1\ngive a 1 ARROW 1\ntp a 0 64 0 west\nshoot a\njoin b\ngive b 0 BOW 1\ngive b 1 ARROW 1\ntp b 0 64 10 west\nshoot b\n"
                + "tick 3\nblock -2 65 0\nblock -2 65 9", "drop REDSTONE_TORCH_ON x1 at -2 65 0", "drop TORCH x1 at -2 65 9",
                "-2 65 0 AIR data 0 light 0", "-2 65 9 AIR data 0 light 0");
    }

    @Test
    void meltingNeedsTheMeltPermission() throws Exception {
        start(null);
        // bob's light turns the ice into water at light 11 and the snow block into air at light
        // 12, with smoke. cold lacks torcharrow.melt, so that ice stays.
        run("set 2 66 0 ICE\nset 1 65 1 SNOW_BLOCK\nset 2 66 10 ICE\n" + archer("bob", "TORCH", "0 64 0 east")
                + archer("cold", "TORCH", "0 64 10 east", "torcharrow.melt false") + "block 2 66 0\nblock 1 65 1\nblock 2 66 10",
                "effect SMOKE at 1 65 1", "2 66 0 WATER data 0 light 11", "1 65 1 AIR data 0 light 12", "2 66 10 ICE data 0 light 0");
    }

    @Test
    void aPlayerWhoQuitsOrIsKickedComesBackWithoutTheTorchArrowType() throws Exception {
        start(null);
        // After quit and kick, plain shots from bob and cal leave amy and ann unburned (fire 0).
        run("join amy\ntp amy 4 64 0 west\njoin ann\ntp ann 4 64 10 west\n" + archer("bob", "TORCH", "0 64 20 east") + archer("cal", "TORCH", "0 64 30 east")
                + "quit bob\nkick cal\njoin bob\ngive bob 0 BOW 1\ngive bob 1 ARROW 1\ntp bob 0 64 0 east\nshoot bob\n"
                + "join cal\ngive cal 0 BOW 1\ngive cal 1 ARROW 1\ntp cal 0 64 10 east\nshoot cal\ntick 5\nplayer amy\nplayer ann",
                "amy health 14 fire 0 at 4 64 0", "ann health 14 fire 0 at 4 64 10");
    }

    @Test
    void withoutTheEnablePermissionTorchArrowsStayOff() throws Exception {
        start(null);
        // The refused enable leaves the click unable to use an arrow, so the count stays at 10.
        run(archer("bob", "TORCH", "0 64 0 east", "torcharrow.enable false") + "cmd bob torcharrow enable\nclick bob\ninv bob",
                "[bob] TorchArrow: You don't have a permission to enable torch arrows!", "1 ARROW x10");
    }

    @Test
    void torcharrowEnableDisableAndReload() throws Exception {
        start(null);
        run("join bob\ngive bob 0 BOW 1\ngive bob 1 ARROW 10\ngive bob 2 TORCH 5\ncmd bob torcharrow disable\nclick bob\ninv bob",
                "[bob] TorchArrow: Torch arrows disabled!", "1 ARROW x10");
        // "on" is not a handled argument, so the usage line is shown. bob lacks
        // torcharrow.reloadcmd, so his reload is refused.
        run("cmd bob torcharrow enable\nclick bob\ninv bob\ncmd bob torcharrow on\ncmd bob torcharrow reload",
                "[bob] TorchArrow: Torch arrows enabled!", "cancelled", "1 ARROW x9", "[bob] /torcharrow enable|disable|reload",
                "[bob] TorchArrow: You don't have a permission for that!");
        Files.writeString(new File(FOLDER, "config.yml").toPath(), "arrowGlowIntensity: 5\nsmoothLighting: false\n");
        // After the reload, intensity 5 without smoothing gives light 4 one block away and 0 at
        // two.
        run("join op op\ncmd op torcharrow reload\n" + archer("amy", "TORCH", "0 64 10 east") + "block 1 65 10\nblock 2 65 10",
                "[op] TorchArrow: Config reloaded!", "1 65 10 AIR data 0 light 4", "2 65 10 AIR data 0 light 0");
    }

    @Test
    void anArrowBurnsThePlayerItHitsWhileItsShooterHasATorchArrowType() throws Exception {
        start(null);
        // bob's second shot is a plain shoot, yet ann burns, because the fire follows the
        // shooter's active type. al never had a torch type, so ben stays unburned. fire 80 is the
        // default 4 seconds at 20 ticks per second.
        run("join amy\ntp amy 4 64 0 west\njoin ann\ntp ann 4 64 10 west\njoin ben\ntp ben 4 64 20 west\n" + archer("bob", "TORCH", "0 64 0 east")
                + "tick 5\ntp bob 0 64 10 east\nshoot bob\njoin al\ngive al 0 BOW 1\ngive al 1 ARROW 1\ntp al 0 64 20 east\nshoot al\ntick 5\n"
                + "player amy\nplayer ann\nplayer ben", "amy health 14 fire 80 at 4 64 0", "ann health 14 fire 80 at 4 64 10", "ben health 14 fire 0 at 4 64 20");
    }

    @Test
    void staticGlowKeepsALandedArrowLitThenRelightsTheLandedArrowsNearIt() throws Exception {
        // staticGlowTime 1 ends each landed glow after 20 ticks.
        start("spawnTorches: false\nsmoothLighting: false\nstaticGlow: true\nstaticGlowTime: 1\n");
        // a and lone land first. b lands 2 ticks later, 2 blocks from a, so its glow outlasts
        // theirs.
        run("set -3 65 0 STONE\nset -3 65 2 STONE\nset -3 65 50 STONE\n" + archer("a", "TORCH", "0 64 0 west") + archer("lone", "TORCH", "0 64 50 west")
                + "tick 2\n" + archer("b", "TORCH", "0 64 2 west") + "tick 20\nblock -2 65 0\nblock -2 65 2\nblock -2 65 50",
                "-2 65 0 AIR data 0 light 15", "-2 65 2 AIR data 0 light 15", "-2 65 50 AIR data 0 light 15");
        // The first glows end at tick 23: their light is put back, and b, 2 blocks from a, lights a's block again.
        run("tick 2\nblock -2 65 0\nblock -2 65 2\nblock -2 65 50\nblock -1 65 50",
                "-2 65 0 AIR data 0 light 13", "-2 65 2 AIR data 0 light 15", "-2 65 50 AIR data 0 light 0", "-1 65 50 AIR data 0 light 0");
        // Once b's glow has ended too, no light is left where the two glows overlapped.
        run("tick 20\nblock -5 65 0", "-5 65 0 AIR data 0 light 0");
        // A dimmer arrow landing 4 blocks from a glow takes none of its brighter blocks over.
        run("set -3 65 100 STONE\nset -3 65 104 STONE\n" + archer("c", "TORCH", "0 64 100 west", "torcharrow.torch false") + "tick 10\n"
                + archer("d", "REDSTONE_TORCH_ON", "0 64 104 west", "torcharrow.redstone false") + "tick 3\nblock -2 65 100\nblock -2 65 96",
                "-2 65 100 AIR data 0 light 15", "-2 65 96 AIR data 0 light 11");
        // After 40 more ticks both glows have ended, and neither landing block keeps any light.
        run("tick 40\nblock -2 65 100\nblock -2 65 104", "-2 65 100 AIR data 0 light 0", "-2 65 104 AIR data 0 light 0");
    }
}
