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
import org.bukkit.util.config.Configuration;

/**
 * Plugin entry point. It keeps the per-arrow glow, per-player shooting state and the light each
 * arrow has overwritten in static maps shared by all listeners.
 */
public class TorchArrow extends JavaPlugin {
	
	//Version number
	private String version = "0.8";
	
	//Configuration settings
	public Configuration config;
	private int intensity;
	private int falloff;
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
	public final List<Material> interactiveBlocks = Arrays.asList(
		Material.DISPENSER, Material.NOTE_BLOCK, Material.BED_BLOCK, Material.CHEST,
		Material.WORKBENCH, Material.FURNACE, Material.BURNING_FURNACE, Material.SIGN_POST,
		Material.WOODEN_DOOR, Material.WALL_SIGN, Material.STONE_BUTTON, Material.CAKE_BLOCK,
		Material.LEVER, Material.TRAP_DOOR, Material.DIODE_BLOCK_OFF, Material.DIODE_BLOCK_ON
	);
	public final List<Material> ignoredBlocks = Arrays.asList(
		Material.WATER, Material.STATIONARY_WATER, Material.LEAVES,
		Material.GLASS, Material.TORCH, Material.STATIONARY_LAVA,
		Material.LONG_GRASS, Material.WHEAT
	);
		
	//Arrow and player tracking
	private static HashMap<Arrow,TorchArrowBlockCoord> arrowLocation = new HashMap<Arrow,TorchArrowBlockCoord>();
	private static HashMap<Arrow,List<Location>> alightBlocks = new HashMap<Arrow, List<Location>>();
	private static HashMap<Integer,Integer> arrowTaskId = new HashMap<Integer,Integer>();
	private static HashMap<Integer,Integer> arrowType = new HashMap<Integer,Integer>();
	/**
	 * Keyed by block Location and shared by all arrows, so overlapping glows must go through the
	 * owner checks in lightUpBlocks.
	 */
	private static HashMap<Location,TorchArrowLightOwner> prevLightState = new HashMap<Location,TorchArrowLightOwner>();
	private static HashMap<Player, Integer> activeArrowType = new HashMap<Player, Integer>();
	private static HashMap<Player, Boolean> canShoot = new HashMap<Player, Boolean>();
	private static HashMap<Player, Long> playerShotTime = new HashMap<Player, Long>();
		
	//Event listeners
	private final TorchArrowPlayerListener playerListener = new TorchArrowPlayerListener(this);
	private final TorchArrowEntityListener entityListener = new TorchArrowEntityListener(this);
	
	//Initializing logger
	Logger log = Logger.getLogger("Minecraft");	
		
	@Override
	public void onDisable() {		
		log.info("TorchArrow v" + version + " disabled.");
	}

	@Override
	public void onEnable() {		
		
		//Initializing plugin manager
		PluginManager pm = getServer().getPluginManager();
		
		//Registering command executors
		getCommand("torcharrow").setExecutor(new TorchArrowCommandManager(this));
				
		//Configuration file
		loadConfig(false);
		
		//Player events
		pm.registerEvent(Event.Type.PLAYER_INTERACT,  this.playerListener, Event.Priority.High, this);
		
		//Entity events
		pm.registerEvent(Event.Type.ENTITY_DAMAGE, this.entityListener, Event.Priority.High, this);
		// Monitor handlers run after all other priorities.
		pm.registerEvent(Event.Type.PROJECTILE_HIT, this.entityListener, Event.Priority.Monitor, this);
		
		//Player tracking
		pm.registerEvent(Event.Type.PLAYER_JOIN, this.playerListener, Event.Priority.Monitor, this);
		pm.registerEvent(Event.Type.PLAYER_QUIT, this.playerListener, Event.Priority.Monitor, this);
		pm.registerEvent(Event.Type.PLAYER_KICK, this.playerListener, Event.Priority.Monitor, this);
		
		log.info("TorchArrow v" + version + " - Plugin Enabled.");
	}
	
