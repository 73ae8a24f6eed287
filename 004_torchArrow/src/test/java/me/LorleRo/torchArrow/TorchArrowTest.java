/*
 * Exercises per-type config sections, shots, the glow while drawing a bow, torches, fire, flares,
 * damage and the reload command by typing console commands into a fresh Console and checking its
 * output lines. start resets config.yml and starts the server, archer only equips and places a
 * player, and each test fires with shoot or draws with click itself. run asserts whole expected
 * lines. Per-type values come from sections such as torchArrow: and flareArrow:, which
 * TorchArrowSettings reads and clamps, and the jar's defaults fill in missing keys whenever the
 * settings are built.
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
 * 004's jobs, played through the stand-in server's console.
 */
class TorchArrowTest {

    /**
     * The path is relative to the working directory and shared by all tests; only config.yml is
     * reset between them.
     */
    private static final File FOLDER = new File("plugins/TorchArrow");
    private Console server;

    /** Starts the server on a fresh data folder, with this config.yml when one is given. */
    private String start(String config) throws Exception {
        FOLDER.mkdirs();
        // Without this a config left by an earlier test would be read; start(null) therefore runs
        // on the jar's defaults.
        new File(FOLDER, "config.yml").delete();
        if (config != null) {
            Files.writeString(new File(FOLDER, "config.yml").toPath(), config);
        }
        server = new Console(getClass().getClassLoader());
        return server.start();
    }

    /** A player with a bow in slot 0, the light source in 1 and arrows in 7, standing and facing as given, and these permissions set. */
    private static String archer(String name, String light, String at, String... perms) {
        // No click is added here; each test decides whether to shoot or only draw the bow.
        String lines = "join " + name + "\ngive " + name + " 0 BOW 1\ngive " + name + " 1 " + light + " 5\ngive " + name + " 7 ARROW 10\ntp " + name + " " + at + "\n";
        for (String node : perms) {
            lines += "perm " + name + " " + node + "\n";
        }
        return lines;
    }

    /**
     * Each expected text must be followed by a newline, so partial numbers such as x4 in x40 do
     * not match; line order is not checked.
     */
    private String run(String lines, String... expected) {
        String out = server.run(lines);
        for (String line : expected) {
            assertTrue(out.contains(line + "\n"), "no \"" + line + "\" in:\n" + out);
        }
        return out;
    }

    @Test
    void startWritesTheDefaultsIntoTheConfigAndClampsTheValues() throws Exception {
        // Intensity 20 is clamped to 15, lightRadius -2 to 0 and dmgMultiplier -1 to 0 in memory.
        assertEquals("INFO TorchArrow v0.9 - Plugin Enabled.\n", start("torchArrow:\n  intensity: 20\n  lightRadius: -2\n  dmgMultiplier: -1\n"));
        String config = Files.readString(new File(FOLDER, "config.yml").toPath());
        // copyDefaults adds the missing keys after the given ones in the same section, and the
        // file keeps -1 as written; only the settings object clamps.
        assertTrue(config.contains("  dmgMultiplier: -1\n  material: TORCH\n  lightRadiusFactor: 1.0\n"), config);
        // flareArrow is the last section written, with every default key.
        assertTrue(config.endsWith("flareArrow:\n  material: GLOWSTONE_DUST\n  intensity: 15\n  lightRadius: 4\n  lightRadiusFactor: 1.0\n"
                + "  impactRadius: 6\n  impactRadiusFactor: 1.5\n  delay: 1000\n  setBlockOnFire: false\n  flareGlowTime: 6\n  burnChance: 0.0\n"
                + "  burnDuration: 0\n  dmgMultiplier: 0.0\n"), config);
        // The clamped values show in play: 15 at bob's block, the next block dark with lightRadius
        // 0, and no damage to amy with multiplier 0.
        run("join amy\ntp amy 4 64 0 west\n" + archer("bob", "TORCH", "0 64 0 east") + "shoot bob\nblock 0 65 0\nblock 1 65 0\ntick 5",
                "0 65 0 AIR data 0 light 15", "1 65 0 AIR data 0 light 0", "hit amy for 0");
        assertEquals("INFO TorchArrow v0.9 disabled.\n", server.run("stop"));
    }

