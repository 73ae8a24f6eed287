package me.LorleRo.torchArrow;

import org.bukkit.Effect;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerListener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Turns a right-click with a bow into a torch arrow shot when a light source sits in the slot
 * right after the bow.
 */
public class TorchArrowPlayerListener extends PlayerListener {
	/**
	 * Static, so it holds whichever plugin instance created the latest listener.
	 */
	public static TorchArrow plugin;
	
	public TorchArrowPlayerListener(TorchArrow instance) {
		plugin = instance;
	}

	//Players that log in
	public void onPlayerJoin(PlayerJoinEvent event) {
		plugin.setCanShoot(event.getPlayer(), true);
	}
	
	//Players that quit
	public void onPlayerQuit(PlayerQuitEvent event) {
		plugin.removePlayerTrackers(event.getPlayer());
	}
	
	//Players that get kicked
	public void onPlayerKick(PlayerKickEvent event) {
		plugin.removePlayerTrackers(event.getPlayer());
	}
	
	//Players that click
	public void onPlayerInteract(PlayerInteractEvent event) {
		Player player = event.getPlayer();
		// Players without this permission get vanilla bow behaviour.
		if (!player.hasPermission("torcharrow.enable")) {return;}
		
		if (event.getItem() != null) {	
			//Get material and check if it was a block clicked etc
			Material type = event.getItem().getType();
			Action action = event.getAction();
			Block clickedBlock = event.getClickedBlock();
			
			//Determine if a block must be interacted with instead of firing (iff holding bow)
			if (clickedBlock != null &&
				type.equals(Material.BOW) &&
				plugin.interactiveBlocks.contains(clickedBlock.getType()) &&
				(action == Action.RIGHT_CLICK_BLOCK || action == Action.RIGHT_CLICK_AIR)) {
					//Prevent bow fire with item in hand
					event.setUseItemInHand(Event.Result.DENY);
					return;
			}
		
			PlayerInventory pInventory = player.getInventory();
			Boolean useTorchArrow = false;
			int arrowType = -1;
			int targetTslot = -1, targetAslot = -1;
			
			//Check for bow delay
			plugin.checkBowDelay(player);
			
			if (type.equals(Material.BOW) && plugin.getCanShoot(player)) {
				//Determine if there is a pair of arrows and a torch in the inventory
				if (pInventory.contains(Material.ARROW) &&
								(pInventory.contains(Material.TORCH) ||
								 pInventory.contains(Material.REDSTONE_TORCH_ON) ||
								 pInventory.contains(Material.GLOWSTONE_DUST))) {
					//Find out if a torch is in the slot right after the bow
					int bowSlot = pInventory.getHeldItemSlot();
					ItemStack torchStack = pInventory.getItem(bowSlot+1);
					Material torchType = torchStack.getType();
					
					//Find out what kind of torch
					//IMPORTANT: KEEP ENTRIES THE SAME AS THE getActiveArrowType RETURN SO FOR EXAMPLE REDSTONE TORCH SHOOTS REDSTONE TORCH ARROW!!
					if (torchType.equals(Material.TORCH) ||
						torchType.equals(Material.REDSTONE_TORCH_ON) ||
						torchType.equals(Material.GLOWSTONE_DUST)) {
						//Get the slots AFTER knowing whether the stuff we were looking for was there or not ONLY!
						targetAslot = pInventory.first(Material.ARROW);
						targetTslot = bowSlot + 1;
						
						// These numbers must match getActiveArrowType users: 0 also enables
						// melting.
						if (torchType.equals(Material.TORCH) &&
							player.hasPermission("torcharrow.tArrow")) {
							arrowType = 0;
						} else if (torchType.equals(Material.REDSTONE_TORCH_ON) &&
								   player.hasPermission("torcharrow.rArrow")) {
							arrowType = 1;
						} else if (torchType.equals(Material.GLOWSTONE_DUST) &&
								   player.hasPermission("torcharrow.fArrow")) {
							arrowType = 2;
						}
						
						if (arrowType != -1) {
							useTorchArrow = true;
						}
					}
				} else {
					// Out of arrows but holding a light source: warn on right-click and return
					// before the arrow type is recorded.
					if (!pInventory.contains(Material.ARROW) &&
									(pInventory.contains(Material.TORCH) ||
									 pInventory.contains(Material.REDSTONE_TORCH_ON) ||
									 pInventory.contains(Material.GLOWSTONE_DUST))) {
						if ((action == Action.RIGHT_CLICK_BLOCK || action == Action.RIGHT_CLICK_AIR)) {
							if (plugin.isWarningMsg()) {
								player.sendMessage("You are out of arrows!");
								player.getWorld().playEffect(player.getLocation(), Effect.CLICK2, 1);
							}
							return;
						}
					}
				}
				// Stores -1 when no torch arrow applies, so melting and the damage multipliers do
				// not use a stale type.
				plugin.setActiveArrowType(arrowType, player);
			}
			
			if (type.equals(Material.BOW) &&
				useTorchArrow &&
				plugin.getCanShoot(player)) {
				if ((action == Action.RIGHT_CLICK_BLOCK || action == Action.RIGHT_CLICK_AIR)) {
					//Prevent rapid torch arrow launching
					plugin.setCanShoot(player, false);
					plugin.setPlayerShotTime(player);
					
					//Fire arrow and track arrow
					final Arrow arrow = player.shootArrow();
					plugin.setArrowType(arrow.getEntityId(), arrowType);
					//Prevent bow fire with item in hand
					event.setUseItemInHand(Event.Result.DENY);
					//Play fire sound
					player.getWorld().playEffect(player.getLocation(), Effect.BOW_FIRE, 1);
							
					//Remove torches and arrows
					ItemStack torchStack = pInventory.getItem(targetTslot);
					if (torchStack.getAmount() > 1) {
						torchStack.setAmount(torchStack.getAmount()-1);
					} else {
						pInventory.setItem(targetTslot, null);
					}
					ItemStack arrowStack = pInventory.getItem(targetAslot);
					if (arrowStack.getAmount() > 1) {
						arrowStack.setAmount(arrowStack.getAmount()-1);
					} else {
						pInventory.setItem(targetAslot, null);
					}
					player.updateInventory();
					
					//Light up arrow
					plugin.lightArrow(arrow);
						
					//Start repeating task and keep track of the task so it can be stopped
					int taskId = plugin.getServer().getScheduler().scheduleSyncRepeatingTask(plugin, new Runnable() {
						public void run() {
							if (arrow.isDead()) {
								//Quench torch arrow
								if (plugin.isArrowAlight(arrow)) {
									plugin.quenchArrow(arrow, true);
								}
								//Get arrow task id for current arrow and kill the task
								int id = plugin.getArrowTaskId(arrow.getEntityId());
								//Remove the arrow task ID from the hashmap
								plugin.removeArrowTaskId(arrow.getEntityId());
								if (id != -1) {
									plugin.getServer().getScheduler().cancelTask(id);
								}
							} else {
								if (plugin.updateArrowLocation(arrow)) {
									//Check for updates to the arrow and update lighting accordingly
									plugin.lightUpBlocks(arrow, plugin.getIntensity(), plugin.getLightRadius(), false);
								}
							}
						}
					}, 0L, 2L);
					//Check if task was spawned successfully
					if (taskId != -1) {
						//Register task id so we can remove it later on
						plugin.setArrowTaskId(arrow.getEntityId(), taskId);
					} else {
						//Quench torch arrow
						if (plugin.isArrowAlight(arrow)) {
							plugin.quenchArrow(arrow, false);
						}
					}
				}
			} else if (type.equals(Material.BOW) &&
					   !plugin.getCanShoot(player) && 
					   (action == Action.RIGHT_CLICK_BLOCK || action == Action.RIGHT_CLICK_AIR)) {
				//Prevent bow fire with item in hand
				event.setUseItemInHand(Event.Result.DENY);
				player.updateInventory();
			}
		}
	}
}
