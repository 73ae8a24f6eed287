/*
 * Lights the blocks around arrows in flight and holds the plugin's settings and per-player and
 * per-arrow state. loadConfig reads the config file, clamps each value to its range and derives
 * the light radius. Before the plugin registers its listeners, it loads the config and wires the
 * torcharrow command. A fired arrow is started with lightArrow; while it flies,
 * updateArrowLocation and lightUpBlocks are called again, and quenchArrow ends it. lightUpBlocks
 * records in prevLightState which arrow owns each lit block and the level to restore, which
 * removeLighting uses to undo only that arrow's light. The bow delay works through canShoot and
 * playerShotTime: setCanShoot(false) plus setPlayerShotTime blocks a player, and checkBowDelay
 * lifts the block later.
 */
package me.LorleRo.torchArrow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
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

public class TorchArrow extends JavaPlugin {
	/**
	 * Glow level at the arrow's own block, clamped to 0-15; lightUpBlocks subtracts distance from
	 * it.
	 */
	private int intensity;
	private int falloff;
	/**
	 * Half-width of the cube lit around an arrow, derived from intensity, falloff and smoothLight
	 * in loadConfig.
	 */
	private int lightRadius;
	private boolean smoothLight;
	private double arrowBurnChance;
	private int arrowBurnDuration;
	private double torchArrowDmgMul;
	private double rTorchArrowDmgMul;
	private double flareArrowDmgMul;
	private int bowDelay;
	private boolean spawnTorches;
	private int flareGlowTime;
	private boolean warningMsg;
	/**
	 * The player listener checks a right-clicked block against this list and denies bow use, so
	 * the block is used instead of firing.
	 */
	public final List<Material> interactiveBlocks = Arrays.asList(
		Material.DISPENSER, Material.NOTE_BLOCK, Material.BED_BLOCK, Material.CHEST, Material.WORKBENCH,
		Material.FURNACE, Material.BURNING_FURNACE, Material.SIGN_POST, Material.WOODEN_DOOR, Material.WALL_SIGN,
		Material.STONE_BUTTON, Material.CAKE_BLOCK, Material.LEVER, Material.TRAP_DOOR, Material.DIODE_BLOCK_OFF,
		Material.DIODE_BLOCK_ON);
	public final List<Material> ignoredBlocks = Arrays.asList(
		Material.WATER, Material.STATIONARY_WATER, Material.LEAVES, Material.GLASS, Material.TORCH,
		Material.STATIONARY_LAVA, Material.LONG_GRASS, Material.WHEAT);
	//Storage for used data
	private static HashMap<Arrow, TorchArrowBlockCoord> arrowLocation = new HashMap<Arrow, TorchArrowBlockCoord>();
	/**
	 * The locations each arrow lit on its last pass, so removeLighting undoes exactly those blocks
	 * and no others.
	 */
	private static HashMap<Arrow, List<Location>> alightBlocks = new HashMap<Arrow, List<Location>>();
	/**
	 * Maps an arrow's entity id to its repeating scheduler task id, so the task can cancel itself
	 * once the arrow is dead.
	 */
	private static HashMap<Integer, Integer> arrowTaskId = new HashMap<Integer, Integer>();
	/**
	 * The type each light arrow was fired with, by entity id, so it lands as that type whatever
	 * its shooter has chosen since.
	 */
	private static HashMap<Integer, Integer> arrowType = new HashMap<Integer, Integer>();
	/**
	 * For each lit block: which arrow last claimed it, and the light level to put back (null on a
	 * first claim, kept when the claim passes from another arrow).
	 */
	private static HashMap<Location, TorchArrowLightOwner> prevLightState = new HashMap<Location, TorchArrowLightOwner>();
	/**
	 * These three per-player maps are cleared by removePlayerTrackers when a player quits or is
	 * kicked.
	 */
	private static HashMap<Player, Integer> activeArrowType = new HashMap<Player, Integer>();
	private static HashMap<Player, Boolean> canShoot = new HashMap<Player, Boolean>();
	private static HashMap<Player, Long> playerShotTime = new HashMap<Player, Long>();
	//Listeners
	private final TorchArrowPlayerListener playerListener = new TorchArrowPlayerListener(this);
	private final TorchArrowEntityListener entityListener = new TorchArrowEntityListener(this);
	//Loggers
	Logger log = Logger.getLogger("Minecraft");