    @Test
    void theBowsShotWithALightSourceAfterTheBowFiresALightArrowOfItsType() throws Exception {
        start(null);
        // Slot 7 is set to a single arrow, which the shot uses up, so inv lists no arrows;
        // reduceArrowMaterial takes the slot-1 torches from 5 to 4.
        String out = run(archer("bob", "TORCH", "0 64 0 east") + "give bob 7 ARROW 1\nshoot bob\ninv bob\nblock 0 65 0\nblock 1 66 1\nblock 4 65 0\nblock 5 65 0",
                "1 TORCH x4", "0 65 0 AIR data 0 light 14", "1 66 1 AIR data 0 light 11", "4 65 0 AIR data 0 light 7", "5 65 0 AIR data 0 light 0");
        assertFalse(out.contains(" ARROW x"), out);
        // Seven ticks later x 6 is lit to 14 and the launch block is put back to 0.
        run("tick 7\nblock 6 65 0\nblock 0 65 0", "6 65 0 AIR data 0 light 14", "0 65 0 AIR data 0 light 0");
        // red's redstone arrow lights 3 two blocks ahead; STONE matches no arrowConfig material,
        // so its shot has no light; t lacks tArrow and keeps all 5 torches; e lacks enable.
        run(archer("red", "REDSTONE_TORCH_ON", "0 64 10 east") + archer("stone", "STONE", "0 64 20 east") + archer("t", "TORCH", "0 64 30 east", "torcharrow.tArrow false")
                + archer("e", "GLOWSTONE_DUST", "0 64 40 east", "torcharrow.enable false") + "shoot red\nshoot stone\nshoot t\nshoot e\ninv red\ninv t\n"
                + "block 2 65 10\nblock 0 65 20\nblock 0 65 30\nblock 0 65 40",
                "1 REDSTONE_TORCH_ON x4", "1 TORCH x5", "2 65 10 AIR data 0 light 3", "0 65 20 AIR data 0 light 0", "0 65 30 AIR data 0 light 0", "0 65 40 AIR data 0 light 0");
        // cal's arrow takes over blocks that amy's lights behind it, amy's moves on and cal's lands: none stays lit.
        run("set -3 65 51 STONE\n" + archer("amy", "TORCH", "0 64 50 east") + "shoot amy\ntick 4\n" + archer("cal", "TORCH", "-2 64 51 west") + "shoot cal\ntick 1\nblock -2 65 50",
                "-2 65 50 AIR data 0 light 0");
    }

    @Test
    void aShotWithinItsTypesDelayFliesAsAPlainArrow() throws Exception {
        // Only torchArrow gets a 300 ms delay; checkBowDelay allows a shot once strictly more than
        // 300 ms have passed.
        start("torchArrow:\n  delay: 300\n");
        // The second shot, within 300 ms, flies unlit and keeps the torches at 4.
        run(archer("bob", "TORCH", "0 64 0 east") + "shoot bob\ntick 2\ntp bob 0 64 10 east\nshoot bob\ninv bob\nblock 0 65 10", "1 TORCH x4", "0 65 10 AIR data 0 light 0");
        // The wait is in real time because lastShotTime comes from the system clock.
        Thread.sleep(350);
        run("tp bob 0 64 20 east\nshoot bob\ninv bob\nblock 0 65 20", "1 TORCH x3", "0 65 20 AIR data 0 light 14");
    }

    @Test
    void drawingTheBowLightsThePlayerUntilTheShotOrPlayerLightTime() throws Exception {
        // With playerLightTime 1, runs is 10; the task runs every 2 ticks from tick 0, and its
        // 11th run, at tick 20, cancels itself and quenches.
        start("playerLightTime: 1\n");
        // The click lights 14 at bob's block and 10 two blocks off; after the tp, the next run
        // sees hasMoved, lights x 10 and puts the old block back to 0.
        run("set 10 60 0 AIR\n" + archer("bob", "TORCH", "0 64 0 east") + "click bob\nblock 0 64 0\nblock 2 64 0\ntp bob 10 64 0 east\ntick 1\nblock 0 64 0\nblock 10 64 0",
                "0 64 0 AIR data 0 light 14", "2 64 0 AIR data 0 light 10", "0 64 0 AIR data 0 light 0", "10 64 0 AIR data 0 light 14");
        // After 20 ticks the glow is gone; a new click lights 10 60 0, four blocks below, to 7,
        // and the shot ends that glow again.
        run("tick 20\nblock 10 64 0\nclick bob\nblock 10 60 0\nshoot bob\nblock 10 60 0",
                "10 64 0 AIR data 0 light 0", "10 60 0 AIR data 0 light 7", "10 60 0 AIR data 0 light 0");
        // Without the permission of the type ready, the player does not glow.
        run(archer("t", "TORCH", "0 64 20 east", "torcharrow.tArrow false") + "click t\nblock 0 64 20", "0 64 20 AIR data 0 light 0");
    }

