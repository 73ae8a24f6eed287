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
        plugin = instance;
    }
    @Override
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Joining players start with torch arrows on and able to shoot.
        plugin.setTorchArrowActivity(event.getPlayer(), true);
        plugin.setCanShoot(event.getPlayer(), true);
    }
    
    @Override
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Per-player tracking is cleared on quit and also on kick.
        plugin.removePlayerTrackers(event.getPlayer());
    }
    
    @Override
    public void onPlayerKick(PlayerKickEvent event) {
        plugin.removePlayerTrackers(event.getPlayer());
    }
    
    @Override
    public void onPlayerInteract(PlayerInteractEvent event) {

        /*
         * Just some null/not null quick checks.
         */
        Player player = event.getPlayer();
        Boolean torchArrowEnabled = plugin.getTorchArrowActivity(player);
        
        // Unboxed, so getTorchArrowActivity must not return null here.
        if (!torchArrowEnabled) return;
        if (event.getItem() != null) {
            final Material type = event.getItem().getType();
            final Action action = event.getAction();
            final Block clickedBlock = event.getClickedBlock();

            /*
             * Do not use the bow when right-clicking an 'interactive' block.
             */
            if (clickedBlock != null && type.equals(Material.BOW)
                    && plugin.interactiveBlocks.contains(clickedBlock.getType())
                    && (action == Action.RIGHT_CLICK_BLOCK || action == Action.RIGHT_CLICK_AIR)) {
                event.setUseItemInHand(Event.Result.DENY);
                return;
            }

            final PlayerInventory pInventory = player.getInventory();

            Boolean useTorchArrow = false;
            int arrowType = -1;
            int targetTslot = -1;
            int targetAslot = -1;

            /*
             * Update the player's shot delay before checking whether they can shoot.
             */
            plugin.checkBowDelay(player);

            /*
             * Check if the player is holding a bow AND if they are allowed to shoot.
             */
            if (type.equals(Material.BOW) && plugin.getCanShoot(player)) {

                final Boolean hasArrows = pInventory.contains(Material.ARROW);
                final Boolean hasTorches = pInventory.contains(Material.TORCH);
                final Boolean hasRTorches = pInventory.contains(Material.REDSTONE_TORCH_ON);

                if (hasArrows && (hasTorches || hasRTorches)) {
                    final int bowSlot = pInventory.getHeldItemSlot();
                    final ItemStack arrowStack = pInventory.getItem(bowSlot+1);
                    final ItemStack torchStack = pInventory.getItem(bowSlot+2);

                    final Material torchType = torchStack.getType();

                    /*
                     * Check that slots next to bow contain the right stuff.
                     */
                    if (arrowStack.getType().equals(Material.ARROW)
                            && (torchType.equals(Material.TORCH) || torchType.equals(Material.REDSTONE_TORCH_ON))) {

                        // A torch arrow needs arrows in the slot right after the bow and torches
                        // in the slot after that. Type 1 is a redstone torch and type 0 a plain
                        // torch.
                        useTorchArrow = true;
                        targetAslot = bowSlot+1;
                        targetTslot = bowSlot+2;

                        if (torchType.equals(Material.REDSTONE_TORCH_ON)) {
                            arrowType = 1;
                        } else if (torchType.equals(Material.TORCH)) {
                            arrowType = 0;
                        }
                    }
                }
                // Called even when the adjacent slots don't match, so -1 replaces any type left
                // from an earlier shot.
                plugin.setActiveArrowType(arrowType, player);
            }

            /*
             * Allow players to SHOOT (R-CLICK-AIR or R-CLICK-BLOCK)
             * using a bow if the player is allowed to shoot and
             * if the player is using a 'Torch Arrow'.
             */
            if (type.equals(Material.BOW) && useTorchArrow && plugin.getCanShoot(player)
                    && (action == Action.RIGHT_CLICK_BLOCK || action == Action.RIGHT_CLICK_AIR)) {

                // Blocks further shots until checkBowDelay lets the player shoot again. The shot
                // time recorded next is what it measures from.
                plugin.setCanShoot(player, false);
                plugin.setPlayerShotTime(player);
                final Arrow arrow = player.shootArrow();
                plugin.setArrowType(arrow.getEntityId(), arrowType);
                // Cancelled so the normal bow action does not run alongside the arrow shot above.
                event.setCancelled(true);

                // One torch and one arrow are used per shot. A stack holding exactly one item is
                // removed rather than set to zero.
                ItemStack torchStack = pInventory.getItem(targetTslot);
                if(torchStack.getAmount() > 1) {
                    torchStack.setAmount( torchStack.getAmount() -1 );
                } else {
                    pInventory.setItem(targetTslot, null);
                }

                ItemStack arrowStack = pInventory.getItem(targetAslot);
                if(arrowStack.getAmount() > 1) {
                    arrowStack.setAmount( arrowStack.getAmount() -1 );
                } else {
                    pInventory.setItem(targetAslot, null);
                }

                // Resends the inventory so the client shows the reduced counts.
                player.updateInventory();

                /*
                 * Light the arrow up.
                 */
                plugin.lightArrow(arrow);

                // Fires at once and then every 2 ticks for as long as the arrow lives. Once the
                // arrow is dead it quenches the arrow's light and cancels itself, finding its own
                // id by the arrow's entity id, so that id has to be recorded below.
                final int taskId = plugin.getServer().getScheduler().scheduleSyncRepeatingTask(plugin, new Runnable() {
                    public void run() {
                        if (arrow.isDead()) {
                            if (plugin.isArrowAlight(arrow)) plugin.quenchArrow(arrow, false);
                            int id = plugin.getArrowTaskId(arrow.getEntityId());
                            plugin.removeArrowTaskId(arrow.getEntityId());
                            if (id != -1) plugin.getServer().getScheduler().cancelTask(id);
                        } else {
                            if (plugin.updateArrowLocation(arrow)) {
                                plugin.lightUpBlocks(arrow, plugin.getIntensity(), plugin.getLightRadius(), false);
                            }
                        }
                    }
                }, 0L, 2L);

                // -1 means the task could not be scheduled. With nothing tracking the arrow, its
                // light is removed straight away.
                if (taskId != -1) plugin.setArrowTaskId(arrow.getEntityId(), taskId);
                else if (plugin.isArrowAlight(arrow)) plugin.quenchArrow(arrow, false);

            }
            /*
             * Cancel creation of normal arrow when the player is not allowed to shoot yet.
             */
            else if (type.equals(Material.BOW) && !plugin.getCanShoot(player)
                    && (action == Action.RIGHT_CLICK_BLOCK || action == Action.RIGHT_CLICK_AIR)) {
                // Right-clicks with a bow during the delay are cancelled. The inventory is resent
                // so the client matches the server.
                event.setCancelled(true);
                player.updateInventory();
            }
        }
    }
}
