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
	
	//Settings
	private double version = 0.6;
	public Configuration config;
	public int intensity, falloff;
    public boolean smoothLight;
    public double arrowBurnChance;
    public int arrowBurnDuration, bowDelay;
    /**
     * The listener never treats these blocks as support to hang or stand a torch on.
     */
    public final List<Material> interactiveBlocks = 
		    Arrays.asList(Material.DISPENSER,
		    			  Material.NOTE_BLOCK,
		    			  Material.BED_BLOCK,
		    			  Material.CHEST,
		    			  Material.WORKBENCH,
		    			  Material.FURNACE,
		    			  Material.BURNING_FURNACE,
		    			  Material.SIGN_POST,
		    			  Material.WOODEN_DOOR,
		    			  Material.WALL_SIGN,
		    			  Material.STONE_BUTTON,
		    			  Material.CAKE_BLOCK,
		    			  Material.LEVER,
		    			  Material.TRAP_DOOR,
		    			  Material.DIODE_BLOCK_OFF,
		    			  Material.DIODE_BLOCK_ON);
	/**
	 * These are also rejected as torch support, even though they are solid.
	 */
	public final List<Material> ignoredBlocks = 
		    Arrays.asList(Material.WATER,
		    			  Material.STATIONARY_WATER,
		    			  Material.LEAVES,
		    			  Material.GLASS,
		    			  Material.TORCH);
    //HashMaps ;O
    private static HashMap<Arrow, TorchArrowBlockCoord> arrowLocation = new HashMap<Arrow, TorchArrowBlockCoord>();
    private static HashMap<Arrow, List<Location>> alightBlocks = new HashMap<Arrow, List<Location>>();
    /**
     * Keyed by arrow entity id, not by the Arrow object.
     */
    private static Map<Integer, int[]> arrowData = new HashMap<Integer, int[]>();
    private static HashMap<Location, TorchArrowLightOwner> prevLightState = new HashMap<Location, TorchArrowLightOwner>();
    private static Map<Player, Boolean> canShoot = new HashMap<Player, Boolean>();
    private static Map<Player, Boolean> torchArrowEnabled = new HashMap<Player, Boolean>();
    private static Map<Player, Long> playerShotTime = new HashMap<Player, Long>();
	
	//Listeners
    private final TorchArrowPlayerListener playerListener = new TorchArrowPlayerListener(this);
    private final TorchArrowEntityListener entityListener = new TorchArrowEntityListener(this);

	//Console messages
    Logger log = Logger.getLogger( "Minecraft" );
    
    public void onDisable() {
		log.info("TorchArrow v" + version + " disabled.");
    }
    public void onEnable() {
    	
    	PluginManager pm = this.getServer().getPluginManager();
    	//Set command executor.
        this.getCommand("torcharrow").setExecutor(new TorchArrowCommandManager(this));
    	//Load the config file.
        loadConfig(false);
        //Plugin hooks
    	pm.registerEvent(Event.Type.PLAYER_INTERACT, playerListener, Event.Priority.High, this);
        pm.registerEvent(Event.Type.ENTITY_DAMAGE, entityListener, Event.Priority.Normal, this);
        pm.registerEvent(Event.Type.PROJECTILE_HIT, entityListener, Event.Priority.High, this);
        pm.registerEvent(Event.Type.PLAYER_JOIN, playerListener, Event.Priority.Normal, this);
        pm.registerEvent(Event.Type.PLAYER_QUIT, playerListener, Event.Priority.Normal, this);
        pm.registerEvent(Event.Type.PLAYER_KICK, playerListener, Event.Priority.Normal, this);
	        
        log.info("TorchArrow v" + version + " - Plugin Enabled.");
	}
    
    
	protected void loadConfig(boolean reload){
		config = getConfiguration();
		//Reload configuration from file
		if(reload) config.load();
        //Set header
        if(config.getHeader() == null){
        	config.setHeader(
        			"#INSTRUCTIONS\n#\n#arrowGlowIntensity: Intensity of the light coming out from the arrow while it is flying. (allowed values: 0-15)" +
        			"\n#arrowGlowFalloff: Use this to tune the arrow glow radius (allowed values: 1-15) Big value = Small glow radius." +
        			"\n#arrowBurnChance: Chance that the arrow lights hit entity on fire. Values: 0.0 - 1.0" +
        			"\n#arrowBurnDuration: Indicates how long time (in seconds) the hit entity is on fire." +
        			"\n#smoothLighting: Activates smoother lighting effect. This may slow down your server." +
        			"\n#bowDelay: The delay between shot torch arrows (in milliseconds). Doesn't affect the firing speed of normal arrows.\n"
        			);
        }
        //Load the settings from config and create new ones if they cannot be found.
        intensity = config.getInt("arrowGlowIntensity", 15);
        falloff = config.getInt("arrowGlowFalloff", 3);
    	smoothLight = config.getBoolean("smoothLighting", false);
    	arrowBurnChance = config.getDouble("arrowBurnChance", 1.0);
    	arrowBurnDuration = config.getInt("arrowBurnDuration", 3);
    	bowDelay = config.getInt("bowDelay", 1000);
    	// Saving only on first load writes the defaults into the file. A reload keeps the file as
    	// the user edited it.
    	if(!reload)config.save();

    	//Make sure the values in the config are in allowed ranges!
    	intensity = Math.min(Math.max(intensity, 0), 15);
    	// Clamping follows the save, so the file keeps the values as written. Intensity 20 is used
    	// as 15 and falloff 0 as 1.
    	falloff = Math.min(Math.max(falloff, 1), 15);
	}
	
	
	/**
	 * Packs the scheduler task id and the arrow type under the arrow's entity id. The listener
	 * reads index 0 as the task to cancel and index 1 as the type, where 0 is a torch and 1 is a
	 * redstone torch.
	 */
	protected void setArrowData(int arrowId, int id, int type){
		int[] data = {id, type};
		arrowData.put(arrowId, data);
	}
	
	
	protected void setTorchArrowActivity(Player player, boolean activity){
		// Holders of torcharrow.disable are always stored as disabled, whatever was asked.
		if(player.hasPermission("torcharrow.disable")){
			torchArrowEnabled.put(player, false);
		}else{
			torchArrowEnabled.put(player, activity);
		}
	}
	
	
	protected void setCanShoot(Player player, boolean b){
		canShoot.put(player, b);
	}
	
	
	/**
	 * Returns null for arrows that were never registered as torch arrows.
	 */
	protected int[] getArrowData(int arrowId){
		if(arrowData.containsKey(arrowId)){
			return arrowData.get(arrowId);
		}
		return null;
	}
	
	
	protected double getArrowBurnChance(){
		return arrowBurnChance;
	}
	
	
	protected int getArrowBurnDuration(){
		return arrowBurnDuration;
	}
	
	
	/**
	 * A player with no entry may shoot.
	 */
	protected boolean getCanShoot(Player player){
		if(canShoot.containsKey(player)){
			return canShoot.get(player);
		}else{
			return true;
		}
	}
	
	//Returns true if the player has torch arrows enabled.
	protected boolean getTorchArrowActivity(Player player){
		//If player has a permission to disable torch arrows return false;
		if(player.hasPermission("torcharrow.disable")){return false;}
		// The torcharrow.disable permission overrides any stored value. A player with no entry
		// defaults to enabled.
		if(torchArrowEnabled.containsKey(player)){
			return torchArrowEnabled.get(player);
		}else{
			return true;
		}
	}
	

	protected void removePlayerTrackers(Player player){
		if(canShoot.containsKey(player) || torchArrowEnabled.containsKey(player) || playerShotTime.containsKey(player)){
			canShoot.remove(player);
			torchArrowEnabled.remove(player);
			playerShotTime.remove(player);
		}
	}
	

	protected void removeArrowData(Arrow arrow){
		if(arrowData.containsKey(arrow.getEntityId())){arrowData.remove(arrow.getEntityId());}
	}
	

	protected void checkBowDelay(Player player){
		// This only ever clears the block. A player with no recorded shot time stays blocked.
		if(!getCanShoot(player)){
			long current = System.currentTimeMillis();
			if(playerShotTime.containsKey(player)){
				long last = playerShotTime.get(player);
				// The gap must be strictly greater than bowDelay. With 1000 ms, a shot at t still
				// blocks at t+1000 and allows at t+1001.
				if((current-last) > bowDelay){
					setCanShoot(player, true);
				}
			}
		}
	}
	

	protected void setPlayerShotTime(Player player){
		long currtime = System.currentTimeMillis();
		playerShotTime.put(player, currtime);
	}
	

	/**
	 * Needs torcharrow.melt. Ice becomes water and snow is removed with smoke, while other blocks
	 * are untouched.
	 */
	protected void melt(Block block, Player player){
		if(player.hasPermission("torcharrow.melt")){
			Material type = block.getType();
			if(type.equals(Material.ICE)){
				block.setType(Material.WATER);
			}else if(type.equals(Material.SNOW) || type.equals(Material.SNOW_BLOCK)){
				//Play a puff of smoke effect
				block.getWorld().playEffect(block.getLocation(), Effect.SMOKE, 2);
				block.setType(Material.AIR);
			}
		}

	}
	

	protected int getFalloff(){
		return falloff;
	}
	

	protected int getIntensity(){
		return intensity;
	}
	

	protected void setFalloff(int f){
		falloff = f;
	}
	

	protected void setIntensity(int i){
		intensity = i;
	}


	
    private void addArrowLocation(Arrow arrow){
    	Location l = arrow.getLocation();
    	arrowLocation.put(arrow, new TorchArrowBlockCoord(l.getBlockX(), l.getBlockY(), l.getBlockZ()));
    }
    
    
    protected boolean isArrowAlight(Arrow arrow){
    	return arrowLocation.containsKey(arrow);
    }

    
    /**
     * Returns false when the arrow is untracked or equals reports the same coordinate. Otherwise
     * it stores the new coordinate and returns true.
     */
    protected boolean updateArrowLocation(Arrow arrow){
    	Location l = arrow.getLocation();
    	TorchArrowBlockCoord arrowLoc = arrowLocation.get(arrow);
    	if(arrowLoc==null){return false;}
    	if(arrowLoc.equals(l)){
    		return false;
    	}else{
    		arrowLoc.set(l);
    		return true;
    	}
    }
    
    
    protected void lightUpBlocks(Arrow arrow, int intensity, int falloff){

    	CraftWorld world = ((CraftWorld)arrow.getWorld());
    	// Integer division sets the cube half-width. The defaults 15/3 = 5 give an 11x11x11 scan
    	// of 1331 blocks on every call, and 15/4 gives 3. loadConfig clamps falloff to at least 1,
    	// which keeps this division defined.
    	int lightRadius = (intensity/falloff);
    	int x = arrow.getLocation().getBlockX();
    	int y = arrow.getLocation().getBlockY();
    	int z = arrow.getLocation().getBlockZ();
    	
    	//If there's old data about this arrow remove the lighting.
    	if(alightBlocks.containsKey(arrow)){
    		// Undoing the previous pass first lets blocks the arrow has moved away from drop back
    		// to their recorded level. Without it they would keep the raised light.
    		removeLighting(arrow);
    		alightBlocks.remove(arrow);
    	}
    	
    	//Create and fill a new list of blocks with the coordinates of nearby blocks we're about to light up.
    	List<Location> blockLocations = new ArrayList<Location>();

    	//Cycle through all blocks in the lightRadius and light them up
    	for(int i=-lightRadius; i<=lightRadius; i++){
    		for(int j=-lightRadius; j<=lightRadius; j++){
    			for(int k=-lightRadius; k<=lightRadius; k++){
    				//Create a location for the new block in question.
    				Location l = new Location(world, x+i, y+j, z+k);
    				//Melt the blocks this arrow encounters!
    				melt(world.getBlockAt(l), (Player)arrow.getShooter());
    				int blockTypeId = world.getBlockAt(l).getTypeId();
    				//Sanity check. Check if the hit block is undefined area from the world, air, watter or a
    				//semi transparent block through which light can pass through and affect the blocks behind them.
    				Boolean isTarget = (blockTypeId == 0 
    								   || blockTypeId == 6 
    								   || blockTypeId == 8 
    								   || blockTypeId == 9 
    								   || blockTypeId == 18 
    								   || blockTypeId == 20
    								   || blockTypeId == 31);	
    				if(isTarget){	
    				   	//Calculate the light intensity from the distance of the block from the arrow.
    					int newIntensity;
						// Smooth mode uses straight-line distance times pi/2, the other mode uses
						// i+j+k distance. With intensity 15 at offset (1,1,1), smooth gives
						// floor(15 - 2.72) = 12 and plain gives 15 - 3 = 12. At (5,0,0) smooth
						// gives 7 and plain gives 10.
						if(smoothLight){
							newIntensity = (int)Math.floor(intensity-((Math.PI/2)*Math.sqrt(Math.pow(i, 2)+Math.pow(j, 2)+Math.pow(k, 2))));
						}else{
							newIntensity = ( intensity-(Math.abs(i)+Math.abs(j)+Math.abs(k)) );
						}
						// Far corners go negative, for example 15 - 15 - 1 = -1, so the result is
						// clamped to 0..15.
						newIntensity = Math.max(Math.min(newIntensity, 15), 0);
   					    /* Logic to determine if the blocks should be lighted by the arrow. 
   					     * 1: For each block check what is it's current light value
   					     * If there is an entry for that block in the prevLightState map
   					     * we know that it is lightened by an another arrow.
   					     * First we check the stored light level for that block
   					     * against the light level it would have if it were to be lighted
   					     * by the current arrow. If it is lower, we should lighten the block
   					     * up accordingly. */
   					    //Get previous light value for the block
   					    TorchArrowLightOwner prevLightLevel = prevLightState.get(l);
   					    //Get the current light level for the block.
   					    int worldLightLevel = world.getHandle().getLightLevel(x+i, y+j, z+k);
   					    // prevLightState maps a block to the arrow that owns its added light and
   					    // to the level to restore. A block seen for the first time is recorded
   					    // with its current level under this arrow.
   					    if(prevLightLevel != null){
   					    	// Ownership passes only to a different arrow, and only when the stored
   					    	// level is below the new intensity. The stored level goes with it, since
   					    	// the block's current level holds the other arrow's light.
   					    	if(prevLightLevel.getLevel() < newIntensity && !prevLightLevel.getOwner().equals(arrow) ){ 
   					    		//Light was previously owned by other arrow. Update owner, keep the original light level.
   					    		prevLightState.remove(l);
   					    		prevLightState.put(l, new TorchArrowLightOwner(arrow, prevLightLevel.getLevel()));	
   					    	} 
   					    }else{ 
   					    	//Create a new entry for the block light value.
   					    	prevLightState.put(l, new TorchArrowLightOwner(arrow, world.getHandle().getLightLevel(x+i, y+j, z+k)));
   					    }
   					    
   					    /* 2: Update block light levels. If any lights where changed at that point they are now 
   					     * currently set to the owner arrow and we should update the tracking list. */
   					    if(newIntensity>worldLightLevel){
   					    	// The call is made only when the new intensity exceeds the block's
   					    	// current level. The block is still listed below, so removeLighting
   					    	// visits it.
   					    	world.getHandle().b(EnumSkyBlock.BLOCK,x+i,y+j,z+k, newIntensity);
   					    }
   					    
	   				    //Add the block to list of blocks which light levels are being changed by this arrow.
	       				blockLocations.add(l);
		   				
    				}
    			}
    		}
    	}
    	
    	// The list holds every target block in range, including ones that were not raised or that
    	// another arrow owns.
    	alightBlocks.put(arrow, blockLocations);
    }
    
    
    /**
     * Callers check that alightBlocks holds the arrow first, because a missing entry gives null
     * here. Only blocks this arrow still owns are reset, and blocks another arrow took over are
     * left to that arrow.
     */
    private void removeLighting(Arrow arrow){
    	List<Location> lightedBlocks = alightBlocks.get(arrow);
    	
    	for(Location l : lightedBlocks){
    		 TorchArrowLightOwner lightOwner = prevLightState.get(l);
    		 //Sanity check
    		 if(lightOwner!=null){
    			 //If the block has the same owner as the current arrow reset its light state.
    			 if(lightOwner.getOwner().equals(arrow)){
	    			 ((CraftWorld)(arrow.getWorld())).getHandle().b(EnumSkyBlock.BLOCK, l.getBlockX(), l.getBlockY(), l.getBlockZ(), lightOwner.getLevel());
	    			 prevLightState.remove(l);
    			 }
    		 }
    	}
    }
    
    
    protected void lightArrow(Arrow arrow){
    	lightUpBlocks(arrow, intensity, falloff);
    	// Recording the block coordinate after lighting makes isArrowAlight true and gives
    	// updateArrowLocation a position to compare against.
    	addArrowLocation(arrow);
    }
    
    
    protected void quenchArrow(Arrow arrow){
    	if(arrowLocation.containsKey(arrow)) arrowLocation.remove(arrow);
    	if(alightBlocks.containsKey(arrow)){
    		removeLighting(arrow);
    		alightBlocks.remove(arrow);
    	}
    }
}
