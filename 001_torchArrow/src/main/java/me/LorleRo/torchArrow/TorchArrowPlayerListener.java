/*
 * Tracks players and turns a right-click with a bow into a torch arrow shot. The shot needs torch
 * arrows enabled, the cooldown passed, an arrow stack in the slot after the bow, and a torch or
 * redstone torch in the slot after that. It fires an arrow, spends one arrow and one torch, starts
 * the glow, and schedules a task every two ticks that moves the glow until the arrow dies. The
 * task id and torch type are stored for the hit listener. Join seeds the per-player flags, and
 * quit and kick clear them.
 */
package me.LorleRo.torchArrow;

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

public class TorchArrowPlayerListener extends PlayerListener {
    
    public static TorchArrow plugin;
    
    public TorchArrowPlayerListener(TorchArrow instance) {
        this.plugin = instance;
    }
    
    @Override
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Both flags start as true for every player who joins.
        plugin.setTorchArrowActivity(event.getPlayer(), true);
        plugin.setCanShoot(event.getPlayer(), true);
    }
    
    @Override
    public void onPlayerQuit(PlayerQuitEvent event) {
        plugin.removePlayerTrackers(event.getPlayer());
    }
    
    @Override
    public void onPlayerKick(PlayerKickEvent event) {
        plugin.removePlayerTrackers(event.getPlayer());
    }

    @Override
    public void onPlayerInteract(PlayerInteractEvent event) {
        final Player player = event.getPlayer();
        Boolean torchArrowEnabled = plugin.getTorchArrowActivity(player);
        
        if (torchArrowEnabled) {
            if (event.getItem() == null) { return; }

            Material type = event.getItem().getType();
            Action action = event.getAction();
            Block clickedBlock = event.getClickedBlock();
            
            if (clickedBlock != null) {
                // Right-clicking an interactive block with a bow denies use of the bow and returns
                // before any shot, so only the block reacts.
                if (type.equals(Material.BOW) && plugin.interactiveBlocks.contains(clickedBlock.getType())) {
                    if (action == action.RIGHT_CLICK_BLOCK || action == action.RIGHT_CLICK_AIR) {
                        event.setUseItemInHand(Event.Result.DENY);
                        return;
                    }
                }
            }

            PlayerInventory pInventory = player.getInventory();
            Boolean useTorchArrow = false;
            int arrowType = 0;
            int targetTslot = -1;
            int targetAslot = -1;
            
            // Runs before getCanShoot, so a cooldown that has just ended counts on this very
            // click.
            plugin.checkBowDelay(player);
            
            if (type.equals(Material.BOW) && plugin.getCanShoot(player)) {
                Boolean hasArrows = pInventory.contains(Material.ARROW);
                Boolean hasTorches = pInventory.contains(Material.TORCH);
                Boolean hasRTorches = pInventory.contains(Material.REDSTONE_TORCH_ON);
                
                // The inventory-wide contains checks only gate the slot check below. The shot
                // itself uses only the two slots after the bow.
                if ((hasArrows && hasTorches) || (hasArrows && hasRTorches)) {
                    int bowSlot = pInventory.getHeldItemSlot();
                    ItemStack arrowStack = pInventory.getItem(bowSlot + 1);
                    ItemStack torchStack = pInventory.getItem(bowSlot + 2);
                    Material torchType = torchStack.getType();
                    
                    if (arrowStack.getType().equals(Material.ARROW) && (torchType.equals(Material.TORCH) || torchType.equals(Material.REDSTONE_TORCH_ON))) {
                        useTorchArrow = true;
                        targetAslot = bowSlot + 1;
                        targetTslot = bowSlot + 2;
                        
                        if (torchType.equals(Material.REDSTONE_TORCH_ON)) {
                            // Redstone torches are marked as type 1, which the hit listener turns
                            // into a redstone torch.
                            arrowType = 1;
                        }
                    }
                }
            }
            
            if (type.equals(Material.BOW) && useTorchArrow && plugin.getCanShoot(player)) {
                if (action == action.RIGHT_CLICK_BLOCK || action == action.RIGHT_CLICK_AIR) {
                    // Blocks further torch shots and records the time that checkBowDelay compares
                    // against.
                    plugin.setCanShoot(player, false);
                    plugin.setPlayerShotTime(player);
                        
                    final Arrow arrow = player.shootArrow();
                        
                    // Cancelling the interaction stops the server's own bow handling for this
                    // click.
                    event.setCancelled(true);
                        
                    //decrement torches and arrows
                    ItemStack torchStack = pInventory.getItem(targetTslot);
                    // A stack of one is cleared from its slot instead of being set to zero.
                    if (torchStack.getAmount() > 1) {
                        torchStack.setAmount(torchStack.getAmount() - 1);
                    } else {
                        pInventory.setItem(targetTslot, null);
                    }
                    ItemStack arrowStack = pInventory.getItem(targetAslot);
                    if (arrowStack.getAmount() > 1) {
                        arrowStack.setAmount(arrowStack.getAmount() - 1);
                    } else {
                        pInventory.setItem(targetAslot, null);
                    }
                    // Pushes the changed slots to the client.
                    player.updateInventory();
         
                    plugin.lightArrow(arrow);
                        
                    // Runs with delay 0 and a period of 2 ticks. It relights only when the arrow
                    // has entered a new block. Once the arrow is dead, the task removes the glow,
                    // the arrow data and itself.
                    int taskId = plugin.getServer().getScheduler().scheduleSyncRepeatingTask(plugin, new Runnable() {
                        public void run() {
                            if (arrow.isDead()) {
                                if (plugin.isArrowAlight(arrow)) {
                                    plugin.quenchArrow(arrow);
                                }
                                
                                int[] data = plugin.getArrowData(arrow);  //data[0] == taskId;
                                
                                int id = data[0];
                                
                                plugin.removeArrowData(arrow);
                                
                                plugin.getServer().getScheduler().cancelTask(id);
                                
                            } else if (plugin.updateArrowLocation(arrow)) {
                                plugin.lightUpBlocks(arrow, plugin.getIntensity(), plugin.getFalloff());
                            }
                        }
                    }, 0L, 2L);
                    
                    // A task id of -1 means the task could not be scheduled, so the glow is
                    // removed at once because nothing else would move or clear it.
                    if (taskId != -1) {
                        plugin.setArrowData(arrow, taskId, arrowType);
                    } else if (plugin.isArrowAlight(arrow)) {
                        plugin.quenchArrow(arrow);
                    }
                }
            } else if (type.equals(Material.BOW) && !plugin.getCanShoot(player)) {
                if (action == action.RIGHT_CLICK_BLOCK || action == action.RIGHT_CLICK_AIR) {
                    event.setCancelled(true);
                    player.updateInventory();
                }
            }
        }
    }
}