	public void onDisable() {
		log.info(getDescription().getFullName() + " disabled.");
	}

	public void onEnable() {
		PluginManager pm = this.getServer().getPluginManager();

		getCommand("torcharrow").setExecutor(new TorchArrowCommandManager(this));
		// Loaded before the listeners are registered, so the fields hold configured values when
		// the first events arrive.
		loadConfig(false);

		pm.registerEvent(Event.Type.PLAYER_INTERACT, playerListener, Event.Priority.High, this);
		pm.registerEvent(Event.Type.ENTITY_DAMAGE, entityListener, Event.Priority.High, this);
		pm.registerEvent(Event.Type.PROJECTILE_HIT, entityListener, Event.Priority.Monitor, this);
		pm.registerEvent(Event.Type.PLAYER_JOIN, playerListener, Event.Priority.Monitor, this);
		pm.registerEvent(Event.Type.PLAYER_QUIT, playerListener, Event.Priority.Monitor, this);
		pm.registerEvent(Event.Type.PLAYER_KICK, playerListener, Event.Priority.Monitor, this);

		log.info(getDescription().getFullName() + " - Plugin Enabled.");
	}

	/**
	 * With reload true the file is read again from disk first; saveConfig writes back the header
	 * and any defaults that were filled in.
	 */
	protected void loadConfig(boolean reload) {
		if (reload) {this.reloadConfig();}
		getConfig().options().copyHeader(true);
		getConfig().options().header("INSTRUCTIONS\n\n" +
									 "arrowGlowIntensity: Intensity of the light coming out from the arrow while it is flying. (allowed values: 0-15)\n" +
									 "arrowGlowFalloff: Use this to reduce the arrow glow radius for faster processing (allowed values: 0-6) Big value = Small glow radius.\n" +
									 "spawnTorches: Enable/disable torch spawning on arrow impact. If set to false, this overrides the preset permissions\n" +
									 "arrowBurnChance: Chance that the arrow lights hit entity on fire. Values: 0.0 - 1.0\n" +
									 "arrowBurnDuration: Indicates how long time (in seconds) the hit entity is on fire.\n" +
									 "rTorchArrowDmgMul: Damage multiplier for the redstone torch arrow.\n" +
									 "torchArrowDmgMul: Damage multiplier for the torch arrow.\n" +
									 "flareArrowDmgMul: Damage multiplier for the flare arrow.\n" +
									 "arrowBurnDuration: Indicates how long time (in seconds) the hit entity is on fire.\n" +
									 "flareGlowTime: Defines the time (in seconds approximately) how long the flare will glow after impact.\n" +
									 "smoothLighting: Activates smoother lighting effect. This may slow down your server.\n" +
									 "bowDelay: The delay between shot torch arrows (in milliseconds). Doesn't affect the firing speed of normal arrows.\n" +
									 "warningMsg: Warns if you try to shoot without arrows.\n");
		// Set before the values are read, so a key missing from the file takes its default value
		// and is then saved.
		getConfig().options().copyDefaults(true);
		//Read values and clamp them to their allowed ranges
		intensity = Math.min(Math.max(0, getConfig().getInt("arrowGlowIntensity")), 15);
		falloff = Math.min(Math.max(0, getConfig().getInt("arrowGlowFalloff")), 6);
		spawnTorches = getConfig().getBoolean("spawnTorches");
		smoothLight = getConfig().getBoolean("smoothLighting");
		arrowBurnChance = Math.min(Math.max(0.0, getConfig().getDouble("arrowBurnChance")), 1.0);
		arrowBurnDuration = Math.max(0, getConfig().getInt("arrowBurnDuration"));
		rTorchArrowDmgMul = Math.max(0.0, getConfig().getDouble("rTorchArrowDmgMul"));
		torchArrowDmgMul = Math.max(0.0, getConfig().getDouble("torchArrowDmgMul"));
		flareArrowDmgMul = Math.max(0.0, getConfig().getDouble("flareArrowDmgMul"));
		flareGlowTime = Math.max(0, getConfig().getInt("flareGlowTime"));
		bowDelay = Math.max(0, getConfig().getInt("bowDelay"));
		warningMsg= getConfig().getBoolean("warningMsg");
		saveConfig();
		//Calculate maximum light radius
		int maxLightRadius;
		if (smoothLight) {
			// Example: intensity 15 gives 30/π/√3 ≈ 5.51, floored to 5; intensity 14 gives about
			// 5.15, so 5.
			maxLightRadius = (int)Math.floor((2*intensity)/Math.PI/Math.sqrt(3));
		} else {
			// Integer division happens before floor: intensity 15 gives 5, and 14 gives 4.
			maxLightRadius = (int)Math.floor((intensity)/3);
		}
		// A falloff larger than the radius clamps to 0, which lights only the arrow's own block.
		lightRadius = Math.max(maxLightRadius-falloff, 0);
	}