	//Loads config
	protected void loadConfig(boolean reload){	
		
		config = getConfiguration();
		
		// Only a reload re-reads the file from disk.
		if(reload) config.load();
		
		// An existing header in the file is left untouched.
		if(config.getHeader() == null) {
			config.setHeader(
			"#INSTRUCTIONS\n" +
			"#\n" +
			"#arrowGlowIntensity: Intensity of the light coming out from the arrow while it is flying. (allowed values: 0-15)\n" +
			"#arrowGlowFalloff: Use this to reduce the arrow glow radius for faster processing (allowed values: 0-6) Big value = Small glow radius.\n" +
			"#spawnTorches: Enable/disable torch spawning on arrow impact. If set to false, this overrides the preset permissions\n" +
			"#arrowBurnChance: Chance that the arrow lights hit entity on fire. Values: 0.0 - 1.0\n" +
			"#arrowBurnDuration: Indicates how long time (in seconds) the hit entity is on fire.\n" +
			"#rTorchArrowDmgMul: Damage multiplier for the redstone torch arrow.\n" +
			"#torchArrowDmgMul: Damage multiplier for the torch arrow.\n" +
			"#flareArrowDmgMul: Damage multiplier for the flare arrow.\n" +
			"#arrowBurnDuration: Indicates how long time (in seconds) the hit entity is on fire.\n" +
			"#flareGlowTime: Defines the time (in seconds approximately) how long the flare will glow after impact.\n" +
			"#smoothLighting: Activates smoother lighting effect. This may slow down your server.\n" +
			"#bowDelay: The delay between shot torch arrows (in milliseconds). Doesn't affect the firing speed of normal arrows.\n" +
			"#warningMsg: Warns if you try to shoot without arrows.\n"
			);	
		}
		
		intensity = config.getInt("arrowGlowIntensity", 14);
		falloff = config.getInt("arrowGlowFalloff", 0);
		spawnTorches = config.getBoolean("spawnTorches", true);
		smoothLight = config.getBoolean("smoothLighting", true);
		arrowBurnChance = config.getDouble("arrowBurnChance", 1.0);
		arrowBurnDuration = config.getInt("arrowBurnDuration", 5);
		rTorchArrowDmgMul = config.getDouble("rTorchArrowDmgMul", 0.5);
		torchArrowDmgMul = config.getDouble("torchArrowDmgMul", 1.25);
		flareArrowDmgMul = config.getDouble("flareArrowDmgMul", 0.0);
		flareGlowTime = config.getInt("flareGlowTime", 6);
		bowDelay = config.getInt("bowDelay", 1000);
		warningMsg = config.getBoolean("warningMsg", true);
				
		// The file is saved only on first load and before clamping, so out-of-range values stay in
		// the file while the fields hold the clamped ones.
		if(!reload) config.save();
		
		//Get sane values
		intensity = Math.min(Math.max(intensity, 0), 15);
		falloff = Math.min(Math.max(falloff, 0), 6);
		arrowBurnChance = Math.min(Math.max(arrowBurnChance, 0), 1);
		arrowBurnDuration = Math.max(arrowBurnDuration, 0);
		torchArrowDmgMul = Math.max(torchArrowDmgMul, 0);
		rTorchArrowDmgMul = Math.max(rTorchArrowDmgMul, 0);
		flareArrowDmgMul = Math.max(flareArrowDmgMul, 0);
		flareGlowTime = Math.max(flareGlowTime, 0);
		bowDelay = Math.max(bowDelay, 0);
		
		//Compute light radius based on its intensity
		int maxLightRadius;
		// Smooth light loses π/2 per block of straight-line distance, and the farthest cube corner
		// lies r·√3 away, so r ≤ 2·intensity/(π·√3). For intensity 14: 28/5.44 = 5.1, so r = 5.
		// Without smooth light the corner lies 3r steps away, so 14/3 gives r = 4.
		if(smoothLight) maxLightRadius = (int)(Math.floor(2 * intensity / Math.PI / Math.sqrt(3)));
		else maxLightRadius = (int)Math.floor(intensity / 3);
		
		//The actual light radius is the maximum possible light radius minus its falloff
		lightRadius = Math.max(maxLightRadius - falloff, 0); 
	}
	
