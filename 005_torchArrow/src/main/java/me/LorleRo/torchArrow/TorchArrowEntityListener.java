/*
 * Handles player-shot arrows. When a torch arrow lands, it places or drops a torch, keeps glowing
 * for a while, or has its light put out. A plain arrow that lands on a torch knocks the torch off
 * as an item. Arrows from players with an active torch type may set the hit entity on fire. A
 * torch arrow is recognised by the task id the plugin stored under its entity id, and all settings
 * and light tracking go through the shared plugin reference.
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
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityListener;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * Entity listener for TorchArrow
 *
 */
public class TorchArrowEntityListener extends EntityListener {
	
	/**
	 * Static and set by the constructor, so every listener uses the plugin of the most recently
	 * constructed one.
	 */
	public static TorchArrow plugin;
	
    /**
     * Four sides and below, but never above, so a block overhead is never counted as support.
     */
    private static List<BlockFace> faces =
            Arrays.asList(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH,
            BlockFace.WEST, BlockFace.DOWN);
	
    private static Random rndGen = new Random();
    

	public TorchArrowEntityListener(TorchArrow instance) {
		
		plugin = instance;
	}
	
	/**
	 * Needs torcharrow.burn. Fire ticks are 20 per second, so the default 4 seconds gives 80
	 * ticks. nextDouble is below 1.0, so a chance of 1.0 always ignites.
	 */
	public void setEntityOnFire(Entity entity, Player player) {
		
		if(!player.hasPermission("torcharrow.burn")) return;
		
		Double percent = plugin.getArrowBurnChance();
		
		int seconds = plugin.getArrowBurnDuration();
		
		if(rndGen.nextDouble() <= percent) entity.setFireTicks(20 * seconds);
		
	}
	
