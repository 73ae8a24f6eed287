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
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityListener;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * Places the torch of a landed torch arrow, keeps a landed flare glowing, and burns and scales
 * the damage of what a light arrow hits.
 */
public class TorchArrowEntityListener extends EntityListener {

	public static TorchArrow plugin;

	//Up is not listed: a torch needs a qualifying block beside or below it
	private static List<BlockFace> faces = Arrays.asList(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH,
			BlockFace.WEST, BlockFace.DOWN);

	private static Random rndGen = new Random();

	public TorchArrowEntityListener(TorchArrow instance) {
		plugin = instance;
	}

	//Sets the entity on fire for the burn duration, by the burn chance
	public void setEntityOnFire(Entity entity, Player player) {
		if (!player.hasPermission("torcharrow.burn")) return;
		double percent = plugin.getArrowBurnChance();
		int seconds = plugin.getArrowBurnDuration();
		// Fire ticks run at 20 per second, so 5 s gives 100 ticks.
		if (rndGen.nextDouble() <= percent) entity.setFireTicks(20 * seconds);
	}

	//A block that can hold a torch: neither air, snow, interactive nor ignored
	private boolean isSupport(Material t) {
		return !t.equals(Material.AIR) && !t.equals(Material.SNOW)
				&& !plugin.interactiveBlocks.contains(t) && !plugin.ignoredBlocks.contains(t);
	}

	//Places the torch in the arrow's block, or in the first neighbour that can hold it; else drops it
	private void placeTorch(World world, Block target, Material torchType) {
		boolean passCheck = false;
		if (target.getType().equals(Material.AIR) || target.getType().equals(Material.SNOW)) {
			for (BlockFace blockFace : faces) {
				if (isSupport(target.getRelative(blockFace).getType())) {
					passCheck = true;
					break;
				}
			}
		} else if (!target.getType().equals(Material.WATER) && !target.getType().equals(Material.STATIONARY_WATER)) {
			// An air neighbour is used only if it has its own support. A snow neighbour is taken
			// at once. If nothing fits, the item drops at the struck block.
			for (BlockFace face : faces) {
				Block rel = target.getRelative(face);
				if (rel.getType().equals(Material.AIR)) {
					for (BlockFace relFace : faces) {
						if (isSupport(rel.getRelative(relFace).getType())) {
							passCheck = true;
							break;
						}
					}
				} else if (rel.getType().equals(Material.SNOW)) {
					passCheck = true;
				}
				if (passCheck) {
					target = rel;
					break;
				}
			}
		}
		if (passCheck) {
			target.setType(torchType);
			Material relType = target.getRelative(BlockFace.DOWN).getType();
			// Data 5 stands the torch on the block below when that block qualifies as support.
			if (!relType.equals(Material.AIR) && !plugin.interactiveBlocks.contains(relType)
					&& !plugin.ignoredBlocks.contains(relType)) {
				target.setData((byte) 5);
				target.getState().update();
			}
		} else {
			world.dropItem(target.getLocation(), new ItemStack(torchType, 1));
		}
	}