	//Returns if a warning is shown when trying to shoot without arrows
	public boolean isWarningMsg() { return warningMsg; }
	
	//Returns different damage multipliers
	public double getTorchArrowDmgMul(){ return torchArrowDmgMul; }
	public double getrTorchArrowDmgMul(){ return rTorchArrowDmgMul; }
	public double getFlareArrowDmgMul(){ return flareArrowDmgMul; }
	
	//Sets the arrow type the player is using
	protected void setActiveArrowType(int type, Player player) { activeArrowType.put(player, type); }	
	
	//Sets if the player may shoot arrows or not
	protected void setCanShoot(Player player, boolean canShootValue){ canShoot.put(player, canShootValue); }
	
	//Sets and returns the arrow task ID
	protected void setArrowTaskId(int arrowId, int id){ arrowTaskId.put(arrowId, id); }
	protected int getArrowTaskId(int arrowId){ 
		// -1 means no task is recorded for this arrow id.
		if (arrowTaskId.containsKey(arrowId)) return arrowTaskId.get(arrowId); 
		else return -1;
	}
	
	//Sets and returns the type an arrow was fired with, so it lands as that type whatever its
	//shooter has chosen since
	protected void setArrowType(int arrowId, int type){ arrowType.put(arrowId, type); }
	protected int getArrowType(int arrowId){ 
		if (arrowType.containsKey(arrowId)) return arrowType.get(arrowId); 
		else return -1;
	}
	
	//Returns the active arrow type
	protected int getActiveArrowType(Player player) { 
		// -1 means no arrow type has been selected.
		if (activeArrowType.containsKey(player)) return activeArrowType.get(player); 
		else return -1;
	}
	
	//Returns the arrow burn chance
	protected double getArrowBurnChance(){ return arrowBurnChance; }
	
	//Returns the arrow burn duration
	protected int getArrowBurnDuration(){ return arrowBurnDuration; }
	
	//Returns if the player may shoot; untracked players may always shoot
	protected boolean getCanShoot(Player player) { 
		if (canShoot.containsKey(player)) return canShoot.get(player);
		else return true;
	}	
	
	//Returns if torches spawn on impact and how long flares glow
	protected boolean getSpawnTorches() { return spawnTorches; }
	protected int getFlareGlowTime(){ return flareGlowTime; }	
	
	//Returns if the player has permission to use TorchArrow
	protected boolean getTorchArrowActivity(Player player){ 
		return player.hasPermission("torcharrow.enable"); 
	}
		
	//Remove player from tracking HashMaps
	protected void removePlayerTrackers(Player player){
		if(canShoot.containsKey(player)) canShoot.remove(player);
		if(playerShotTime.containsKey(player)) playerShotTime.remove(player);
		if(activeArrowType.containsKey(player)) activeArrowType.remove(player);
	}
	
	//Removes arrow task ID and type
	protected void removeArrowTaskId(int arrowId){ 
		if (arrowTaskId.containsKey(arrowId)) arrowTaskId.remove(arrowId);
		if (arrowType.containsKey(arrowId)) arrowType.remove(arrowId);
	}
	
	//Allows shooting again once the bow delay has passed since the last shot
	protected void checkBowDelay(Player player){
		// Only a blocked player can be unblocked. Without a recorded shot time the player stays
		// blocked. With a 1000 ms delay, shooting is allowed again from 1001 ms after the last
		// shot.
		if(!getCanShoot(player)){
			long current = System.currentTimeMillis();
			if(playerShotTime.containsKey(player)){ 
				long last = playerShotTime.get(player);
				if(current - last > bowDelay) setCanShoot(player, true);
			}
		}
	}
	
	//Sets the last shot time (in milliseconds)
	protected void setPlayerShotTime(Player player){
		long currtime = System.currentTimeMillis();
		playerShotTime.put(player, currtime);
	}
	
