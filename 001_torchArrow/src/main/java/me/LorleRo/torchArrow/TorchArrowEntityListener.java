/*
 * Reacts when an arrow shot by a player lands. A torch arrow is recognized by the arrow data
 * stored at firing. Its light task is cancelled and its glow removed, and, if torch spawning is
 * on, a torch is placed at or next to the hit spot or dropped as an item. A plain arrow instead
 * knocks a torch out of the block it is in, or out of the block north of it, and drops the torch
 * as an item.
 */
package me.LorleRo.torchArrow;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityListener;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.ItemStack;

public class TorchArrowEntityListener extends EntityListener {
    
    public static TorchArrow plugin;
    
    /**
     * Sides a torch may lean against: the four horizontal ones and the block below. UP is never
     * checked.
     */
    private static List<BlockFace> faces = Arrays.asList(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST, BlockFace.DOWN);
    
    public TorchArrowEntityListener(TorchArrow instance) {
        this.plugin = instance;
    }
    
    @Override
    public void onProjectileHit(ProjectileHitEvent event) {
        int taskId = -1;
        if (event.getEntity() instanceof Arrow) {
            Arrow arrow = (Arrow) event.getEntity();
            World world = arrow.getWorld();
            
            if (arrow.getShooter() instanceof Player) {
                Player player = (Player) arrow.getShooter();
 
                int[] data = plugin.getArrowData(arrow);    //data[0] = taskId, data[1] = arrow type (0 = regular, 1 = redstone)
                
                if (data != null) {
                    //cancel the arrow's lighting task
                    taskId = data[0];
                    int arrowType = data[1];
                    // The repeating light task is stopped here, rather than waiting for it to
                    // notice that the arrow is dead.
                    plugin.getServer().getScheduler().cancelTask(taskId);
                    plugin.removeArrowData(arrow);
                    
                    if (plugin.isArrowAlight(arrow)) {
                        plugin.quenchArrow(arrow);
                    }
                    
                    if (plugin.isTorchSpawnOn()) {
                        //try to place the actual torch where the arrow is
                        Block target = world.getBlockAt(arrow.getLocation());
                        Material torchType;
                        
                        if (arrowType == 0) {
                            torchType = Material.TORCH;
                        } else {
                            torchType = Material.REDSTONE_TORCH_ON;
                        }

                        // The arrow sits in an open or snow-layer block. The torch goes there if
                        // any checked neighbour is not air, not snow, not interactive and not
                        // ignored.
                        if (target.getType().equals(Material.AIR) || target.getType().equals(Material.SNOW)) {
                            Boolean passCheck = false;
                            for (BlockFace blockFace : faces) {
                                Material t = target.getRelative(blockFace).getType();
                                if (!t.equals(Material.AIR) && !t.equals(Material.SNOW) && !plugin.interactiveBlocks.contains(t) && !plugin.ignoredBlocks.contains(t)) {
                                    passCheck = true;
                                    break;
                                }
                            }
                            
                            if (passCheck) {
                                target.setType(torchType);
                                Material relType = target.getRelative(BlockFace.DOWN).getType();
                                // The data value is set only when the block below qualifies.
                                // Otherwise the placed torch's data is left unchanged.
                                if (!relType.equals(Material.AIR) && !plugin.interactiveBlocks.contains(relType) && !plugin.ignoredBlocks.contains(relType)) {
                                    target.setData((byte) 5);
                                    target.getState().update();
                                }
                            } else {
                                //drop the torch because its back up against nothing
                                world.dropItem(target.getLocation(), new ItemStack(torchType, 1));
                            }
                        } else if (target.getType().equals(Material.WATER) || target.getType().equals(Material.STATIONARY_WATER)) {
                            //drop the torch because its in water
                            world.dropItem(target.getLocation(), new ItemStack(torchType, 1));
                        } else {
                            //else: go through other block faces to try to find a spot to place the torch
                            Boolean passCheck = false;
                            // Takes the first snow neighbour outright, or the first air neighbour
                            // that itself touches a qualifying block. For example, for an arrow
                            // stuck in stone with air only to its east, the east block's west side
                            // is the stone itself, so the torch goes in the east block.
                            for (int i = 0; i < faces.size(); i++) {
                                Block rel = target.getRelative(faces.get(i));
                                Material t = rel.getType();
                                if (t.equals(Material.AIR)) {
                                    //check that this air block touches a solid block that is neither interactive nor ignored
                                    for (int j = 0; j < faces.size(); j++) {
                                        Material t2 = rel.getRelative(faces.get(j)).getType();
                                        if (!t2.equals(Material.AIR) && !t2.equals(Material.SNOW) && !plugin.interactiveBlocks.contains(t2) && !plugin.ignoredBlocks.contains(t2)) {
                                            passCheck = true;
                                            break;
                                        }
                                    }
                                    if (passCheck) {
                                        target = rel;
                                        break;
                                    }
                                } else if (t.equals(Material.SNOW)) {
                                    // Snow layers are replaced without the support check.
                                    target = rel;
                                    passCheck = true;
                                    break;
                                }
                            }
                            
                            if (passCheck) {
                                target.setType(torchType);
                                Material relType = target.getRelative(BlockFace.DOWN).getType();
                                if (!relType.equals(Material.AIR) && !plugin.interactiveBlocks.contains(relType) && !plugin.ignoredBlocks.contains(relType)) {
                                    target.setData((byte) 5);
                                    target.getState().update();
                                }
                            } else {
                                //drop the torch if it cannot be attached onto a solid surface
                                world.dropItem(target.getLocation(), new ItemStack(torchType, 1));
                            }
                        }

                        // The arrow is removed only when torch spawning is on. With spawning off,
                        // it stays where it hit.
                        arrow.remove();
                    }
                
                } else {
                    //knock off a torch hit by a normal arrow
                    Location aLoc = arrow.getLocation();
                    // Checks the arrow's own block first, then only its north neighbour.
                    Block blockAt = world.getBlockAt(aLoc.getBlockX(), aLoc.getBlockY(), aLoc.getBlockZ());
                    Block relBlock = blockAt.getRelative(BlockFace.NORTH);
                    Material blockType = blockAt.getType();
                    Material relBType = relBlock.getType();
                    
                    if (blockType.equals(Material.TORCH) || blockType.equals(Material.REDSTONE_TORCH_OFF) || blockType.equals(Material.REDSTONE_TORCH_ON)) {
                            blockAt.setTypeId(0);
                            // An unlit redstone torch drops as a lit one. Other torches drop as
                            // their own type.
                            world.dropItem(blockAt.getLocation(), new ItemStack(blockType.equals(Material.REDSTONE_TORCH_OFF) ? Material.REDSTONE_TORCH_ON : blockType, 1));
                    } else if (relBType.equals(Material.TORCH) || relBType.equals(Material.REDSTONE_TORCH_OFF) || relBType.equals(Material.REDSTONE_TORCH_ON)) {
                            relBlock.setTypeId(0);
                            world.dropItem(relBlock.getLocation(), new ItemStack(relBType.equals(Material.REDSTONE_TORCH_OFF) ? Material.REDSTONE_TORCH_ON : relBType, 1));
                    }
                }
            }
        }
    }
}