    @Test
    void landingLeavesATorchWhereSpawnTorchesAndThePermissionOfItsTypeAllow() throws Exception {
        start(null);
        // inside shoots east into the stone at 3 65 30 and its torch goes to 3 65 29; floor's
        // redstone torch shot downward reads data 5; none, lacking the torch node, stays stuck.
        run("set -3 65 0 STONE\nset -3 65 10 STONE\nset -3 65 20 STONE\nset 3 65 30 STONE\n" + archer("torch", "TORCH", "0 64 0 west")
                + archer("red", "REDSTONE_TORCH_ON", "0 64 10 west") + archer("none", "TORCH", "0 64 20 west", "torcharrow.torch false")
                + archer("inside", "TORCH", "0 64 30 east") + archer("floor", "REDSTONE_TORCH_ON", "0 64 40 down")
                + "shoot torch\nshoot red\nshoot none\nshoot inside\nshoot floor\ntick 6\nblock -2 65 0\nblock -2 65 10\nblock -2 65 20\nblock -1 65 20\n"
                + "block 3 65 29\nblock 0 64 40\narrows", "-2 65 0 TORCH data 0 light 0", "-2 65 10 REDSTONE_TORCH_ON data 0 light 0",
                "-2 65 20 AIR data 0 light 0", "-1 65 20 AIR data 0 light 0", "3 65 29 TORCH data 0 light 0", "0 64 40 REDSTONE_TORCH_ON data 5 light 0",
                "at -2 65 20 stuck");
        start("spawnTorches: false\n");
        // With spawnTorches false a permitted torch arrow leaves no torch.
        run("set -3 65 0 STONE\n" + archer("bob", "TORCH", "0 64 0 west") + "shoot bob\ntick 6\nblock -2 65 0", "-2 65 0 AIR data 0 light 0");
    }

    @Test
    void whereNoTorchIsPlacedSetBlockOnFireSetsTheLandingBlockOrItsNeighboursOnFire() throws Exception {
        // spawnTorches is off, so setBlockOnFire applies: air's arrow stops in front of the stone
        // and its block burns, inside's sticks in stone so its neighbours burn, and cold lacks
        // setBlockOnFire.
        start("spawnTorches: false\ntorchArrow:\n  setBlockOnFire: true\n");
        run("set -3 65 0 STONE\nset 3 65 10 STONE\nset -3 65 20 STONE\n" + archer("air", "TORCH", "0 64 0 west") + archer("inside", "TORCH", "0 64 10 east")
                + archer("cold", "TORCH", "0 64 20 west", "torcharrow.setBlockOnFire false") + "shoot air\nshoot inside\nshoot cold\ntick 6\n"
                + "block -2 65 0\nblock 3 65 10\nblock 3 65 9\nblock 3 64 10\nblock 4 65 10\nblock -2 65 20",
                "-2 65 0 FIRE data 0 light 0", "3 65 10 STONE data 0 light 0", "3 65 9 FIRE data 0 light 0", "3 64 10 FIRE data 0 light 0",
                "4 65 10 FIRE data 0 light 0", "-2 65 20 AIR data 0 light 0");
    }

    @Test
    void aLandedFlareLightsItsImpactRadiusForFlareGlowTimeThenRelightsTheLandedFlaresNearIt() throws Exception {
        // Only flareArrow's glow time is changed, to 1.
        start("flareArrow:\n  flareGlowTime: 1\n");
        // A landed flare gives 15 at its block and 8 at -2 65 56, six blocks from lone's, within
        // the default impactRadius of 6.
        run("set -3 65 0 STONE\nset -3 65 2 STONE\nset -3 65 50 STONE\n" + archer("a", "GLOWSTONE_DUST", "0 64 0 west")
                + archer("lone", "GLOWSTONE_DUST", "0 64 50 west") + archer("b", "GLOWSTONE_DUST", "0 64 2 west") + "shoot a\nshoot lone\ntick 2\nshoot b\n"
                + "tick 20\nblock -2 65 0\nblock -2 65 2\nblock -2 65 50\nblock -2 65 56", "-2 65 0 AIR data 0 light 15", "-2 65 2 AIR data 0 light 15",
                "-2 65 50 AIR data 0 light 15", "-2 65 56 AIR data 0 light 8");
        // The first flares end at tick 23: their light is put back, and b, 2 blocks from a, lights a's block again.
        run("tick 2\nblock -2 65 0\nblock -2 65 50\nblock -2 65 56", "-2 65 0 AIR data 0 light 12", "-2 65 50 AIR data 0 light 0", "-2 65 56 AIR data 0 light 0");
    }

