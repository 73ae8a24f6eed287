/*
 * Keeps the plugin's settings and all per-player and per-arrow state, and makes torch arrows glow
 * by writing block light around them. onEnable registers the command executor and both listeners
 * and loads the configuration. The listeners then call back into the getters, setters and lighting
 * methods here. An arrow's light starts with lightArrow, which lights a cube around it and begins
 * tracking its block position. Any later lightUpBlocks call on the same arrow first undoes its
 * previous light, and quenchArrow puts the stored levels back. All tracking maps are static, so
 * every instance of the class shares them.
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
import org.bukkit.util.config.Configuration;

public class TorchArrow extends JavaPlugin {
	
	/**
	 * Appears only in the enable and disable log messages.
	 */
	private double version = 0.7;
	
	public Configuration config;	
	
	/**
	 * Clamped to 0-15 in loadConfig. It is the light level given to the arrow's own block.
	 */
	private int intensity;
	/**
	 * Clamped to 0-6 and subtracted from the computed radius. A larger value gives a smaller lit
	 * cube.
	 */
	private int falloff;
	
	/**
	 * Half the edge of the lit cube, derived from intensity, smoothLight and falloff in
	 * loadConfig.
	 */
	private int lightRadius;
	
	private boolean smoothLight;
	
	private double arrowBurnChance;
	private int arrowBurnDuration;
	
	/**
	 * Milliseconds that must pass after a recorded shot before checkBowDelay lets the player shoot
	 * again.
	 */
	private int bowDelay;
	
	private boolean spawnTorches;
	
	private boolean staticGlow;
	private int staticGlowTime;
	
	/**
	 * The entity listener never treats these as something a placed torch can rest against, so a
	 * torch is not stuck onto usable blocks.
	 */
	public final List<Material> interactiveBlocks = Arrays.asList(
			Material.DISPENSER, Material.NOTE_BLOCK, Material.BED_BLOCK, Material.CHEST,
			Material.WORKBENCH, Material.FURNACE, Material.BURNING_FURNACE, Material.SIGN_POST,
			Material.WOODEN_DOOR, Material.WALL_SIGN, Material.STONE_BUTTON, Material.CAKE_BLOCK,
			Material.LEVER, Material.TRAP_DOOR, Material.DIODE_BLOCK_OFF, Material.DIODE_BLOCK_ON);
	
	/**
	 * The entity listener also skips these when looking for a block to support a torch.
	 */
	public final List<Material> ignoredBlocks = Arrays.asList(
			Material.WATER, Material.STATIONARY_WATER, Material.LEAVES, Material.GLASS, Material.TORCH);

	
	/**
	 * Block coordinate of each lit arrow. Having an entry is what makes isArrowAlight true. The
	 * static-glow task scans this map to find landed arrows nearby.
	 */
	private static HashMap<Arrow, TorchArrowBlockCoord> arrowLocation = new HashMap<Arrow, TorchArrowBlockCoord>();
	/**
	 * Every location touched by the arrow's last lighting pass. removeLighting walks this list to
	 * undo that pass.
	 */
	private static HashMap<Arrow, List<Location>> alightBlocks = new HashMap<Arrow, List<Location>>();
	/**
	 * Scheduled task id per arrow entity id. An entry marks an arrow fired as a torch arrow that
	 * has not landed yet.
	 */
	private static HashMap<Integer, Integer> arrowTaskId = new HashMap<Integer, Integer>();
	private static HashMap<Integer, Integer> arrowType = new HashMap<Integer, Integer>();
	
	/**
	 * For each lit location, the arrow that currently owns it and the level to put back when that
	 * arrow's light is removed.
	 */
	private static HashMap<Location, TorchArrowLightOwner> prevLightState = 
		new HashMap<Location, TorchArrowLightOwner>();
	
	/**
	 * Filled only when staticGlow is on. Holds the level a location had before any arrow lit it,
	 * used when a landed arrow stops glowing.
	 */
	private static HashMap<Location, TorchArrowLightOwner> trueLightState = 
		new HashMap<Location, TorchArrowLightOwner>();
	
	/**
	 * Keyed by Player objects. removePlayerTrackers clears these four per-player maps together.
	 */
	private static HashMap<Player, Integer> activeArrowType = new HashMap<Player, Integer>();
	private static HashMap<Player, Boolean> canShoot = new HashMap<Player, Boolean>();
	private static HashMap<Player, Boolean> torchArrowEnabled = new HashMap<Player, Boolean>();
	private static HashMap<Player, Long> playerShotTime = new HashMap<Player, Long>();
	
	private final TorchArrowPlayerListener playerListener = new TorchArrowPlayerListener(this);
    private final TorchArrowEntityListener entityListener = new TorchArrowEntityListener(this);

    Logger log = Logger.getLogger("Minecraft");
	
    //shut down
	public void onDisable() {
		log.info("TorchArrow v" + version +" disabled.");
	}
	
	//start up
	public void onEnable() {
		
		PluginManager pm = getServer().getPluginManager();
		
		this.getCommand("torcharrow").setExecutor(new TorchArrowCommandManager(this));
		
		//load config, create it if it doesn't exist
		loadConfig(false);
		
		//register events
		pm.registerEvent(Event.Type.PLAYER_INTERACT, playerListener, Event.Priority.High, this);
        pm.registerEvent(Event.Type.ENTITY_DAMAGE, entityListener, Event.Priority.Normal, this);
        pm.registerEvent(Event.Type.PROJECTILE_HIT, entityListener, Event.Priority.High, this);
        
        pm.registerEvent(Event.Type.PLAYER_JOIN, playerListener, Event.Priority.Normal, this);
        pm.registerEvent(Event.Type.PLAYER_QUIT, playerListener, Event.Priority.Normal, this);
        pm.registerEvent(Event.Type.PLAYER_KICK, playerListener, Event.Priority.Normal, this);
        
        log.info("TorchArrow v" + version +" - Plugin Enabled.");

	}
	
	/**
	 * When reload is true, the file is re-read first and nothing is saved. When false, the file is
	 * written, so a fresh install gets a file containing the header. The save happens before
	 * clamping, so out-of-range values stay in the file and are corrected only in memory.
	 */
	protected void loadConfig(boolean reload) {
		
		int maxLightRadius;
		
		config = getConfiguration();
		
		if(reload) config.load();
		
		// The header is set only when the file has none, so an existing header is kept.
		if(config.getHeader()==null) config.setHeader(
				"#INSTRUCTIONS\n" +
				"#\n" +
				"#arrowGlowIntensity: Intensity of the light coming out from the arrow while it is flying. (allowed values: 0-15)\n" +				
				"#arrowGlowFalloff: Use this to reduce the arrow glow radius for faster processing (allowed values: 0-6) Big value = Small glow radius.\n" +
				"#spawnTorches: Enable/disable torch spawning on arrow impact. If set to false, this overrides the preset permissions\n" +
				"#arrowBurnChance: Chance that the arrow lights hit entity on fire. Values: 0.0 - 1.0\n" +
				"#arrowBurnDuration: Indicates how long time (in seconds) the hit entity is on fire.\n" +
				"#staticGlow: If activated the arrow will continue to glow after impact (set spawnTorches: false first or disable torches from permissions to activate this)\n" +
				"#staticGlowTime: Defines the time (in seconds approximately) how long the arrow will glow after impact.\n" +
				"#smoothLighting: Activates smoother lighting effect. This may slow down your server.\n" +
				"#bowDelay: The delay between shot torch arrows (in milliseconds). Doesn't affect the firing speed of normal arrows.\n" 
				);
		
		intensity = config.getInt("arrowGlowIntensity", 15);
		falloff = config.getInt("arrowGlowFalloff", 0);
		spawnTorches = config.getBoolean("spawnTorches", true);
		smoothLight = config.getBoolean("smoothLighting", true);
		arrowBurnChance = config.getDouble("arrowBurnChance", 1.0);
		arrowBurnDuration = config.getInt("arrowBurnDuration", 4);
		staticGlow = config.getBoolean("staticGlow", false);
		staticGlowTime = config.getInt("staticGlowTime", 4);
		bowDelay = config.getInt("bowDelay", 1000);
		
		if(!reload) config.save();
		
		//make sure those are within acceptable values
		intensity = Math.min(Math.max(intensity, 0), 15);
		falloff = Math.min(Math.max(falloff, 0), 6);
		arrowBurnChance = Math.min(Math.max(arrowBurnChance, 0.0), 1.0);
		arrowBurnDuration = Math.max(arrowBurnDuration, 0);
		staticGlowTime = Math.max(staticGlowTime, 0);
		bowDelay = Math.max(bowDelay, 0);
		
		if(smoothLight)	{
			
			 //smoother lighting effect
            maxLightRadius  = (int) Math.floor((2 * intensity) / Math.PI / Math.sqrt(3));
			
		} else {
			
			// Integer division happens before floor. Intensity 15 gives 5, and 14 gives 4.
			maxLightRadius = (int) Math.floor(intensity / 3);
		}
		
		//limited by falloff
		lightRadius = (Math.max(maxLightRadius - falloff, 0));
		
	}
	
	protected void setArrowTaskId(int arrowId, int id) {
		
		arrowTaskId.put(arrowId, id);
		
	}
	
	/**
	 * The torch type an arrow was fired with, by its entity id, so that its landing places that
	 * torch whatever the player has chosen since.
	 */
	protected void setArrowType(int arrowId, int type) {
		
		arrowType.put(arrowId, type);
		
	}
	
	/**
	 * Returns -1 when no type was recorded for this entity id.
	 */
	protected int getArrowType(int arrowId) {
		
		if(arrowType.containsKey(arrowId)) {
			
			return arrowType.get(arrowId);
			
		} else {
			
			return -1;
			
		}
		
	}
	
	protected void setActiveArrowType(int type, Player player) {
		
		activeArrowType.put(player, type);
		
	}
	
	/**
	 * Without torcharrow.enable, false is stored whatever activity was requested.
	 */
	protected void setTorchArrowActivity(Player player, boolean activity) {
		
		if(!player.hasPermission("torcharrow.enable")) {
			
			torchArrowEnabled.put(player, false);
			
		} else {
			
			torchArrowEnabled.put(player, activity);
			
		}
		
	}
	
	protected void setCanShoot(Player player, boolean canShootNow) {
		
		canShoot.put(player, canShootNow);
	}
	
	protected int getArrowTaskId(int arrowId) {
		
		if(arrowTaskId.containsKey(arrowId)) {
			
			return arrowTaskId.get(arrowId);
			
		} else {
			
			return -1;
			
		}
		
	}
	
	protected int getActiveArrowType(Player player) {
		
		//-1 means no active torch arrow type is stored for this player
		if(activeArrowType.containsKey(player)) {
			
			return activeArrowType.get(player);
			
		} else {
			
			return -1;
			
		}
		
	}
	
	protected double getArrowBurnChance() {
		
		return arrowBurnChance;
		
	}
	
	protected int getArrowBurnDuration() {
		
		return arrowBurnDuration;
		
	}
	
	/**
	 * A player with no entry may shoot.
	 */
	protected boolean getCanShoot(Player player) {
		
		if(canShoot.containsKey(player)) {
			
			return canShoot.get(player);
			
		} else {
			
			return true;
			
		}
		
	}
	
	protected boolean getSpawnTorches() {
		
		return spawnTorches;
		
	}
	
	protected boolean getStaticGlow() {
		
		return staticGlow;
	}
	
	protected int getStaticGlowTime() {
		
		return staticGlowTime;
		
	}
	
	/**
	 * The permission is checked on every call, so losing it disables torch arrows even when true
	 * is stored. A player with no entry counts as enabled.
	 */
	protected boolean getTorchArrowActivity(Player player) {
		
		if(!player.hasPermission("torcharrow.enable")) {
			
			return false;
			
		}
		
		if(torchArrowEnabled.containsKey(player)) {
			
			return torchArrowEnabled.get(player);
			
		} else {
			
			return true;
			
		}
		
	}
	
	protected void removePlayerTrackers(Player player) {
		
		if(canShoot.containsKey(player)) canShoot.remove(player);
		if(torchArrowEnabled.containsKey(player)) torchArrowEnabled.remove(player);
		if(playerShotTime.containsKey(player)) playerShotTime.remove(player);
		if(activeArrowType.containsKey(player)) activeArrowType.remove(player);
		
	}
	
	/**
	 * Drops both per-arrow entries keyed by the entity id. Afterwards getArrowTaskId returns -1,
	 * which the landing code reads as "not in flight".
	 */
	protected void removeArrowTaskId(int arrowId) {
		
		if(arrowTaskId.containsKey(arrowId)) arrowTaskId.remove(arrowId);
		if(arrowType.containsKey(arrowId)) arrowType.remove(arrowId);
	}
	
	
	/**
	 * With bowDelay 1000 and a shot recorded at t, the player is still blocked at t+1000 and freed
	 * at t+1001. A blocked player with no recorded shot time stays blocked.
	 */
	protected void checkBowDelay(final Player player) {
		
		long current, last;
		
		//only check the delay if the player is currently blocked from shooting
		if(!getCanShoot(player)) {
						
			//in milliseconds
			current = System.currentTimeMillis();
			
			if(playerShotTime.containsKey(player)) {
				
				//time of the player's last recorded shot
				last = playerShotTime.get(player);
				
				if(current - last > bowDelay) {
					
					setCanShoot(player, true);
				}
			}
		}
	}

	protected void setPlayerShotTime(Player player) {
		
		long currtime = System.currentTimeMillis();
		
		playerShotTime.put(player, currtime);
		
	}
	
	
	//melt/evaporate ice and snow
	protected void melt(Block block, Player player) {
		
		if(!player.hasPermission("torcharrow.melt")) return;

		Material type = block.getType();
		
		if(type.equals(Material.ICE)) {
			
			block.setType(Material.WATER);
		}
		else if(type.equals(Material.SNOW) || type.equals(Material.SNOW_BLOCK)) {
			
			block.getWorld().playEffect(block.getLocation(), Effect.SMOKE, 2);
			block.setType(Material.AIR);
		}
	}
	
	protected int getLightRadius() {
		
		return lightRadius;
		
	}
	
	protected int getIntensity() {
		
		return intensity;
		
	}
	
	//add arrow coordinates (so we can cancel the light later)
	private void addArrowLocation(Arrow arrow) {
		
		Location l = arrow.getLocation();
		arrowLocation.put(arrow, new TorchArrowBlockCoord(l.getBlockX(), l.getBlockY(), l.getBlockZ()));
	}
	
	//check if an arrow is alight
	protected boolean isArrowAlight(Arrow arrow) {
		
		return arrowLocation.containsKey(arrow);
	}
	
	//Responsible for updating arrow locations	
	protected boolean updateArrowLocation(Arrow arrow) {
		
		Location l = arrow.getLocation();	
		
		TorchArrowBlockCoord arrowLoc;
		
		arrowLoc = arrowLocation.get(arrow);
		
		if(arrowLoc==null) return false;
		
		if(arrowLoc.equals(l)) return false;
		
		arrowLoc.set(l);
		
		return true;
	}
	
	/**
	 * Returns the shared map itself, so callers see later changes to it.
	 */
	protected HashMap<Arrow, TorchArrowBlockCoord> getArrowLocations() {
		
		return arrowLocation;
		
	}
	
	//light up the surrounding blocks
	protected void lightUpBlocks(Arrow arrow, int intensity, int lightRadius, boolean trueState) {
		
		final CraftWorld world = (CraftWorld) arrow.getWorld();
		
		//location of the arrow
		final int x = arrow.getLocation().getBlockX();
		final int y = arrow.getLocation().getBlockY();
		final int z = arrow.getLocation().getBlockZ();
		
		Boolean isTarget;
		
        // The old light is undone before relighting. Otherwise the previous pass's raised levels
        // would stay behind once the arrow has moved.
        if(alightBlocks.containsKey(arrow)) {
        	
        	removeLighting(arrow, trueState);
        	alightBlocks.remove(arrow);
        	
        }
        
		int blockTypeId, worldLightLevel, newIntensity;
		TorchArrowLightOwner prevLightLevel;
        
        //go through all the blocks inside our light radius
        List<Location> blockLocations = 
        		new ArrayList<Location>();
        
        // Visits (2r+1)³ blocks: radius 5 gives 11³ = 1331 blocks, and each one is also passed to
        // melt.
        for(int i = -lightRadius;i<=lightRadius;i++) {
        	
            for(int j = -lightRadius;j<=lightRadius;j++) {
            	
                for(int k = -lightRadius;k<=lightRadius;k++) {
                	
					final Location l = new Location(world, 
							x+i, y+j, z+k);
					
					// Melting runs before the type is read, so the type test on the next line sees
					// the melted result. The shooter's permission is checked for every block.
					melt(world.getBlockAt(l), (Player) arrow.getShooter());
					
					blockTypeId = world.getBlockAt(l).getTypeId();
					
					// Only blocks whose type id is in this set get light and are recorded. All
					// others are skipped entirely.
					isTarget = (blockTypeId==0 || blockTypeId==6 || blockTypeId==8 
							|| blockTypeId==9 || blockTypeId==18 || blockTypeId==20 
							|| blockTypeId==31);
					
					if (isTarget) {

					    /*calculate light level of the current block, depending on 
					     *the intensity of the arrow 
					     */
					    if (smoothLight) { //smoother lighting effect					        
					            // At offset (1,1,1) with intensity 15: 15 − 1.571·1.732 ≈ 12.28,
					            // floored to 12. At the corner (5,5,5): 15 − 13.60 ≈ 1.4, giving
					            // 1.
					            newIntensity = (int) Math.floor(intensity - (Math.PI / 2) 
					                    * Math.sqrt(Math.pow(i, 2)+Math.pow(j, 2)+Math.pow(k, 2)));                                              
	                    }
	                    else { //faster, but not as smooth
	                            
	                            // At offset (1,1,1) this gives 15 − 3 = 12. At (5,0,0) it gives
	                            // 10, where the smooth formula gives 7.
	                            newIntensity = intensity - (Math.abs(i) + Math.abs(j) + Math.abs(k));

	                    }
	                        
	                    //limit new intensity w/ proper boundaries [0-15]
	                    newIntensity = Math.max(Math.min(newIntensity, 15),0);
	                        
	                    prevLightLevel = prevLightState.get(l);
					    
					    //get the true light level of the target position
					    worldLightLevel = world.getHandle().getLightLevel(x+i, y+j, z+k);
					    
					    //Save the true light state as an object with an owner for static glow,
					    //the stored level where another arrow lights this position
					    if(trueLightState.get(l) == null && staticGlow) {
					        
					        trueLightState.put(l, 
		                            new TorchArrowLightOwner(arrow, prevLightLevel != null ? prevLightLevel.getLevel() : worldLightLevel));
					        
					    }
					    
					    //continue as normal
					    if (prevLightLevel != null) {

					        /*if a different arrow has give this position light,
					         *check the world's light level now and see if its lower
					         *than the new at this target location.
					         *Take the position over if true, keeping the stored level.
					         */
					        
					        if (worldLightLevel<newIntensity 
					                && !(prevLightLevel.getOwner().equals(arrow))) {
					            
	                            prevLightState.remove(l);
	                            prevLightState.put(l, new TorchArrowLightOwner(arrow, prevLightLevel.getLevel()));	   
					            
					        }
					        
					        
					    } else {
					        
					        /*if no other arrow has given this position light,
	                         *then store the current light level value
	                         */
					        prevLightState.put(l, 
					                new TorchArrowLightOwner(arrow, worldLightLevel));
					        
					    }


					    //only raise the light level if the new one is brighter
					    if (newIntensity > worldLightLevel) {

					        world.getHandle().b(EnumSkyBlock.BLOCK, 
					                x+i, y+j, z+k, newIntensity);
					        					        
					    } 
	                    
						//add as an affected block
						blockLocations.add(l);
							
					}
                            
                    
				}
			}
		}
		
		//store locations
		alightBlocks.put(arrow, blockLocations);
	}
	
	/**
	 * Needs an alightBlocks entry for the arrow. Both callers check containsKey first, because get
	 * would return null otherwise.
	 */
	private void removeLighting(Arrow arrow, boolean trueState) {
		
		
		TorchArrowLightOwner lightOwner;
		TorchArrowLightOwner trueLightOwner;
		
		
		for(Location l : alightBlocks.get(arrow)) {
			
			lightOwner = prevLightState.get(l);
			trueLightOwner = trueLightState.get(l);
			
			if(!trueState && lightOwner != null) {

			    
			    /*revert lighting to previous level unless another
			     *arrow owns this position
			     */
			    if (lightOwner.getOwner().equals(arrow)) {
			        
			        ((CraftWorld)arrow.getWorld()).getHandle().b(EnumSkyBlock.BLOCK, 
		                    l.getBlockX(), l.getBlockY(), l.getBlockZ(), lightOwner.getLevel());
			        
			        // Removing the record lets the next arrow that lights this spot store a fresh
			        // level.
			        prevLightState.remove(l);
	                          
			    }
			    

			    
		    //this code is only run in the case of static glowing
			} else if(trueState && trueLightOwner != null) {

			    /*revert light level to the true level unless another
			     *arrow owns this position
			     */
			    if(trueLightOwner.getOwner().equals(arrow)) {
			        
			        ((CraftWorld)arrow.getWorld()).getHandle().b(EnumSkyBlock.BLOCK, 
		                    l.getBlockX(), l.getBlockY(), l.getBlockZ(), trueLightOwner.getLevel());
			        
			        //still stored so we must remove this
			        prevLightState.remove(l);

			    }
			    			    
			}

	        //drop the stored true light state owned by this arrow
			if(trueLightOwner != null && trueLightOwner.getOwner().equals(arrow)) 
			    trueLightState.remove(l);
		}
		
	}
	
	/**
	 * The block coordinate is stored after lighting, so isArrowAlight becomes true only once the
	 * first pass is done.
	 */
	protected void lightArrow(Arrow arrow) {
		
		lightUpBlocks(arrow, intensity, lightRadius, false);
		addArrowLocation(arrow);
	}
	
	/**
	 * Removing the coordinate first makes isArrowAlight false. trueLevel picks between the
	 * per-owner levels and the static-glow snapshot when undoing the light.
	 */
	protected void quenchArrow(Arrow arrow, boolean trueLevel) {
		
		if(arrowLocation.containsKey(arrow)) arrowLocation.remove(arrow);
		
		if(alightBlocks.containsKey(arrow)) {
					
			removeLighting(arrow, trueLevel);
			alightBlocks.remove(arrow);
		}
	}
}