	//Turns ice into water and removes snow	
	protected void melt(Block block, Player player) {
		if (player.hasPermission("torcharrow.melt")) {
			// Only arrow type 0 melts ice and snow.
			if(getActiveArrowType(player) == 0){
				Material type = block.getType();
				if (type.equals(Material.ICE)) {
					block.setType(Material.WATER);
				}else if (type.equals(Material.SNOW) || type.equals(Material.SNOW_BLOCK)) {				
					block.getWorld().playEffect(block.getLocation(), Effect.SMOKE, 2);
					block.setType(Material.AIR);
				}
			}
		}
	}	
		
	//Returns the effective light radius and intensity (sanitized)
	protected int getLightRadius() { return lightRadius; }
	protected int getIntensity() { return intensity; }	
	
	//Adds an arrow location to the HashMap
	private void addArrowLocation(Arrow arrow){
		Location l = arrow.getLocation();
		arrowLocation.put(arrow, new TorchArrowBlockCoord(l.getBlockX(), l.getBlockY(), l.getBlockZ()));
	}
	
	protected boolean isArrowAlight(Arrow arrow){
		return arrowLocation.containsKey(arrow);
	}
	
	//Compares the arrow current block coordinates to the last stored ones. 
	//If not equal, update both the HashMap and the current variable.
	//Finally, returns true if the arrow's current location does not match the
	//last stored location.
	protected boolean updateArrowLocation(Arrow arrow){
		Location l = arrow.getLocation();
		TorchArrowBlockCoord arrowLoc = arrowLocation.get(arrow);
		// Arrows that were never lit or were already quenched never report movement.
		if (arrowLoc == null) return false;
		// An arrow still inside the same block reports no move. Otherwise the stored coordinate
		// object is updated in place, so the map entry is not replaced.
		if (arrowLoc.equals(l)) return false;
		else{
			arrowLoc.set(l);
			return true;
		}
	}	
	
	//Returns the global HashMap of arrow locations
	protected HashMap<Arrow,TorchArrowBlockCoord> getArrowLocations(){
		return arrowLocation;
	}
	
	//Lights up the blocks in the world based on lightRadius and stores the affected blocks for the arrow
	@SuppressWarnings("deprecation")
	protected void lightUpBlocks(Arrow arrow, int intensity, int lightRadius,
			boolean trueState) {

		CraftWorld world = (CraftWorld) arrow.getWorld();
		int x = arrow.getLocation().getBlockX();
		int y = arrow.getLocation().getBlockY();
		int z = arrow.getLocation().getBlockZ();

		List<Location> blockLocations;

		// The light from the previous position is undone first, so blocks the arrow has left fall
		// back to their earlier level.
		if (alightBlocks.containsKey(arrow)) {
			removeLighting(arrow, trueState);
			alightBlocks.remove(arrow);
		}

		blockLocations = new ArrayList<Location>();

		for (int i = -lightRadius; i <= lightRadius; i++) {
			for (int j = -lightRadius; j <= lightRadius; j++) {
				for (int k = -lightRadius; k <= lightRadius; k++) {

					// The loops visit (2r+1)³ blocks, which is 1331 for r = 5.
					Location l = new Location(world, x + i, y + j, z + k);

					// Melts ice and snow if player has permission

					melt(world.getBlockAt(l), (Player) arrow.getShooter());

					// Only air and light-passing blocks (water, leaves, glass, grass, snow, ice etc.) get lit
					int id = world.getBlockAt(l).getTypeId();
					Boolean isTarget = id == 0 || id == 6 || id == 8 || id == 9
							|| id == 18 || id == 20 || id == 31 || id == 44
							|| id == 64 || id == 78 || id == 79 || id == 96;

					if (isTarget) {
						//Implementing a smooth light fade effect using distance
						int newIntensity;
						if(smoothLight){
							// For intensity 14 at offset (1,1,1): 14 − 1.571·1.732 = 11.28, which
							// floors to 11. The other branch gives 14 − 3 = 11.
							newIntensity = (int) Math.floor(intensity
							- Math.PI / 2 * Math.sqrt(Math.pow(i, 2) + Math.pow(j, 2)
							+ Math.pow(k, 2)));
						} else {
							newIntensity = intensity - (Math.abs(i) + Math.abs(j) + Math.abs(k));
						}
						
						// Keeps the value a valid light level of 0–15 even when the radius was not
						// derived from this intensity.
						newIntensity = Math.max(Math.min(newIntensity, 15), 0);

						// Both reads happen before this arrow writes any light, so the saved level
						// is what the block had before this arrow lit it.
						TorchArrowLightOwner prevLightLevel = prevLightState.get(l);
						int worldLightLevel = world.getHandle().getLightLevel(x + i,y + j, z + k);
						
						// A location belongs to the first arrow that lit it. Another arrow takes
						// it over only if it is brighter, and then it keeps the saved level, not
						// the current world level, which holds the other arrow's light.
						if (prevLightLevel != null) {
							if ((worldLightLevel) < newIntensity && 
								!prevLightLevel.getOwner().equals(arrow)) {
								prevLightState.remove(l);
								prevLightState.put(l, new TorchArrowLightOwner(arrow, prevLightLevel.getLevel()));
							}
						}else prevLightState.put(l, new TorchArrowLightOwner(arrow, null));
						
							//Enter light if light level >  existing level
						if (newIntensity > worldLightLevel)
							world.getHandle().a(EnumSkyBlock.BLOCK, x + i, y + j, z + k, newIntensity);
						// Every target block is stored, lit or not, so removeLighting revisits the
						// same set.
						blockLocations.add(l);
					}
				}
			}
		}

		// Adding the light blocks to the HashMap using the Arrow as the key
		alightBlocks.put(arrow, blockLocations);
	}

