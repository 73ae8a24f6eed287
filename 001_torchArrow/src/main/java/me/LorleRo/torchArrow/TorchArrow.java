/*
 * Holds the plugin's settings and all the shared tracking state for torch arrows, and makes arrows
 * glow by raising block light around them as they fly. onEnable reads and clamps the config, then
 * registers the two listeners. The player listener calls lightArrow when a torch arrow is fired,
 * then calls updateArrowLocation and lightUpBlocks from a repeating task each time the arrow
 * enters a new block. quenchArrow restores the saved light when the arrow dies or hits. Static
 * maps keyed by arrow or by player carry task data, lit blocks, cooldowns and on/off toggles
 * between the listeners and the command handler.
 */
package me.LorleRo.torchArrow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.minecraft.server.EnumSkyBlock;

import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.config.Configuration;

public class TorchArrow extends JavaPlugin {
    
    /**
     * Used only in the enable and disable log lines.
     */
    private double version = 0.4;
    
    public Configuration config;
    
    /**
     * Light level given to the arrow's own block. onEnable clamps it to 0..15, but setIntensity
     * stores any value as given.
     */
    public int intensity;
    /**
     * Divisor for the glow radius in lightUpBlocks. onEnable keeps it at 1 or more, so that
     * integer division never divides by zero.
     */
    public int falloff;
    public Boolean melt;
    public Boolean spawnTorch;
    public int bowDelay;
    
    /**
     * Blocks that a bow click should act on instead of firing, and that a torch may not be
     * attached to. Both listeners use this list.
     */
    public final List<Material> interactiveBlocks = Arrays.asList(Material.DISPENSER, Material.NOTE_BLOCK, Material.BED_BLOCK, Material.CHEST, Material.WORKBENCH,
                                                                  Material.FURNACE, Material.BURNING_FURNACE, Material.SIGN_POST, Material.WOODEN_DOOR, Material.WALL_SIGN,
                                                                  Material.STONE_BUTTON, Material.CAKE_BLOCK, Material.LEVER, Material.TRAP_DOOR, Material.DIODE_BLOCK_OFF,
                                                                  Material.DIODE_BLOCK_ON);
    
    /**
     * Blocks that a placed torch may not be attached to, checked alongside interactiveBlocks.
     */
    public final List<Material> ignoredBlocks = Arrays.asList(Material.WATER, Material.STATIONARY_WATER, Material.LEAVES, Material.GLASS, Material.TORCH);
    
    
    /**
     * Block coordinate where each lit arrow was last seen. Having a key here is exactly what
     * isArrowAlight reports.
     */
    private static HashMap<Arrow, TorchArrowBlockCoord> arrowLocation = new HashMap<Arrow, TorchArrowBlockCoord>();
    /**
     * Every location the latest lightUpBlocks pass touched for an arrow. removeLighting walks this
     * list to undo the pass.
     */
    private static HashMap<Arrow, List<Location>> alightBlocks = new HashMap<Arrow, List<Location>>();
    /**
     * Per torch arrow, holds {repeating task id, torch type (0 normal, 1 redstone)}. Having a key
     * here is how the hit listener tells a torch arrow from a plain one.
     */
    private static Map<Arrow, int[]> arrowData = new HashMap<Arrow, int[]>();
    /**
     * Per lit block, records which arrow last claimed it and the light level to put back once that
     * arrow's light is removed.
     */
    private static HashMap<Location, TorchArrowLightOwner> prevState = new HashMap<Location, TorchArrowLightOwner>();
    /**
     * False while a player's bow is cooling down after a torch shot. A missing key reads as true.
     */
    private static Map<Player, Boolean> canShoot = new HashMap<Player, Boolean>();
    private static Map<Player, Boolean> torchArrowEnabled = new HashMap<Player, Boolean>();
    /**
     * Time in milliseconds of each player's last torch shot, compared against bowDelay.
     */
    private static Map<Player, Long> playerShotTime = new HashMap<Player, Long>();
    
    private final TorchArrowPlayerListener playerListener = new TorchArrowPlayerListener(this);
    private final TorchArrowEntityListener entityListener = new TorchArrowEntityListener(this);
    
    Logger log = Logger.getLogger("Minecraft");
    
