/*
 * Handles the torcharrow command: players switch their own torch arrows on or off, and any sender
 * with the reload permission can re-read the config. Switching goes through the plugin's
 * per-player activity setter, which forces the setting off for anyone holding torcharrow.disable,
 * so enable refuses such players up front. Reload calls loadConfig(true), which re-reads the file
 * and clamps the light settings again.
 */
package me.LorleRo.torchArrow;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TorchArrowCommandManager implements CommandExecutor{
                                       
        /**
         * Static, so it holds whichever plugin instance was passed to the most recently
         * constructed manager.
         */
        public static TorchArrow plugin;
       
        public TorchArrowCommandManager(TorchArrow instance) {
                plugin = instance;
        }
       
        public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
    		if (label.equalsIgnoreCase("torcharrow")) {
    			// The console may reload, but torch arrows are switched per player.
    			if(!(sender instanceof Player) && !(args.length == 1 && args[0].equalsIgnoreCase("reload"))){
    				sender.sendMessage(ChatColor.RED + "TorchArrow: Torch arrows can only be switched by players!");
    				return true;
    			}
    			// Null only for the console, which the check above lets through solely for reload,
    			// the one branch that uses sender rather than player.
    			Player player = (sender instanceof Player) ? (Player)sender : null;
    			if (args.length == 1 && args[0].equalsIgnoreCase("enable")) {
    				//Check if the player has a permission to use these arrows.
    				if (player.hasPermission("torcharrow.disable")) {
    					player.sendMessage(ChatColor.RED + "TorchArrow: You don't have a permission to enable torch arrows!");
    				}else{
    					player.sendMessage(ChatColor.RED + "TorchArrow: Torch arrows enabled!");
    					plugin.setTorchArrowActivity(player, true);
    				}
    				return true;
    			}
    			else if(args.length == 1 && args[0].equalsIgnoreCase("disable")){
    				plugin.setTorchArrowActivity(player, false);
    				player.sendMessage(ChatColor.RED + "TorchArrow: Torch arrows disabled!");
    				return true;
    			}
    			else if(args.length == 1 && args[0].equalsIgnoreCase("reload")){
    				if(sender.hasPermission("torcharrow.reloadcmd")){
    					plugin.loadConfig(true);
        				sender.sendMessage(ChatColor.RED + "TorchArrow: Config reloaded!");
    				}else{
    					sender.sendMessage(ChatColor.RED + "TorchArrow: You don't have a permission for that!");
    				}
    				return true;
    			}
    			else{
    				// Returning false for an unknown or missing argument lets the server show the
    				// command's usage text.
    				return false;
    			}
    		}
    	return false;
        }
}