	//Export getters
	public boolean isWarningMsg() {
		return warningMsg;
	}

	public double getTorchArrowDmgMul() {
		return torchArrowDmgMul;
	}

	public double getrTorchArrowDmgMul() {
		return rTorchArrowDmgMul;
	}

	public double getFlareArrowDmgMul() {
		return flareArrowDmgMul;
	}

	protected void setArrowTaskId(int arrowId, int id) {
		arrowTaskId.put(arrowId, id);
	}

	protected void setArrowType(int arrowId, int type) {
		arrowType.put(arrowId, type);
	}

	protected void setActiveArrowType(int type, Player player) {
		activeArrowType.put(player, type);
	}

	protected void setCanShoot(Player player, boolean b) {
		canShoot.put(player, b);
	}

	/**
	 * These getters return -1 for an id or player that has no entry.
	 */
	protected int getArrowTaskId(int arrowId) {
		if (arrowTaskId.containsKey(arrowId)) {
			return arrowTaskId.get(arrowId);
		}
		return -1;
	}

	protected int getArrowType(int arrowId) {
		if (arrowType.containsKey(arrowId)) {
			return arrowType.get(arrowId);
		}
		return -1;
	}

	protected int getActiveArrowType(Player player) {
		if (activeArrowType.containsKey(player)) {
			return activeArrowType.get(player);
		}
		return -1;
	}

	protected double getArrowBurnChance() {
		return arrowBurnChance;
	}

	protected int getArrowBurnDuration() {
		return arrowBurnDuration;
	}

	/**
	 * A player with no entry, such as one never seen joining, may shoot.
	 */
	protected boolean getCanShoot(Player player) {
		if (canShoot.containsKey(player)) {
			return canShoot.get(player);
		}
		return true;
	}

	protected boolean getSpawnTorches() {
		return spawnTorches;
	}

	protected int getFlareGlowTime() {
		return flareGlowTime;
	}

	protected boolean getTorchArrowActivity(Player player) {
		return player.hasPermission("torcharrow.enable");
	}

	protected void removePlayerTrackers(Player player) {
		//Remove player from trackers upon quit
		if (canShoot.containsKey(player)) {
			canShoot.remove(player);
		}
		if (playerShotTime.containsKey(player)) {
			playerShotTime.remove(player);
		}
		if (activeArrowType.containsKey(player)) {
			activeArrowType.remove(player);
		}
	}

	protected void removeArrowTaskId(int arrowId) {
		if (arrowTaskId.containsKey(arrowId)) {
			arrowTaskId.remove(arrowId);
		}
		if (arrowType.containsKey(arrowId)) {
			arrowType.remove(arrowId);
		}
	}