    public void onDisable() {
        log.info("TorchArrow v" + this.version + " disabled.");
    }

    public void onEnable() {
        PluginManager pm = getServer().getPluginManager();
        
        getCommand("torcharrow").setExecutor(new TorchArrowCommandManager(this));
        
        loadConfig();
        
        // The config may hold any int, so both values are clamped here. For example, an intensity
        // of 20 becomes 15 and a falloff of 0 becomes 1.
        if (this.intensity < 0) {
            this.intensity = 0;
        } else if (this.intensity > 15) {
            this.intensity = 15;
        }
        
        if (this.falloff < 1) {
            this.falloff = 1;
        } else if (this.falloff > 15) {
            this.falloff = 15;
        }
        
        //register events
        pm.registerEvent(Event.Type.PLAYER_INTERACT, playerListener, Event.Priority.High, this);
        // Projectile hits go to the entity listener. Join, quit and kick keep the per-player maps
        // in step.
        pm.registerEvent(Event.Type.PROJECTILE_HIT, entityListener, Event.Priority.High, this);
        pm.registerEvent(Event.Type.PLAYER_JOIN, playerListener, Event.Priority.Normal, this);
        pm.registerEvent(Event.Type.PLAYER_QUIT, playerListener, Event.Priority.Normal, this);
        pm.registerEvent(Event.Type.PLAYER_KICK, playerListener, Event.Priority.Normal, this);
        
        log.info("TorchArrow v" + this.version + " - Plugin Enabled.");
    }
    
    protected void loadConfig() {
        this.config = this.getConfiguration();
        
        // The instructions header is written only when the file has none, so it never overwrites
        // an existing one.
        if (config.getHeader() == null) {
            config.setHeader("#INSTRUCTIONS\n#\n#arrowGlowIntensity: Intensity of the light coming out of the arrow while its flying. (allowed values: 0-15)\n#arrowGlowFalloff: Use this to tune the arrow glow radius (allowed values: 1-15) Bigger value = smaller glow radius.\n#allowBlockMelt: Allows/disables melting of flat snow blocks, ice blocks and snow blocks in light radius.\n#bowDelay: The delay between shot torch arrows (in milliseconds). Doesn't affect the firing speed of normal arrows.\n#spawnTorch: Enable/disable torch spawn on arrow collision. Also, when disabled, the arrow remains on the impact surface.\n\n");
        }
        
        this.intensity = config.getInt("arrowGlowIntensity", 15);
        this.falloff = config.getInt("arrowGlowFalloff", 3);
        this.melt = config.getBoolean("allowBlockMelt", false);
        this.spawnTorch = config.getBoolean("spawnTorch", true);
        this.bowDelay = config.getInt("bowDelay", 1000);
        
        config.save();
    }
    
    protected Boolean isTorchSpawnOn() {
        return this.spawnTorch;
    }
    
    /**
     * Stores the task id and torch type as a two-element array. A second call for the same arrow
     * replaces the first.
     */
    protected void setArrowData(Arrow arrow, int id, int type) {
        int[] data = {id, type};
        arrowData.put(arrow, data);
    }
    
    protected void setTorchArrowActivity(Player player, Boolean activity) {
        torchArrowEnabled.put(player, activity);
    }
    
    protected void setCanShoot(Player player, Boolean b) {
        canShoot.put(player, b);
    }
    
    protected int[] getArrowData(Arrow arrow) {
        if (arrowData.containsKey(arrow)) {
            return arrowData.get(arrow);
        } else {
            return null;
        }
    }
    
    /**
     * A player with no entry may shoot. The join handler also stores true explicitly.
     */
    protected Boolean getCanShoot(Player player) {
        if (canShoot.containsKey(player)) {
            return canShoot.get(player);
        } else {
            return true;
        }
    }
    
    /**
     * A player with no entry counts as enabled, which matches what the join handler stores.
     */
    protected Boolean getTorchArrowActivity(Player player) {
        if (torchArrowEnabled.containsKey(player)) {
            return torchArrowEnabled.get(player);
        } else {
            return true;
        }
    }
    