	@Override
	public void onProjectileHit(ProjectileHitEvent event) {
		if (!(event.getEntity() instanceof Arrow)) return;
		final Arrow arrow = (Arrow) event.getEntity();
		World world = arrow.getWorld();
		if (!(arrow.getShooter() instanceof Player)) return;
		Player player = (Player) arrow.getShooter();
		int taskId = plugin.getArrowTaskId(arrow.getEntityId());

		//A task is registered for this arrow, so it was fired as a light arrow
		if (taskId != -1) {
			int arrowType = plugin.getArrowType(arrow.getEntityId());
			plugin.getServer().getScheduler().cancelTask(taskId);
			plugin.removeArrowTaskId(arrow.getEntityId());
			Material torchType = null;
			if (arrowType == 0 && player.hasPermission("torcharrow.torch") && plugin.getSpawnTorches()) {
				torchType = Material.TORCH;
			} else if (arrowType == 1 && player.hasPermission("torcharrow.redstone") && plugin.getSpawnTorches()) {
				torchType = Material.REDSTONE_TORCH_ON;
			}

			if (torchType != null) {
				if (plugin.isArrowAlight(arrow)) plugin.quenchArrow(arrow, false);
				placeTorch(world, world.getBlockAt(arrow.getLocation()), torchType);
				arrow.remove();
			} else if (arrowType == 2) {
				// The flare keeps glowing and is quenched when this task runs, flareGlowTime
				// seconds later (6 s = 120 ticks).
				long glowTime = 20 * plugin.getFlareGlowTime();
				plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
					public void run() {
						int intensity = plugin.getIntensity();
						int lightRadius = plugin.getLightRadius();
						Vector aVec = arrow.getLocation().toVector();
						if (plugin.isArrowAlight(arrow)) plugin.quenchArrow(arrow, true);
						//Relight other landed arrows nearby whose light was removed with this one's;
						//2*lightRadius covers every arrow whose light could overlap
						for (Arrow otherArrow : plugin.getArrowLocations().keySet()) {
							Vector vec = otherArrow.getLocation().toVector();
							if (vec.isInSphere(aVec, 2 * lightRadius) && otherArrow.getWorld().equals(arrow.getWorld()) && !otherArrow.equals(arrow)
									&& plugin.getArrowTaskId(otherArrow.getEntityId()) == -1) {
								plugin.lightUpBlocks(otherArrow, intensity, lightRadius, true);
							}
						}
					}
				}, glowTime);
			} else if (plugin.isArrowAlight(arrow)) {
				plugin.quenchArrow(arrow, false);
			}
		} else {
			// A plain arrow knocks out a torch in its own block, or else in the block to its north,
			// and drops it as an item.
			Location aLoc = arrow.getLocation();
			Block blockAt = world.getBlockAt(aLoc.getBlockX(), aLoc.getBlockY(), aLoc.getBlockZ());
			Block relBlock = blockAt.getRelative(BlockFace.NORTH);
			Material blockType = blockAt.getType();
			Material relBType = relBlock.getType();
			if (blockType.equals(Material.TORCH) || blockType.equals(Material.REDSTONE_TORCH_OFF)
					|| blockType.equals(Material.REDSTONE_TORCH_ON)) {
				blockAt.setTypeId(0);
				world.dropItem(blockAt.getLocation(), new ItemStack(blockType.equals(Material.REDSTONE_TORCH_OFF) ? Material.REDSTONE_TORCH_ON : blockType, 1));
			} else if (relBType.equals(Material.TORCH) || relBType.equals(Material.REDSTONE_TORCH_OFF)
					|| relBType.equals(Material.REDSTONE_TORCH_ON)) {
				relBlock.setTypeId(0);
				world.dropItem(relBlock.getLocation(), new ItemStack(relBType.equals(Material.REDSTONE_TORCH_OFF) ? Material.REDSTONE_TORCH_ON : relBType, 1));
			}
		}
	}

	@Override
	public void onEntityDamage(EntityDamageEvent event) {
		if (event.isCancelled()) return;
		if (!(event instanceof EntityDamageByEntityEvent)) return;
		EntityDamageByEntityEvent e = (EntityDamageByEntityEvent) event;
		if (!(e.getDamager() instanceof Arrow)) return;
		Arrow arrow = (Arrow) e.getDamager();
		if (!(arrow.getShooter() instanceof Player)) return;
		Player player = (Player) arrow.getShooter();
		// Fire and the multiplier follow the shooter's active arrow type, not this arrow.
		int arrowType = plugin.getActiveArrowType(player);
		if (arrowType == -1) return;
		setEntityOnFire(event.getEntity(), player);
		double dmgMul;
		if (arrowType == 0) dmgMul = plugin.getTorchArrowDmgMul();
		else if (arrowType == 1) dmgMul = plugin.getrTorchArrowDmgMul();
		else dmgMul = plugin.getFlareArrowDmgMul();
		// Floored after scaling: 6 with 1.25 gives 7.
		e.setDamage((int) Math.floor(e.getDamage() * dmgMul));
	}
}