    @Test
    void eachLightArrowBurnsAndScalesTheDamageByItsOwnSettings() throws Exception {
        start(null);
        // Each arrow uses its own dmgMultiplier: the torch arrow deals 7 (6 × 1.25), the redstone
        // arrow 3 and the flare 0; by their defaults b and c are not set on fire, and d lacks
        // burn.
        run("join a\ntp a 4 64 0 west\njoin b\ntp b 4 64 10 west\njoin c\ntp c 4 64 20 west\njoin d\ntp d 4 64 30 west\n"
                + archer("t", "TORCH", "0 64 0 east") + archer("r", "REDSTONE_TORCH_ON", "0 64 10 east") + archer("f", "GLOWSTONE_DUST", "0 64 20 east")
                + archer("cold", "TORCH", "0 64 30 east", "torcharrow.burn false") + "shoot t\nshoot r\nshoot f\nshoot cold\ntick 5\n"
                + "player a\nplayer b\nplayer c\nplayer d", "a health 13 fire 100 at 4 64 0", "b health 17 fire 0 at 4 64 10",
                "c health 20 fire 0 at 4 64 20", "d health 13 fire 0 at 4 64 30");
    }

    @Test
    void aPlainArrowKnocksOffATorchInItsBlockOrNorthOfIt() throws Exception {
        start(null);
        run("set -3 65 0 STONE\nset -2 65 0 TORCH\nset -3 65 10 STONE\nset -2 65 9 REDSTONE_TORCH_ON\n"
                + "join a\ngive a 0 BOW 1\ngive a 1 ARROW 1\ntp a 0 64 0 west\nshoot a\njoin b\ngive b 0 BOW 1\ngive b 1 ARROW 1\ntp b 0 64 10 west\nshoot b\n"
                + "tick 3\nblock -2 65 0\nblock -2 65 9", "drop TORCH x1 at -2 65 0", "drop REDSTONE_TORCH_ON x1 at -2 65 9",
                "-2 65 0 AIR data 0 light 0", "-2 65 9 AIR data 0 light 0");
    }

    @Test
    void onlyATorchArrowMeltsAndOnlyWithTheMeltPermission() throws Exception {
        start(null);
        // red's ice, one block nearer at 1 66 20, is lit to 4 but stays ice, because only the
        // torch arrow melts.
        run("set 2 66 0 ICE\nset 1 65 1 SNOW\nset 2 66 10 ICE\nset 1 66 20 ICE\n" + archer("bob", "TORCH", "0 64 0 east")
                + archer("cold", "TORCH", "0 64 10 east", "torcharrow.melt false") + archer("red", "REDSTONE_TORCH_ON", "0 64 20 east")
                + "shoot bob\nshoot cold\nshoot red\nblock 2 66 0\nblock 1 65 1\nblock 2 66 10\nblock 1 66 20", "effect SMOKE at 1 65 1",
                "2 66 0 WATER data 0 light 10", "1 65 1 AIR data 0 light 11", "2 66 10 ICE data 0 light 10", "1 66 20 ICE data 0 light 4");
    }

    @Test
    void aPlayerWhoQuitsOrIsKickedWhileGlowingHasTheLightPutBack() throws Exception {
        start("playerLightTime: 1\n");
        // Quit and kick must put the glow's light back at once, without waiting for a tick.
        run(archer("amy", "TORCH", "0 64 0 east") + archer("ann", "TORCH", "0 64 10 east") + "click amy\nclick ann\nblock 0 64 0\nblock 0 64 10\n"
                + "quit amy\nkick ann\nblock 0 64 0\nblock 0 64 10", "0 64 0 AIR data 0 light 14", "0 64 10 AIR data 0 light 14",
                "0 64 0 AIR data 0 light 0", "0 64 10 AIR data 0 light 0");
    }

    @Test
    void torcharrowReloadNeedsTheReloadPermissionAndReadsTheSettingsAgain() throws Exception {
        start(null);
        run("join bob\ncmd bob torcharrow reload\ncmd bob torcharrow", "[bob] TorchArrow: You don't have a permission for that!", "[bob] /torcharrow reload");
        // Only one key is written; the reload fills in the others.
        Files.writeString(new File(FOLDER, "config.yml").toPath(), "torchArrow:\n  intensity: 5\n");
        run("join op op\ncmd op torcharrow reload\n" + archer("amy", "TORCH", "0 64 10 east") + "shoot amy\nblock 0 65 10",
                "[op] TorchArrow: Config reloaded!", "0 65 10 AIR data 0 light 5");
        // The reload rebuilds TorchArrowSettings, which saves the file with the defaults added
        // after the given key.
        assertTrue(Files.readString(new File(FOLDER, "config.yml").toPath()).startsWith("torchArrow:\n  intensity: 5\n  material: TORCH\n"));
    }
}