    /**
     * Entries are removed when any of the three maps holds the player, so one who never fired a
     * torch arrow and has no shot time is removed too.
     */
    protected void removePlayerTrackers(Player player) {
        if (canShoot.containsKey(player) || torchArrowEnabled.containsKey(player) || playerShotTime.containsKey(player)) {
            canShoot.remove(player);
            torchArrowEnabled.remove(player);
            playerShotTime.remove(player);
        }
    }
    
    protected void removeArrowData(Arrow arrow) {
        if (arrowData.containsKey(arrow)) {
            arrowData.remove(arrow);
        }
    }
    
    /**
     * Re-enables shooting only once strictly more than bowDelay milliseconds have passed since the
     * last torch shot. For example, with 1000 ms and a shot at time t, a click at t+1000 stays
     * blocked and a click at t+1001 passes. With no recorded shot time, the flag stays false.
     */
    protected void checkBowDelay(Player player) {
        if (getCanShoot(player) == false) {
            long current = System.currentTimeMillis();
            if (playerShotTime.containsKey(player)) {
                long last = playerShotTime.get(player);
                if ((current - last) > this.bowDelay) {
                    setCanShoot(player, true);
                }
            }
        }
    }
    
    protected void setPlayerShotTime(Player player) {
        long currtime = System.currentTimeMillis();
        playerShotTime.put(player, currtime);
    }
    
    /**
     * Does nothing unless allowBlockMelt is set. Ice turns to water, snow layers and snow blocks
     * vanish with a smoke effect, and all other blocks are left alone.
     */
    protected void melt(Block block) {
        if (this.melt) {
            Material type = block.getType();
            
            if (type.equals(Material.ICE)) {
                block.setType(Material.WATER);
            } else if (type.equals(Material.SNOW) || type.equals(Material.SNOW_BLOCK)) {
                block.getWorld().playEffect(block.getLocation(), Effect.SMOKE, 2);
                block.setType(Material.AIR);
            }
        }
    }

    protected int getFalloff() {
        return this.falloff;
    }

    protected int getIntensity() {
        return this.intensity;
    }

    protected void setFalloff(int f) {
        this.falloff = f;
    }

    protected void setIntensity(int i) {
        this.intensity = i;
    }
   
    private void addArrowLocation(Arrow arrow) {
        Location l = arrow.getLocation();
        arrowLocation.put(arrow, new TorchArrowBlockCoord(l.getBlockX(), l.getBlockY(), l.getBlockZ()));
    }
    
    protected boolean isArrowAlight(Arrow arrow) {
        return arrowLocation.containsKey(arrow);
    }

    /**
     * Returns false for an untracked arrow, or when the stored coordinate equals the current
     * location. Otherwise it stores the new location and returns true, so the caller relights
     * around the arrow.
     */
    protected boolean updateArrowLocation(Arrow arrow) {
        Location l = arrow.getLocation();
        TorchArrowBlockCoord arrowLoc = arrowLocation.get(arrow);
        
        if (arrowLoc == null) {
            return false;
        } else if (arrowLoc.equals(l)) {
            return false;
        } else {
            arrowLoc.set(l.clone());
            return true;
        }
    }
    
