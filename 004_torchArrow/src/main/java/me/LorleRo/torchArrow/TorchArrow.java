/*
 * Main plug-in class that wires up the bow-and-torch features and holds the state they share.
 * onEnable binds the torcharrow command, builds the settings, then registers the player and entity
 * listeners. Three maps are shared through the accessors below: arrow data keyed by entity id,
 * player data keyed by Player, and prevLightState, which records which entity owns the artificial
 * light at each block location. Because settings is only created in onEnable, anything reading
 * plugin.settings must run after the plug-in is enabled.
 */
package me.LorleRo.torchArrow;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class TorchArrow extends JavaPlugin {
	
	/**
	 * Assigned in onEnable and read by the listeners and data classes as plugin.settings, so it is
	 * null before enabling.
	 */
	public TorchArrowSettings settings;
	/**
	 * Kinds of shot the plug-in tracks. onShootBow returns early for normalArrow, so only the
	 * other three are lit and handled.
	 */
	public static enum arrowType {
		normalArrow,
		torchArrow,
		rTorchArrow,
		flareArrow
	}
	/**
	 * Blocks of these materials never count as support when the entity listener chooses where to
	 * place a torch.
	 */
	public final List<Material> interactiveBlocks = Arrays.asList(Material.DISPENSER, Material.NOTE_BLOCK, Material.BED_BLOCK,
		Material.CHEST, Material.WORKBENCH, Material.FURNACE, Material.BURNING_FURNACE, Material.SIGN_POST,
		Material.WOODEN_DOOR, Material.WALL_SIGN, Material.STONE_BUTTON, Material.CAKE_BLOCK, Material.LEVER,
		Material.TRAP_DOOR, Material.DIODE_BLOCK_OFF, Material.DIODE_BLOCK_ON);
	/**
	 * These materials are also rejected as torch supports, together with air, snow and the
	 * interactive blocks above.
	 */
	public final List<Material> ignoredBlocks = Arrays.asList(Material.WATER, Material.STATIONARY_WATER, Material.LEAVES,
		Material.GLASS, Material.TORCH, Material.STATIONARY_LAVA, Material.LONG_GRASS, Material.WHEAT);
	/**
	 * lightUpBlocks gives artificial light only to blocks of these materials. Blocks of any other
	 * material in the cube are skipped and not recorded.
	 */
	public final List<Material> lightableMaterials = Arrays.asList(Material.AIR, Material.WATER,
		Material.STATIONARY_WATER, Material.LEAVES, Material.GLASS, Material.ICE, Material.WEB, Material.GRASS,
		Material.LONG_GRASS);
	/**
	 * Keyed by arrow entity id. An entry is added when a tracked shot is fired and removed when
	 * that arrow's light is quenched.
	 */
	private HashMap<Integer, TorchArrowArrowData> arrowData = new HashMap<Integer, TorchArrowArrowData>();
	private HashMap<Player, TorchArrowPlayerData> playerData = new HashMap<Player, TorchArrowPlayerData>();
	/**
	 * Shared by every arrow and glowing player, so overlapping lights can tell who lit a block and
	 * what level to restore.
	 */
	public HashMap<Location, TorchArrowLightOwner> prevLightState = new HashMap<Location, TorchArrowLightOwner>();
	private final TorchArrowPlayerListener playerListener = new TorchArrowPlayerListener(this);
	private final TorchArrowEntityListener entityListener = new TorchArrowEntityListener(this);
	Logger log = Logger.getLogger("Minecraft");
	
	public void onDisable() {
		this.log.info(this.getDescription().getFullName() + " disabled.");
	}
	public void onEnable() {
		PluginManager pm = this.getServer().getPluginManager();
		this.getCommand("torcharrow").setExecutor(new TorchArrowCommandManager(this));
		this.settings = new TorchArrowSettings(this);
		pm.registerEvents(this.playerListener, this);
		pm.registerEvents(this.entityListener, this);
		this.log.info(this.getDescription().getFullName() + " - Plugin Enabled.");
	}
	/**
	 * Returns null when the arrow has no entry. The follow task and the damage handler use null to
	 * mean an arrow the plug-in is not handling.
	 */
	protected TorchArrowArrowData getArrowData(Arrow a) {
		int id = a.getEntityId();
		if (arrowData.containsKey(id))  return arrowData.get(id);
		return null;
	}
	protected void addArrowData(Arrow a, TorchArrowArrowData aData) {
		arrowData.put(a.getEntityId(), aData);
	}
	/**
	 * The entry is found through the arrow entity held in the data, not through the map's values.
	 */
	protected void removeArrowData(TorchArrowArrowData a) {
		Arrow arrow = a.getEntity();
		int id = arrow.getEntityId();
		if(arrowData.containsKey(id)) arrowData.remove(id);
		a = null;
	}
	protected void addPlayerData(Player p, TorchArrowPlayerData pData) { playerData.put(p,  pData); }
	protected TorchArrowPlayerData getPlayerData(Player p) {
		if (playerData.containsKey(p)) return playerData.get(p);
		return null;
	}
	/**
	 * The glow task is cancelled before quenching, so it cannot relight the player afterwards. The
	 * method does nothing for a player with no data.
	 */
	protected void removePlayerData(Player player) {
		TorchArrowPlayerData data = getPlayerData(player);
		if (data != null) {
			if (data.getGlowTaskId() != -1) {
				this.getServer().getScheduler().cancelTask(data.getGlowTaskId());
				data.setGlowTaskId(-1);
			}
			data.quenchPlayer(true);
			if (playerData.containsKey(player)) { playerData.remove(player); }
			data = null;
		}
	}
	/**
	 * Null means no entity currently owns the light at this location.
	 */
	protected TorchArrowLightOwner getPrevLightState(Location l) {
		if (prevLightState.containsKey(l)) return prevLightState.get(l);
		return null;
	}
	protected void setPrevLightState(Location l, TorchArrowLightOwner o) {
		prevLightState.put(l, o);
	}
	protected void removePrevLightState(Location l) { 
		if (prevLightState.containsKey(l)) prevLightState.remove(l);
	}
	/**
	 * Returns the live map, not a copy. The flare task iterates its values directly.
	 */
	protected HashMap<Integer, TorchArrowArrowData> getActiveArrows() { return this.arrowData; }
	
}
