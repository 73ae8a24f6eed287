/*
 * Reacts to arrows fired by players. When an arrow lands and has stored data (a scheduled task id
 * and a torch type), its task is cancelled, its glow is removed and, if the shooter has the
 * matching permission, it becomes a placed torch or a dropped torch item. An arrow without data
 * instead knocks out a torch it hits. On damage, a player's arrow that still has stored data may
 * set its target on fire, with chance and duration taken from the plugin config. Both handlers
 * look up arrow data through the plugin by the arrow's entity id, and the landing handler deletes
 * it.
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
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityListener;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.ItemStack;

public class TorchArrowEntityListener extends EntityListener {
        /**
         * Static and set by the constructor, so it holds the plugin given to the last constructed
         * listener.
         */
        public static TorchArrow plugin;
        /**
         * These are the candidate supports for a placed torch: the four sides and the block below.
         * UP is absent, so a block above never counts as support.
         */
        private static List<BlockFace> faces = Arrays.asList(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST, BlockFace.DOWN);
        private static Random rndGen = new Random();
        
        public TorchArrowEntityListener(TorchArrow instance) {
                plugin = instance;
        }

        public void setEntityOnFire(Entity entity, Player player){
        	
        	if (player.hasPermission("torcharrow.burn")){
        		// Clamped to 0.0-1.0 here, since the config loads it without a range check.
        		// nextDouble() is always below 1.0, so a chance of 1.0 ignites every time.
        		Double percent = plugin.getArrowBurnChance();
        		// Converted below at 20 ticks per second, so the default of 3 seconds gives 60
        		// fire ticks.
        		int seconds = plugin.getArrowBurnDuration();
        		percent = Math.max(Math.min(percent, 1.0), 0.0);
        		//Calculate if the arrow lit the entity on fire
        		if(rndGen.nextDouble() <= percent){
    				//Set entity on fire.
        			entity.setFireTicks(20*seconds);
     			}
        		
        	}
        }
        
        public void onProjectileHit(ProjectileHitEvent event) {
        	int taskId = -1;
        	if(event.getEntity() instanceof Arrow){
        		Arrow arrow = (Arrow) event.getEntity();
        		World world = arrow.getWorld();
        		if(arrow.getShooter() instanceof Player){
	        		Player player = (Player)arrow.getShooter();
	        		// Non-null only while the arrow is tracked via setArrowData. Element 0 is the
	        		// scheduled task id and element 1 the torch type (0 torch, 1 redstone torch).
	        		int data[] = plugin.getArrowData(arrow.getEntityId());
	        		if(data != null){
	            		taskId = data[0];
	                	int arrowType = data[1];
	        			plugin.getServer().getScheduler().cancelTask(taskId);
	        			// After this removal, any later lookup for this arrow's id returns null,
	        			// so it is no longer treated as lit.
	        			plugin.removeArrowData(arrow);
	        			
	        			//If arrow was set alight remove the light it gave off.
	        			if(plugin.isArrowAlight(arrow)){
	        				plugin.quenchArrow(arrow);
	        			}
	        			// Stays null when the shooter lacks the permission for this type or the
	        			// type is neither 0 nor 1. In that case nothing is placed or dropped and
	        			// the arrow is left where it is.
	        			Material torchType = null;
			        	if(arrowType == 0 && player.hasPermission("torcharrow.torch")){
			        		torchType = Material.TORCH;
			        	}else if(arrowType == 1 && player.hasPermission("torcharrow.redstone")){
			        		torchType = Material.REDSTONE_TORCH_ON;
			        	}
			        	if(torchType != null){
			        		// The block containing the arrow's position. Air or snow here means
			        		// the arrow stopped in open space beside whatever it hit.
			        		Block target = world.getBlockAt(arrow.getLocation());
				        	//Check if the hit block is air
				        	if(target.getType().equals(Material.AIR) || target.getType().equals(Material.SNOW)){
				        		//Verify that there is a solid block to hang the torch on.
				        		Boolean passCheck = false;
				        		for (BlockFace blockFace : faces) {
						        	Material t = target.getRelative(blockFace).getType();
						        	// A neighbour counts as support unless it is air, snow, an
						        	// interactive block or an ignored block. The first match ends
						        	// the search.
						        	if( !( t.equals(Material.AIR) || t.equals(Material.SNOW) || plugin.interactiveBlocks.contains(t) || plugin.ignoredBlocks.contains(t) ) ){
						            	 passCheck = true;
						             	 break;
						             }
						        }
				        		
				        		if(passCheck){
				        			// This also overwrites snow in the target block, since snow
				        			// passes the check above.
				        			target.setType(torchType);
				        			// If the block below is not air, interactive or ignored, the
				        			// torch is set to stand on it. Otherwise its data is left
				        			// unchanged.
				        			Material relType = target.getRelative(BlockFace.DOWN).getType();
				        			//Check if block under is solid
					        		if(!relType.equals(Material.AIR) && !plugin.interactiveBlocks.contains(relType) && !plugin.ignoredBlocks.contains(relType)) {
					        			//Stand the torch on the block below
					        			target.setData((byte)5);
						        		target.getState().update();
					        		}
				        		}else{
				        			// No support was found, so the torch comes back as a dropped
				        			// item instead.
				        			world.dropItem(target.getLocation(), new ItemStack(torchType,1));
				        		}

				        	}else if(target.getType().equals(Material.WATER) || target.getType().equals(Material.STATIONARY_WATER)){
				        		world.dropItem(target.getLocation(), new ItemStack(torchType,1));
				        	}else{
				        		// The arrow is inside a solid block, so a neighbour is searched
				        		// for the torch. An air neighbour qualifies only if it has support
				        		// of its own, while a snow neighbour is taken at once. For an
				        		// arrow stuck in a wall, the air block beside it usually passes
				        		// because the wall is one of its checked neighbours, except when
				        		// that air block lies directly below the wall.
				        		Boolean passCheck = false;
					        	for (int i=0; i < faces.size(); i++) {
					        		Block rel = target.getRelative(faces.get(i));
					        		Material t = rel.getType();
						        	if(t.equals(Material.AIR)){
						        		//Look through the sides of the air block for solid blocks. 
						        		for (int j=0; j < faces.size(); j++) {
							        		Material t2 = rel.getRelative(faces.get(j)).getType();
							        		if( !( t2.equals(Material.AIR) || t2.equals(Material.SNOW) || plugin.interactiveBlocks.contains(t2) || plugin.ignoredBlocks.contains(t2) )){
							        			passCheck = true;
							        			break;
							        		}
								        }
						        		if(passCheck){
						        			target = rel;
						        			break;
						        		}
						        	}else if(t.equals(Material.SNOW)){
						        			target = rel;
						        			passCheck = true;
						        			break;
						        	}

						        }
					        	
					        	if(passCheck){
				        			target.setType(torchType);
				        			Material relType = target.getRelative(BlockFace.DOWN).getType();
				        			//Check if block under is solid
					        		if(!relType.equals(Material.AIR) && !plugin.interactiveBlocks.contains(relType) && !plugin.ignoredBlocks.contains(relType)){
					        			//Stand the torch on the block below
					        			target.setData((byte)5);
						        		target.getState().update();
					        		}
				        		}else{
				        			// Target is reassigned only on success, so here it is still
				        			// the hit block and the item drops at its location.
				        			world.dropItem(target.getLocation(), new ItemStack(torchType,1));
				        		}
				        	}  
			        	    // The arrow is removed only when a torch type was chosen, whether the
			        	    // torch was placed or dropped.
			        	    arrow.remove();
			        	}
	        		}else{
	        			// For an arrow without stored data, a torch in the arrow's own block, or
	        			// else in the block north of it, is broken and dropped.
	        			Location aLoc = arrow.getLocation();
	        			Block blockAt = world.getBlockAt(aLoc.getBlockX(), aLoc.getBlockY(), aLoc.getBlockZ());
	        			Block relBlock = blockAt.getRelative(BlockFace.NORTH);
	        			Material blockType = blockAt.getType();
	        			Material relBType = relBlock.getType();
	        			
	        			if(blockType.equals(Material.TORCH) || 
	        			   blockType.equals(Material.REDSTONE_TORCH_OFF) || 
	        			   blockType.equals(Material.REDSTONE_TORCH_ON) ){
	        				blockAt.setTypeId(0);
	        				// An unlit redstone torch drops as the lit item.
	        				world.dropItem(blockAt.getLocation(), new ItemStack(blockType.equals(Material.REDSTONE_TORCH_OFF) ? Material.REDSTONE_TORCH_ON : blockType, 1));
	        			}else if(relBType.equals(Material.TORCH) || 
		        			     relBType.equals(Material.REDSTONE_TORCH_OFF) || 
		        			     relBType.equals(Material.REDSTONE_TORCH_ON) ){
	        				relBlock.setTypeId(0);
	        				world.dropItem(relBlock.getLocation(), new ItemStack(relBType.equals(Material.REDSTONE_TORCH_OFF) ? Material.REDSTONE_TORCH_ON : relBType, 1));
	        			}
	        		}
	        	}
	        }
        }

        public void onEntityDamage(EntityDamageEvent event) {
        	// Skips events that another handler already cancelled.
        	if(event.isCancelled()) return;
	        //Check if the damage was done by a projectile
		    if(event.getCause().equals(EntityDamageEvent.DamageCause.PROJECTILE)){
        		// For projectile damage, the damager is the projectile itself, which is checked
        		// for being an arrow next.
        		EntityDamageByEntityEvent e = (EntityDamageByEntityEvent)event;
        		//Check if projectile is an arrow.
	        	if(e.getDamager() instanceof Arrow){     
					Arrow arrow = (Arrow)e.getDamager();
					LivingEntity shooter = arrow.getShooter();
					//Check if shooter is a player
					if(shooter instanceof Player){
						Player player = (Player)shooter;
						// Data is present only while the arrow is tracked as lit. Burning also
						// needs the shooter's burn permission, which setEntityOnFire checks.
						int arrowData[] = plugin.getArrowData(arrow.getEntityId());
						//The data returned is null if the arrow wasn't lit
						if(arrowData != null){				
							//The shooter was indeed a player and the arrow was lit!
							setEntityOnFire(event.getEntity(), player);
						}
					}
				}
		    }
        }
}