    /**
     * Lights a cube around the arrow whose radius is intensity/falloff. The defaults 15 and 3 give
     * radius 5, an 11x11x11 cube of 1331 blocks. Each see-through block in the cube gets intensity
     * minus its Manhattan distance from the arrow, floored at 0.
     */
    protected void lightUpBlocks(Arrow arrow, int intensity, int falloff) {
        CraftWorld world = (CraftWorld) arrow.getWorld();
        int lightRadius = intensity / falloff;
        int x = arrow.getLocation().getBlockX();
        int y = arrow.getLocation().getBlockY();
        int z = arrow.getLocation().getBlockZ();
        Boolean isTarget;
        
        // The previous pass is undone first, so blocks the arrow has left behind return to their
        // saved level instead of staying lit.
        if (alightBlocks.containsKey(arrow)) {
            removeLighting(arrow);
            alightBlocks.remove(arrow);
        }
        
        List<Location> blockLocations = new ArrayList<Location>();
        
        for (int i = -lightRadius; i <= lightRadius; i++) {
            for (int j = -lightRadius; j <= lightRadius; j++) {
                for (int k = -lightRadius; k <= lightRadius; k++) {
                    Location l = new Location(world, (x+i), (y+j), (z+k));    //the blocks we're gonna light up
                    
                    // Melting runs before the type is read, so ice turned to water or snow turned
                    // to air in this same pass is then lit.
                    melt(world.getBlockAt(l));  //melting stuff near the torch
                    
                    int blockTypeId = world.getBlockAt(l).getTypeId();
                    
                    isTarget = (blockTypeId == 0);  //AIR
                    isTarget = (isTarget || blockTypeId == 6);  //SAPLING
                    isTarget = (isTarget || blockTypeId == 8);  //WATER
                    isTarget = (isTarget || blockTypeId == 9);  //STATIONARY_WATER
                    isTarget = (isTarget || blockTypeId == 18);  //LEAVES
                    isTarget = (isTarget || blockTypeId == 20);  //GLASS
                    isTarget = (isTarget || blockTypeId == 31);  //LONG_GRASS
                    
                    if (isTarget) {
                        // For example, intensity 15 at offset (2,-1,3) gives 15-6 = 9, and the
                        // corner (5,5,5) gives 15-15 = 0.
                        int newIntensity = (intensity - (Math.abs(i)+ Math.abs(j) + Math.abs(k))) < 0 ? 0 : (intensity - (Math.abs(i)+ Math.abs(j) + Math.abs(k)));
                        TorchArrowLightOwner prevLightLevel = prevState.get(l);
                        int worldLightLevel = world.getHandle().getLightLevel((x+i), (y+j), (z+k));
                        
                        if (prevLightLevel != null) {
                            // Ownership moves to this arrow only when it brings more light than
                            // the saved level and another arrow holds the record. An arrow never
                            // overwrites its own record. The saved level goes with it, since the
                            // world's level now holds the other arrow's light.
                            if ((prevLightLevel.getLevel() < newIntensity) && (!prevLightLevel.getOwner().equals(arrow))) {
                                prevState.remove(l);
                                prevState.put(l, new TorchArrowLightOwner(arrow, prevLightLevel.getLevel())); //keeping the saved light in case all the arrow lights are gone
                            }
                        } else {
                            // The first claim on a block saves the world's current level, so that
                            // level can be put back later.
                            prevState.put(l, new TorchArrowLightOwner(arrow, world.getHandle().getLightLevel((x+i), (y+j), (z+k))));    //saving the world light
                        }
      
                        // The world handle's call runs only when newIntensity exceeds the block's
                        // current level, so brighter existing light is left as it is.
                        if (newIntensity > worldLightLevel) {
                            world.getHandle().b(EnumSkyBlock.BLOCK, (x+i), (y+j), (z+k), newIntensity);    
                        }
                        
                        // Every target block is recorded, including ones left unchanged, so
                        // removeLighting checks them all.
                        blockLocations.add(l);
                    }
                }
            }
        }
        
        alightBlocks.put(arrow, blockLocations);
    }
    
    /**
     * Puts back the saved level only on blocks this arrow still owns. Blocks claimed by another
     * arrow keep their record for that arrow to restore. Because it reads alightBlocks, callers
     * must remove the arrow's entry only after calling it.
     */
    private void removeLighting(Arrow arrow) {
        for (Location l : alightBlocks.get(arrow)) {
            TorchArrowLightOwner lightOwner = prevState.get(l);
            if (lightOwner != null) {
                if (lightOwner.getOwner().equals(arrow)) {
                    ((CraftWorld) arrow.getWorld()).getHandle().b(EnumSkyBlock.BLOCK, l.getBlockX(), l.getBlockY(), l.getBlockZ(), lightOwner.getLevel());
                    prevState.remove(l);
                }
            }
        }
    }
    
    /**
     * Draws the first cube and starts location tracking, which makes isArrowAlight true for this
     * arrow.
     */
    protected void lightArrow(Arrow arrow) {
        lightUpBlocks(arrow, this.intensity, this.falloff);
        addArrowLocation(arrow);
    }
    
    /**
     * Stops tracking and restores the saved light. A second call finds no entries and does
     * nothing.
     */
    protected void quenchArrow(Arrow arrow) {
        if (arrowLocation.containsKey(arrow)) {
            arrowLocation.remove(arrow);
        }
        if (alightBlocks.containsKey(arrow)) {
            removeLighting(arrow);
            alightBlocks.remove(arrow);
        }
    }
}