	public void onProjectileHit(ProjectileHitEvent event) {
		
		if(!(event.getEntity() instanceof Arrow)) return;

		Arrow arrow = (Arrow) event.getEntity();
		
		World world = arrow.getWorld();

		if(!(arrow.getShooter() instanceof Player)) return;

		Player player = (Player) arrow.getShooter();
		
		Material torchType;
		
		// -1 means no task is stored, and the arrow goes to the plain-arrow branch at the end.
		int taskId = plugin.getArrowTaskId(arrow.getEntityId());
		
		//a task is registered for this arrow, so it was fired as a torch arrow
		if(taskId != -1) {
			
			//get the type the arrow was fired with and cancel delay task
			int arrowType = plugin.getArrowType(arrow.getEntityId());
			// Clearing the ids makes getArrowTaskId return -1 for this arrow. The static-glow
			// relight then treats it as landed.
			plugin.getServer().getScheduler().cancelTask(taskId);
			plugin.removeArrowTaskId(arrow.getEntityId());
			torchType = null;
			
			//check for permissions and arrow type
			if(arrowType == 0 && 
			        player.hasPermission("torcharrow.torch") 
			            && plugin.getSpawnTorches()) {

				torchType = Material.TORCH;
				
			} else if(arrowType == 1 &&
			        player.hasPermission("torcharrow.redstone") 
			            && plugin.getSpawnTorches()) {
				
				torchType = Material.REDSTONE_TORCH_ON;
			}
			
			if(torchType != null) {	
				
				//quench the arrow
				if(plugin.isArrowAlight(arrow)) {
					
					plugin.quenchArrow(arrow, false);
				}

				Block target = world.getBlockAt(arrow.getLocation());
				
				// The arrow sits in air or snow, so the torch goes into that very block if some
				// neighbour can hold it.
				if (target.getType().equals(Material.AIR) 
				        || target.getType().equals(Material.SNOW)) {
					
			        Boolean passCheck = false;
					
			        for (BlockFace blockFace : faces) {

			            Material t = target.getRelative(blockFace).getType();

			            if (!t.equals(Material.AIR) && !t.equals(Material.SNOW)
			            && !plugin.interactiveBlocks.contains(t)
			            		&& !plugin.ignoredBlocks.contains(t)) {

			                passCheck = true;
			                break;

			            }
			        }        
				
			        if (passCheck) {
			       
			        	target.setType(torchType);
                        
						// setData and update run only when the block underneath qualifies.
						// Otherwise the block keeps the data setType gave it.
						Material relType = target.getRelative(BlockFace.DOWN).getType();
						
						if(!relType.equals(Material.AIR) && 
								!plugin.interactiveBlocks.contains(relType) &&
								!plugin.ignoredBlocks.contains(relType) ) {
							
					    	//update the state of the block
			        		target.setData((byte) 5);
						   	target.getState().update();
						   	
						}
						
			        } else {
			        	
						// With no supporting neighbour, the torch is dropped as an item instead.
						world.dropItem(target.getLocation(), new ItemStack(torchType, 1));
					}
					
					//do the same thing, but check the neighbouring blocks
					//unless the arrow hit a liquid block
				} else if (!target.getType().equals(Material.WATER) &&
				        !target.getType().equals(Material.STATIONARY_WATER)) {
				        
			            Boolean passCheck = false;
					
						for (int i =0; i<faces.size(); i++) {
	
							Block rel = target.getRelative(faces.get(i));
							Material t = rel.getType();
	
							// An air neighbour needs support of its own. For a side neighbour, the
							// hit block is among the blocks checked, so a qualifying hit block can
							// support it.
							if(t.equals(Material.AIR)) {
								
							    for(int j = 0; j<faces.size();j++) {
							        
							        Material t2 = rel.getRelative(faces.get(j)).getType();
							        
							        if (!t2.equals(Material.AIR) && !t2.equals(Material.SNOW)
								            && !plugin.interactiveBlocks.contains(t2)
								            		&& !plugin.ignoredBlocks.contains(t2)) {

								                passCheck = true;
								                break;

								            }
							    }
		                
							    if (passCheck) {
								
								target = rel;
								break;

							    }
				
							} else if(t.equals(Material.SNOW)) {
								
								target = rel;
								passCheck = true;
								break;
								
							}
						

						
					}
					
			        if (passCheck) {
							
						target.setType(torchType);
                        
						Material relType = target.getRelative(BlockFace.DOWN).getType();
						
						if(!relType.equals(Material.AIR) && 
								!plugin.interactiveBlocks.contains(relType) &&
								!plugin.ignoredBlocks.contains(relType) ) {
							
					    	//update the state of the block
			        		target.setData((byte) 5);
						   	target.getState().update();
						   	
						}
						
						
					} else {
						
						// No neighbour qualified, so the torch drops at the hit block.
						world.dropItem(target.getLocation(), new ItemStack(torchType, 1));
					}
				} else {

				    //insta-drop if the arrow hit water
				    world.dropItem(target.getLocation(), new ItemStack(torchType, 1));
				}

				//remove the arrow
				arrow.remove();
				
			} else if(plugin.getStaticGlow()) {
				
				// Seconds to ticks: the default 4 gives an 80-tick delay.
				long glowTime = (20 * plugin.getStaticGlowTime());

				plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {

				    public void run() {

				        int intensity = plugin.getIntensity();
				        int lightRadius = plugin.getLightRadius();
				        Vector aVec = arrow.getLocation().toVector();

				        // true puts back the pre-arrow levels recorded for static glow, not the
				        // per-owner levels.
				        if(plugin.isArrowAlight(arrow)) 
				            plugin.quenchArrow(arrow, true);

				        //relight other landed arrows nearby whose light may have
				        //been removed together with this arrow's light.
				        if(!(plugin.getArrowLocations().isEmpty())) {

				            // Relights glowing arrows within 2·lightRadius (10 blocks at radius 5)
				            // in the same world that have already landed, meaning no task id is
				            // stored for them. This replaces light cleared by the quench above.
				            for (Arrow otherArrow : plugin.getArrowLocations().keySet()) {
				                
				                Vector vec = otherArrow.getLocation().toVector();

				                //we use 2*lightRadius in order to check a volume equal to the total
				                //light zone exerted by the arrow.
				                if (vec.isInSphere(aVec, 2*lightRadius) 
				                        && otherArrow.getWorld().equals(arrow.getWorld())
				                        && !otherArrow.equals(arrow)
				                        && plugin.getArrowTaskId(otherArrow.getEntityId()) == -1) {

				                    plugin.lightUpBlocks(otherArrow, intensity, lightRadius, true);

				                }
				               
				            }
				        }
				    }	

				}, glowTime);
				
			} else {			
				//no torch to spawn, just quench the arrow
				if(plugin.isArrowAlight(arrow)) 
					plugin.quenchArrow(arrow, false);
			}
			
		} else {
			
			//get the arrow location
			Location aLoc = arrow.getLocation();

			Block blockAt =
					world.getBlockAt(aLoc.getBlockX(),
							aLoc.getBlockY(), aLoc.getBlockZ());
			Block relBlock = blockAt.getRelative(BlockFace.NORTH);
			
			Material blockType = blockAt.getType();
			Material relBType = relBlock.getType();
			
			if(blockType.equals(Material.TORCH) ||
			        blockType.equals(Material.REDSTONE_TORCH_OFF) ||
			        blockType.equals(Material.REDSTONE_TORCH_ON)) {
				
				//remove the collision block and drop a torch
				blockAt.setTypeId(0);
				// An unlit redstone torch drops as the lit redstone torch item. Other torches drop
				// as their own type.
				world.dropItem(blockAt.getLocation(), new ItemStack(blockType.equals(Material.REDSTONE_TORCH_OFF) ? Material.REDSTONE_TORCH_ON : blockType, 1));
				
			} else if (relBType.equals(Material.TORCH) || 
			        relBType.equals(Material.REDSTONE_TORCH_OFF) ||
			        relBType.equals(Material.REDSTONE_TORCH_ON)) {
			
				//remove the collision block and drop a torch
				relBlock.setTypeId(0);
				world.dropItem(relBlock.getLocation(), new ItemStack(relBType.equals(Material.REDSTONE_TORCH_OFF) ? Material.REDSTONE_TORCH_ON : relBType, 1));				
			} 
		}
	}

	
	/**
	 * Skips cancelled events. Ignition depends on the shooter's currently stored torch type, not
	 * on the type recorded for this arrow.
	 */
	public void onEntityDamage(EntityDamageEvent event) {
		
	    if (event.isCancelled()) return;
	    
	    if (event instanceof EntityDamageByEntityEvent) {
	        
	        EntityDamageByEntityEvent e = (EntityDamageByEntityEvent) event;
	        
	        if(e.getDamager() instanceof Arrow) {
	            
	            Arrow arrow = (Arrow) e.getDamager();
	            
	            if(arrow.getShooter() instanceof Player) {
	                
	                Player player = (Player) arrow.getShooter();
	                
	                if(plugin.getActiveArrowType(player) != -1)
	                    setEntityOnFire(event.getEntity(), player);
	            }
	        }
	    }
	}

}
