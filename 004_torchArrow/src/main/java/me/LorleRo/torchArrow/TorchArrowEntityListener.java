/*
 * Reacts to bow shots, projectile hits and arrow damage for players with plug-in data. A permitted
 * shot registers arrow data, lights around the arrow and starts a task every 2 ticks that moves
 * the light along the flight and quenches it when the arrow dies. On a hit, the follow task is
 * stopped, and the arrow's type decides the outcome: place a torch, start a fire, keep a flare
 * glowing for a while before relighting nearby landed arrows, or simply quench. Arrows the plug-in
 * does not track knock down a torch they hit. On damage, tracked non-normal arrows may ignite the
 * victim and scale the damage.
 */
package me.LorleRo.torchArrow;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class TorchArrowEntityListener implements Listener {
	
	/**
	 * Static and set by the constructor. The anonymous tasks below read it.
	 */
	public static TorchArrow plugin;
	/**
	 * Four horizontal faces plus DOWN. UP is never checked, so the block above an impact is never
	 * used for support, fire or placement.
	 */
	private static List<BlockFace> faces = Arrays.asList(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST, BlockFace.DOWN);
	/**
	 * Blocks of these materials are replaced by fire at or beside an impact.
	 */
	public final List<Material> burningMaterials = Arrays.asList(Material.AIR, Material.SNOW, Material.LONG_GRASS, Material.CROPS, Material.WEB);
	private static Random rndGen = new Random();
	
	 public TorchArrowEntityListener(TorchArrow instance) { plugin = instance; }
	 @EventHandler(priority = EventPriority.MONITOR)
	 public void onShootBow(EntityShootBowEvent event) {
		 // A shot that another plug-in cancelled spawns no arrow, so nothing is taken or lit.
		 if (event.isCancelled()) return;
		 // Only shots fired by players are handled, and only for players who already have player
		 // data.
		 if (event.getEntity() instanceof Player) {
			 final Player player = (Player) event.getEntity();
			 if(!player.hasPermission("torcharrow.enable")) return;
			 TorchArrowPlayerData pData = plugin.getPlayerData(player);			 
			 if (pData == null) return;
			 TorchArrow.arrowType type;
			 // With a player light time of 0, the type is worked out at each shot by
			 // checkArrowType. Otherwise the player's active type is used.
			 if (plugin.settings.getPlayerLightTime() == 0) { type = pData.checkArrowType(); }
			 else { type = pData.getActiveArrowType(); }			 
			 if (type.equals(TorchArrow.arrowType.normalArrow)) return;
			 if (type.equals(TorchArrow.arrowType.torchArrow)) {
				 if(!player.hasPermission("torcharrow.tArrow")) return;				 
			 }
			 else if (type.equals(TorchArrow.arrowType.rTorchArrow)) {
				 if(!player.hasPermission("torcharrow.rArrow")) return;
			 }
			 else if(type.equals(TorchArrow.arrowType.flareArrow)) {
				 if(!player.hasPermission("torcharrow.fArrow")) return;
			 }
			 final TorchArrowSettings.arrowConfig aSettings = plugin.settings.getArrowSettings(type);
			 // A type with no config is left unhandled.
			 if (aSettings == null) return;
			 // The bow delay is checked only in the zero-light-time mode, before canShoot is read.
			 if (plugin.settings.getPlayerLightTime() == 0) {
				 pData.checkBowDelay(aSettings.getDelay());				 
			 }
			 if(pData.canShoot()) {
				 // Firing ends the player's own glow, cancelling its task first so it cannot
				 // relight.
				 if (pData.getGlowTaskId() != -1) {
					 plugin.getServer().getScheduler().cancelTask(pData.getGlowTaskId());
					 pData.setGlowTaskId(-1);
				 }
				 pData.quenchPlayer(true);
				 // canShoot is cleared at once, so a second shot is refused until it is set again.
				 pData.setCanShoot(false);
				 pData.updateLastShotTime();
				 final Arrow arrow = (Arrow) event.getProjectile();
				 // The data is registered before the first light and the task, so the task's
				 // lookup finds it on its first run.
				 TorchArrowArrowData aData = new TorchArrowArrowData(arrow, type, aSettings, plugin);
				 plugin.addArrowData(arrow, aData);
				 pData.reduceArrowMaterial();
				 aData.lightUpBlocks(false, false);
				 int taskId = -1;
				 // Follows the arrow in flight, moving its light along until it is dead
				 taskId = plugin.getServer().getScheduler().scheduleSyncRepeatingTask(plugin, new Runnable() {
					 public void run() {
						 // The data is looked up on each run. Once it is removed, the task does
						 // nothing more, and the hit handler cancels it by id.
						 TorchArrowArrowData arrowInfo = plugin.getArrowData(arrow);
						 if (arrowInfo != null)	 {
							 // For a dead arrow, the light is quenched and the data dropped only
							 // if the arrow is alight. The task then cancels itself through the id
							 // stored in the data.
							 if(arrow.isDead()) {
								 int id = arrowInfo.getTaskId();
								 if(arrowInfo.isAlight()) {
									 arrowInfo.quenchArrow(true);
									 plugin.removeArrowData(arrowInfo);
								 }
								 if(id != -1) plugin.getServer().getScheduler().cancelTask(id);
							 }
							 else {
								 // Relights only after the arrow has moved into a different block.
								 if(arrowInfo.updateLoc()) { arrowInfo.lightUpBlocks(false, false);	}
							 }
						 }
					 }
				 }, 0L, 2L);
				 // The Bukkit scheduler returns -1 when scheduling fails. The light is then
				 // quenched at once, since no task would ever remove it.
				 if (taskId != -1) {
					 aData.setTaskId(taskId);
				 }
				 else {
					 if (aData.isAlight()) {
						 aData.quenchArrow(false);
						 plugin.removeArrowData(aData);
					 }
				 }
			 }
		 }
	 }
	 @EventHandler(priority = EventPriority.MONITOR)
	 public void onProjectileHit(ProjectileHitEvent event) {
		 if (event.getEntity()  instanceof Arrow) {			 
			 Arrow arrow = (Arrow) event.getEntity();
			 TorchArrowArrowData aData = plugin.getArrowData(arrow);
			 World world = arrow.getWorld();
			 if (arrow.getShooter() instanceof Player) {
				 final Player player = (Player) arrow.getShooter();
				 if (aData != null) {
					 int taskId = aData.getTaskId();
					 TorchArrow.arrowType aType = aData.getArrowType();
					 // Stopping the follow task keeps it from moving the light after impact.
					 if (taskId != -1) {
						 plugin.getServer().getScheduler().cancelTask(taskId);
						 aData.setTaskId(-1);
					 }
					 // The torch material comes from the config. It is cleared when the player
					 // lacks the permission or torch spawning is off, and a flare never places
					 // one.
					 Material torchType = plugin.settings.getArrowSettings(aType).getArrowMaterial();
					 if (aType.equals(TorchArrow.arrowType.torchArrow)) {
						 if(!player.hasPermission("torcharrow.torch") || !plugin.settings.isSpawnTorches()) torchType = null;
					 }
					 else if (aType.equals(TorchArrow.arrowType.rTorchArrow)) {
						 if(!player.hasPermission("torcharrow.redstone") || !plugin.settings.isSpawnTorches()) torchType = null;
					 }
					 else if (aType.equals(TorchArrow.arrowType.flareArrow)) { torchType = null; }
					 // Fire is only set when no torch will be placed.
					 if(torchType == null && player.hasPermission("torcharrow.setBlockOnFire") &&
						plugin.settings.getArrowSettings(aType).isSetBlockOnFire()) {
						Block target = world.getBlockAt(arrow.getLocation());
						Material type = target.getType();
						// The arrow's own block burns if it is burnable. Otherwise each burnable
						// neighbour among the five faces is set alight.
						if (burningMaterials.contains(type)) {
							target.setType(Material.FIRE);
							target.getState().update();
						}
						else {
							for(BlockFace blockFace : faces) {
								Block t = target.getRelative(blockFace);
								if (burningMaterials.contains(t.getType())) {
									t.setType(Material.FIRE);
									t.getState().update();
								}
							}
						}
					 }
					 if (torchType != null) {
						 // The flight light is quenched before placing, because the arrow is
						 // removed afterwards.
						 if (aData.isAlight()) {
							 aData.quenchArrow(false);
							 plugin.removeArrowData(aData);
						 }
						 Block target = world.getBlockAt(arrow.getLocation());
						 // In air or snow, a torch is placed only with a neighbour that is not
						 // air, snow, interactive or ignored. Otherwise it drops as an item.
						 if (target.getType().equals(Material.AIR) || target.getType().equals(Material.SNOW)) {
							 Boolean passCheck = false;
							 for(BlockFace blockFace : faces) {
								 Material neighbourType = target.getRelative(blockFace).getType();
								 if (!neighbourType.equals(Material.AIR) && !neighbourType.equals(Material.SNOW) &&
									 !plugin.interactiveBlocks.contains(neighbourType) && !plugin.ignoredBlocks.contains(neighbourType)
								 ) {
									 passCheck = true;
									 break;
								 }
							 }
							 if (passCheck) {
								 target.setType(torchType);
								 // A support below sets the data and updates the state. Otherwise
								 // the data left by setType stays.
								 Material relType = target.getRelative(BlockFace.DOWN).getType();
								 if (!relType.equals(Material.AIR) && !plugin.interactiveBlocks.contains(relType) &&
									 !plugin.ignoredBlocks.contains(relType)) {
									 // Data value 5: torch standing on the block below
									 target.setData((byte) 0x5);
									 target.getState().update();
								 }
							 }
							 else world.dropItem(target.getLocation(), new ItemStack(torchType, 1));								 
						 }
						 else if (target.getType().equals(Material.WATER) || target.getType().equals(Material.STATIONARY_WATER)) {
							 world.dropItem(target.getLocation(), new ItemStack(torchType, 1));
						 }
						 else {
							 Boolean passCheck = false;
							 for (int i=0; i<faces.size(); i++) {
								 Block rel = target.getRelative(faces.get(i));
								 Material neighbourType = rel.getType();								 								 
								 if (neighbourType.equals(Material.AIR)) {
									 for (int j=0; j<faces.size(); j++) {
										 Material relNeighbourType = rel.getRelative(faces.get(j)).getType();
										 if (!relNeighbourType.equals(Material.AIR) && !relNeighbourType.equals(Material.SNOW) &&
											 !plugin.interactiveBlocks.contains(relNeighbourType) && !plugin.ignoredBlocks.contains(relNeighbourType)
										 ) {
											 passCheck = true;
											 break;
										 }
									 }
									 if (passCheck) {
										 target = rel;
										 break;
									 }
								 }
								 else if (neighbourType.equals(Material.SNOW)) {
									 target = rel;
									 passCheck = true;
									 break;
								 }
							 }
							 // If no neighbour qualified, target is still the arrow's own block,
							 // and the torch drops there.
							 if (passCheck) {
								 target.setType(torchType);
								 Material relType = target.getRelative(BlockFace.DOWN).getType();
								 if (!relType.equals(Material.AIR) && !plugin.interactiveBlocks.contains(relType) &&
									 !plugin.ignoredBlocks.contains(relType)) {
									 target.setData((byte) 0x5);
									 target.getState().update();
								 }
						 	}	
							else world.dropItem(target.getLocation(), new ItemStack(torchType, 1));
						 }							 
						 // Removing the arrow makes the placed or dropped torch stand in for it.
						 arrow.remove();
					 }
					 else if (aType.equals(TorchArrow.arrowType.flareArrow)) {
						 // The flare keeps its impact light, which is relit with the impact
						 // radius.
						 aData.lightUpBlocks(true, true);
						 final TorchArrowArrowData finalAData = aData;
						 // The glow time is in seconds and the scheduler counts ticks, so a glow
						 // time of 5 gives a delay of 100 ticks.
						 long glowTime = 20 * plugin.settings.getArrowSettings(aType).getFlareGlowTime();
						 plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
							 public void run() {
								 // The radius is read when the task runs, not when the flare
								 // lands.
								 int lightRadius = plugin.settings.getArrowSettings(aType).getImpactRadius();
								 Vector aVec = arrow.getLocation().toVector();
									if(finalAData.isAlight()) {
										finalAData.quenchArrow(true);
										plugin.removeArrowData(finalAData);
									}
									// Relight landed arrows nearby whose light overlapped with this flare
									if (!plugin.getActiveArrows().isEmpty()) {
										for (TorchArrowArrowData aDat : plugin.getActiveArrows().values()) {
											Arrow otherArrow = aDat.getEntity();
											Vector vec = otherArrow.getLocation().toVector();
											// Only arrows in the same world with no follow task,
											// meaning landed ones, within twice the impact radius
											// are relit. Two radius-r cubes can touch along an
											// axis at that distance, so radius 3 gives 6 blocks.
											if (vec.isInSphere(aVec, (2*lightRadius))&& otherArrow.getWorld().equals(arrow.getWorld()) && !otherArrow.equals(arrow) && plugin.getArrowData(otherArrow).getTaskId() == -1) {
												plugin.getArrowData(otherArrow).lightUpBlocks(true, true);
											}
										}
									}								 
							 }
						 }, glowTime);
					 }
					 else if (aData.isAlight()) {
						 aData.quenchArrow(false);
						 plugin.removeArrowData(aData);
					 }
				 }
				 else {
					 Location aLoc = arrow.getLocation();
					 Block blockAt = world.getBlockAt(aLoc.getBlockX(), aLoc.getBlockY(), aLoc.getBlockZ());
					 Block relBlock = blockAt.getRelative(BlockFace.NORTH);
					 Material blockType = blockAt.getType(), relBType = relBlock.getType();
					 if (blockType.equals(Material.TORCH) || blockType.equals(Material.REDSTONE_TORCH_OFF) || blockType.equals(Material.REDSTONE_TORCH_ON)) {
						 blockAt.setTypeId(0);
						 world.dropItem(blockAt.getLocation(), new ItemStack(blockType.equals(Material.REDSTONE_TORCH_OFF) ? Material.REDSTONE_TORCH_ON : blockType, 1));
					 }
					 else if (relBType.equals(Material.TORCH) || relBType.equals(Material.REDSTONE_TORCH_OFF) || relBType.equals(Material.REDSTONE_TORCH_ON)) {
						 relBlock.setTypeId(0);
						 world.dropItem(relBlock.getLocation(), new ItemStack(relBType.equals(Material.REDSTONE_TORCH_OFF) ? Material.REDSTONE_TORCH_ON : relBType, 1));
					 }
				 }
			 }
		 }
	 }
	 /**
	  * nextDouble is in [0, 1), so a chance of 0.25 ignites about a quarter of hits. A burn
	  * duration of 3 seconds sets 60 fire ticks.
	  */
	 public void setEntityOnFire(Entity entity, Player player, TorchArrow.arrowType aType) {
		 if (player.hasPermission("torcharrow.burn")) {
			 Double percent = plugin.settings.getArrowSettings(aType).getBurnChance();
			 int seconds = plugin.settings.getArrowSettings(aType).getBurnDuration();
			 if (rndGen.nextDouble() <= percent) entity.setFireTicks(20*seconds);
		 }		 
	 }
	 @EventHandler(priority = EventPriority.HIGH)
	 public void onEntityDamage(EntityDamageEvent event) {		 
		 if (event.isCancelled()) return;
		 if (event instanceof EntityDamageByEntityEvent) {
			 EntityDamageByEntityEvent byEntity = (EntityDamageByEntityEvent) event;
			 if (byEntity.getDamager() instanceof Arrow) {
				Arrow arrow = (Arrow) byEntity.getDamager();
				LivingEntity shooter = arrow.getShooter();
				if (shooter instanceof Player) {
					Player player = (Player) shooter;
					TorchArrowArrowData arrowInfo = plugin.getArrowData(arrow);
					if (arrowInfo != null) {
						TorchArrow.arrowType aType = arrowInfo.getArrowType();
						// Normal arrows get neither the fire chance nor the damage multiplier.
						if (!aType.equals(TorchArrow.arrowType.normalArrow)) {
							this.setEntityOnFire(event.getEntity(), player, aType);
							// The product is floored, so 6 × 1.5 gives 9, while 5 × 1.5 = 7.5
							// gives 7.
							byEntity.setDamage((int) Math.floor(byEntity.getDamage()*plugin.settings.getArrowSettings(aType).getDmgMultiplier()));
						}
					}
				}
			}
		}
	}
}