	//Restores the light of the blocks lit by the arrow
	private void removeLighting(Arrow arrow, boolean trueState) {
		
		TorchArrowLightOwner lightOwner;
		
		// Remove light blocks
		for (Location l : alightBlocks.get(arrow)) {
			
			lightOwner = prevLightState.get(l);
			if(lightOwner != null){
				// Locations claimed by another arrow are skipped so that arrow's light stays in
				// place.
				if (lightOwner.getOwner().equals(arrow)) {
					// A stored level is written back. A null level means an arrow was the
					// first owner, so the block's light is reset.
					if(lightOwner.getLevel() != null){
						((CraftWorld) arrow.getWorld()).getHandle().a(EnumSkyBlock.BLOCK,
								l.getBlockX(), l.getBlockY(), l.getBlockZ());
						((CraftWorld) arrow.getWorld()).getHandle().a(EnumSkyBlock.BLOCK,
								l.getBlockX(), l.getBlockY(), l.getBlockZ(),
								lightOwner.getLevel());
						prevLightState.remove(l);
					}else{
						((CraftWorld) arrow.getWorld()).getHandle().b(EnumSkyBlock.BLOCK,
								l.getBlockX(), l.getBlockY(), l.getBlockZ());
						prevLightState.remove(l);
					}
				}
			}else{
				((CraftWorld) arrow.getWorld()).getHandle().b(EnumSkyBlock.BLOCK,
						l.getBlockX(), l.getBlockY(), l.getBlockZ());
			}
		}
	}
	
	//Lighting the arrow (set glow)
	protected void lightArrow(Arrow arrow){		
		lightUpBlocks(arrow, intensity, lightRadius, false);		
		addArrowLocation(arrow);
	}
	
	//Extinguishing the arrow
	protected void quenchArrow(Arrow arrow, boolean trueLevel){		
		// Safe to call repeatedly, because each step runs only if its entry still exists.
		if (arrowLocation.containsKey(arrow)) arrowLocation.remove(arrow);
		if (alightBlocks.containsKey(arrow)){
			removeLighting(arrow, trueLevel);
			alightBlocks.remove(arrow);
		}
	}
}