	/**
	 * Only clears a block and never sets one, and the gap must be strictly greater than bowDelay.
	 * Example: with bowDelay 500, a click 400 ms after the shot stays blocked and one at 501 ms is
	 * allowed. A blocked player with no recorded shot time stays blocked.
	 */
	protected void checkBowDelay(Player player) {
		if (!getCanShoot(player)) {
			long current = System.currentTimeMillis();
			if (playerShotTime.containsKey(player)) {
				long last = playerShotTime.get(player);
				if ((current - last) > bowDelay) {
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
	 * Acts only when the shooter has the melt permission and their active arrow type is 0. The
	 * listener sets 0 for a plain torch. Ice becomes water, and snow becomes air with a smoke
	 * effect.
	 */
	protected void melt(Block block, Player player) {
		//Melting ice/snow
		if (player.hasPermission("torcharrow.melt") && this.getActiveArrowType(player) == 0) {
		Material type = block.getType();
			if (type.equals(Material.ICE)) {
				block.setType(Material.WATER);
			} else if (type.equals(Material.SNOW) || type.equals(Material.SNOW_BLOCK)) {
				block.getWorld().playEffect(block.getLocation(), Effect.SMOKE, 2);
				block.setType(Material.AIR);
			}
		}
	}

	protected int getLightRadius() {
		return lightRadius;
	}

	protected int getIntensity() {
		return intensity;
	}

	/**
	 * Block coordinates are stored rather than the Location, so movement inside one block does not
	 * count as a move.
	 */
	private void addArrowLocation(Arrow arrow) {
		Location l = arrow.getLocation();
		arrowLocation.put(arrow, new TorchArrowBlockCoord(l.getBlockX(), l.getBlockY(), l.getBlockZ()));
	}

	protected boolean isArrowAlight(Arrow arrow) {
		return arrowLocation.containsKey(arrow);
	}

	/**
	 * Returns true only for a tracked arrow whose position differs from the stored coordinate. The
	 * stored object is updated in place, so the next call compares against the new position.
	 */
	protected boolean updateArrowLocation(Arrow arrow) {
		Location l = arrow.getLocation();
		TorchArrowBlockCoord arrowLoc = arrowLocation.get(arrow);
		if (arrowLoc == null) {return false;}
		if (arrowLoc.equals(l)) {return false;}
		arrowLoc.set(l);
		return true;
	}

	protected HashMap<Arrow, TorchArrowBlockCoord> getArrowLocations() {
		return arrowLocation;
	}

	/**
	 * Undoes the arrow's previous pass, then visits a cube of side 2r+1 around the arrow; r = 2
	 * means 125 blocks. Only blocks whose type id is in the list below get light. Each lit block's
	 * location is saved for the next removeLighting.
	 */
	protected void lightUpBlocks(Arrow arrow, int intensity, int lightRadius, boolean trueState) {
		//Set up some variables
		final CraftWorld world = ((CraftWorld)arrow.getWorld());
		final int x = arrow.getLocation().getBlockX(), y = arrow.getLocation().getBlockY(), z = arrow.getLocation().getBlockZ();

		//Remove light from blocks an entity is no longer in
		if (alightBlocks.containsKey(arrow)) {
			removeLighting(arrow, trueState);
			alightBlocks.remove(arrow);
		}

		//Light it up! :D
		List<Location> blockLocations = new ArrayList<Location>();
		for (int i = -lightRadius; i <= lightRadius; i++) {
			for (int j = -lightRadius; j <= lightRadius; j++) {
				for (int k = -lightRadius; k <= lightRadius; k++) {
					final Location l = new Location(world, x + i, y + j, z + k);
					// Melting runs on every block in the cube before its type id is read, so a
					// block that just melted is tested by its new type.
					melt(world.getBlockAt(l), ((Player)arrow.getShooter()));
					int id = world.getBlockAt(l).getTypeId();
					Boolean isTarget = (id == 0  || id == 6  || id == 8   || id == 9 || id == 18 ||
										id == 20 || id == 31 || id == 44  || id == 64 || id == 78 ||
										id == 79 || id == 96);
					if (isTarget) {
						int newIntensity;
                                                if (smoothLight) {
                                                         // Smooth mode uses Euclidean distance times π/2, and
                                                         // the other mode uses Manhattan distance. For
                                                         // intensity 15 at offset (2,0,0), smooth gives
                                                         // floor(15 - 3.14) = 11 and plain gives 13. At
                                                         // (1,1,1) both give 12.
                                                         newIntensity = (int)Math.floor((intensity - ((Math.PI/2)*Math.sqrt(Math.pow(i, 2) + Math.pow(j, 2) + Math.pow(k, 2)))));
                                                } else {
                                                         newIntensity = (intensity - (Math.abs(i) + Math.abs(j) + Math.abs(k)));
                                                }
						// Far corners of the cube can go negative, so the result is clamped to
						// 0-15.
						newIntensity = Math.max(Math.min(newIntensity, 15), 0);
						TorchArrowLightOwner prevLightLevel = prevLightState.get(l);
						final int worldLightLevel = world.getHandle().getLightLevel(x+i, y+j, z+k);
						//Changed owner? The saved level goes with the block.
						if (prevLightLevel != null) {
							if (worldLightLevel < newIntensity && !prevLightLevel.getOwner().equals(arrow)) {
								prevLightState.remove(l);
								prevLightState.put(l, new TorchArrowLightOwner(arrow, prevLightLevel.getLevel()));
							}
						} else {
							// A first claim stores no level; removeLighting treats null
							// differently from a saved level.
							prevLightState.put(l, new TorchArrowLightOwner(arrow, null));
						}
						//Raise the block light if the arrow is brighter
						if (newIntensity > worldLightLevel) {
							world.getHandle().a(EnumSkyBlock.BLOCK, x+i, y+j, z+k, newIntensity);
						}
						blockLocations.add(l);
					}
				}
			}
		}
		// This replaces the list from the previous pass, which was already undone and removed
		// above.
		alightBlocks.put(arrow, blockLocations);
	}

	/**
	 * A block with no ownership entry gets the single-argument world call. A block owned by
	 * another arrow is skipped and left for that arrow to undo. A block owned by this arrow gets
	 * its saved level back or the single-argument call, and then loses its entry.
	 */
	private void removeLighting(Arrow arrow, boolean trueState) {
		//Remove lighting
		for (Location l : alightBlocks.get(arrow)) {
			TorchArrowLightOwner lightOwner = prevLightState.get(l);
			if (lightOwner == null) {
				((CraftWorld)arrow.getWorld()).getHandle().b(EnumSkyBlock.BLOCK, l.getBlockX(), l.getBlockY(), l.getBlockZ());
			} else if (lightOwner.getOwner().equals(arrow)) {
				// A saved level is written back; null means the block's light is reset.
				if (lightOwner.getLevel() != null) {
					((CraftWorld)arrow.getWorld()).getHandle().a(EnumSkyBlock.BLOCK, l.getBlockX(), l.getBlockY(), l.getBlockZ());
					((CraftWorld)arrow.getWorld()).getHandle().a(EnumSkyBlock.BLOCK, l.getBlockX(), l.getBlockY(), l.getBlockZ(), lightOwner.getLevel());
					// The entry is dropped so the next arrow to reach this block makes a fresh
					// first claim.
					prevLightState.remove(l);
				} else {
					((CraftWorld)arrow.getWorld()).getHandle().b(EnumSkyBlock.BLOCK, l.getBlockX(), l.getBlockY(), l.getBlockZ());
					prevLightState.remove(l);
				}
			}
		}
	}

	/**
	 * Lighting comes before the location is recorded. Until addArrowLocation runs, isArrowAlight
	 * is false and updateArrowLocation returns false.
	 */
	protected void lightArrow(Arrow arrow) {
		lightUpBlocks(arrow, intensity, lightRadius, false);
		addArrowLocation(arrow);
	}

	/**
	 * The location entry is removed first, so isArrowAlight turns false. Each step is guarded, so
	 * calling this again on the same arrow does nothing.
	 */
	protected void quenchArrow(Arrow arrow, boolean trueLevel) {
		if (arrowLocation.containsKey(arrow)) {
			arrowLocation.remove(arrow);
		}
		if (alightBlocks.containsKey(arrow)) {
			removeLighting(arrow, trueLevel);
			alightBlocks.remove(arrow);
		}
	}

}
