/*
 * Holds per-arrow state and lights the blocks around a moving or landed arrow. That state is the
 * arrow entity, its last block position, the locations it lit, its follow-task id, its type and
 * its config. lightUpBlocks fills a cube around an entity with light that fades with distance and
 * claims each lit block in plugin.prevLightState. removeLighting undoes only the blocks its entity
 * still owns. The static forms take an Entity and a nullable melter, so the same code can light a
 * player as well as an arrow. Each relight removes the previous lighting before replacing the
 * stored block list.
 */
package me.LorleRo.torchArrow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.EnumSkyBlock;

import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

class TorchArrowArrowData {
	
	private Arrow entity;
	private TorchArrowBlockCoord loc;
	private List<Location> alightBlocks;
	private int taskId;
	private TorchArrow.arrowType aType;
	/**
	 * Static and overwritten by every constructor call, so all instances share it. The static
	 * methods receive the plugin as an argument instead.
	 */
	public static TorchArrow plugin;
	/**
	 * Supplies the intensity, the flight and impact radii, and their fall-off factors.
	 */
	TorchArrowSettings.arrowConfig aSettings;
	
	protected TorchArrowArrowData(Arrow ent, TorchArrow.arrowType type, TorchArrowSettings.arrowConfig aSettings, TorchArrow instance) {
		plugin = instance;
		this.aSettings = aSettings;
		this.entity = ent;
		Location l = ent.getLocation();
		// Records the starting block position that updateLoc compares against.
		this.loc = new TorchArrowBlockCoord(l.getBlockX(), l.getBlockY(), l.getBlockZ());
		// An empty list means "not alight". setAlightBlocks replaces this list; nothing is ever
		// added to it.
		this.alightBlocks = Collections.emptyList();
		// -1 means no follow task is scheduled. The entity listener tests for it.
		this.taskId = -1;
		this.aType = type;
	}
	public boolean isAlight() {
		if (this.alightBlocks.isEmpty()) return false;
		return true;
	}
	public Arrow getEntity() { return this.entity; }
	public TorchArrowBlockCoord getLoc() { return this.loc; }
	/**
	 * Returns true only after storing a new position that loc.equals did not match, and false when
	 * loc is null. The follow task relights only on true, so an arrow resting in one block is not
	 * relit every run.
	 */
	protected boolean updateLoc() {
		Location l = this.entity.getLocation();
		if (this.loc == null) {
			return false;
		} else {
			if (this.loc.equals(l)) {
				return false;
			} else {
				this.loc.set(l);
				return true;
			}
		}
	}
	public List<Location> getAlightBlocks() { return this.alightBlocks; }
	protected void setAlightBlocks(List<Location> alightBlocks) { this.alightBlocks = alightBlocks; }
	public int getTaskId() { return this.taskId; }
	protected void setTaskId(int taskId) { this.taskId = taskId; }
	public TorchArrow.arrowType getArrowType() { return this.aType; }
	public void setArrowType(TorchArrow.arrowType type) { this.aType = type; }	
	/**
	 * Only acts for torchArrow shots by a player holding torcharrow.melt. Ice becomes water, while
	 * snow and snow blocks turn to air with a smoke effect. It runs before the material check, so
	 * the water or air left behind is then lit.
	 */
	protected void melt(Block block, Player player) {
		if(player.hasPermission("torcharrow.melt")) {
			if(this.getArrowType().equals(TorchArrow.arrowType.torchArrow)) {
				Material type = block.getType();
			    if(type.equals(Material.ICE)) { block.setType(Material.WATER); }
			    else if(type.equals(Material.SNOW) || type.equals(Material.SNOW_BLOCK)) {
			    	block.getWorld().playEffect(block.getLocation(), Effect.SMOKE, 2);
			    	block.setType(Material.AIR);
			    }
			}
		}
	}
	/**
	 * impact selects the impact radius and factor; otherwise the flight values are used.
	 */
	protected void lightUpBlocks (boolean trueState, boolean impact) {
		int intensity = this.aSettings.getIntensity(), lightRadius;
		double radFactor;
		if (impact) {
			lightRadius = this.aSettings.getImpactRadius();
			radFactor = this.aSettings.getImpactRadiusFactor();
		}
		else {
			lightRadius = this.aSettings.getLightRadius();
			radFactor = this.aSettings.getLightRadiusFactor();
		}
		// Removal must come first. Run after relighting, it would drop the ownership entries and
		// light just set on blocks shared by the old and new cubes.
		if (isAlight()) removeLighting(trueState);		
		this.setAlightBlocks(lightUpBlocks(plugin, this.entity, intensity, lightRadius, radFactor, this));
	}
	/**
	 * Lights the cube around an entity, arrow or player, owned in prevLightState by its entity id,
	 * and returns the blocks it lit. Only an arrow's data melts what it lights.
	 */
	static List<Location> lightUpBlocks(TorchArrow plugin, Entity entity, int intensity, int lightRadius, double radFactor, TorchArrowArrowData melter) {
		int eId = entity.getEntityId();
		// The shooter is read only when a melter is given. Player lighting passes null and so
		// never melts blocks.
		Player player = melter == null ? null : (Player) melter.getEntity().getShooter();
		CraftWorld world = (CraftWorld) entity.getWorld();
		int x = entity.getLocation().getBlockX(), y = entity.getLocation().getBlockY(), z = entity.getLocation().getBlockZ();
		List<Location> blockLocations = new ArrayList<Location>();
		// Visits a cube with side 2r+1 centred on the entity's block. Radius 2 checks 125 blocks.
		for(int	i=-lightRadius; i<=lightRadius; i++) {
			for(int	j=-lightRadius; j<=lightRadius; j++) {
				for(int	k=-lightRadius; k<=lightRadius; k++) {
					Location l = new Location(world, x+i, y+j, z+k);
					if (melter != null) melter.melt(world.getBlockAt(l), player);
					Material material = world.getBlockAt(l).getType();
					if(plugin.lightableMaterials.contains(material)) {
						int newIntensity;
						if (plugin.settings.isSmoothLight()) {
							// Smooth mode subtracts π/(2·radFactor) per block of straight-line
							// distance, then floors the result. For intensity 15, factor 1 and
							// offset (1,1,1), the distance is about 1.732, giving 15 − 2.72 =
							// 12.28, which floors to 12.
							newIntensity = (int) Math.floor(intensity - (Math.PI/(2*radFactor))*Math.sqrt(Math.pow(i,2)
								+Math.pow(j,2)+Math.pow(k,2)));
						}
						else newIntensity = (int) (intensity - (Math.abs(i)+Math.abs(j)+Math.abs(k))/(radFactor));
						// Clamps to the 0–15 light range, so distant corners with negative results
						// become 0.
						newIntensity = Math.max(Math.min(newIntensity, 15), 0);
						TorchArrowLightOwner prevLightLevel = plugin.getPrevLightState(l);
						// The level is read before any write, so it reflects the existing light,
						// including other arrows' light.
						int worldLightLevel = world.getHandle().getLightLevel(x+i, y+j, z+k);
						// The first arrow to reach a block owns it with no saved level. Another
						// arrow takes over only when it would make the block brighter, and the
						// entry's level stays, since the world level holds the first arrow's light.
						if (prevLightLevel != null) {
							if (worldLightLevel < newIntensity && prevLightLevel.getOwner() != eId) {
								plugin.removePrevLightState(l);
								plugin.setPrevLightState(l, new TorchArrowLightOwner(eId, prevLightLevel.getLevel()));
							}
						}
						else {
							plugin.setPrevLightState(l, new TorchArrowLightOwner(eId, null));
						}
						// Light is only ever raised here. A dimmer edge of this cube never darkens
						// a block another source made brighter.
						if(newIntensity > worldLightLevel) {
							world.getHandle().a(EnumSkyBlock.BLOCK, x+i, y+j, z+k, newIntensity);
							world.getHandle().notify(x+i, y+j, z+k);
						}
						// Every lightable block is recorded even when it was not brightened, so
						// removal later visits it and can settle its ownership entry.
						blockLocations.add(l);
					}
				}
			}
		}
		return blockLocations;
	}
	/**
	 * Only the owning entity (an arrow, or a glowing player) writes back the saved level, or calls b
	 * when none was saved, and drops the entry. Blocks owned by another arrow are left to that arrow.
	 */
	protected void removeLighting(boolean trueState) { removeLighting(plugin, this.entity, this.getAlightBlocks()); }
	/**
	 * The static form serves players as well as arrows. Ownership is matched by entity id, so the
	 * id used here must be the one that lit the blocks.
	 */
	static void removeLighting(TorchArrow plugin, Entity entity, List<Location> alightBlocks) {
		int eId = entity.getEntityId();
		CraftWorld world = (CraftWorld) entity.getWorld();
		for (Location l : alightBlocks) {
			TorchArrowLightOwner lightOwner = plugin.getPrevLightState(l);
			int x = l.getBlockX(), y = l.getBlockY(), z = l.getBlockZ();
			if(lightOwner != null) {
				if (lightOwner.getOwner() == eId) {
					if (lightOwner.getLevel() != null) {
						world.getHandle().a(EnumSkyBlock.BLOCK, x, y, z, lightOwner.getLevel());
					}
					else world.getHandle().b(EnumSkyBlock.BLOCK, x, y, z);
					plugin.removePrevLightState(l);
				}
			}
			else world.getHandle().b(EnumSkyBlock.BLOCK, x, y, z);
			// Runs for every listed location, including those left to another owner.
			world.getHandle().notify(x, y, z);
		}
	}
	/**
	 * The block list is not cleared here, so isAlight stays true afterwards. The listener callers
	 * drop the arrow data right after.
	 */
	protected void quenchArrow(boolean trueLevel) { if(isAlight()) removeLighting(trueLevel); }
	
}
