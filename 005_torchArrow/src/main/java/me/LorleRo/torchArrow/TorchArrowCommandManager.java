package me.LorleRo.torchArrow;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles "/torcharrow enable|disable|reload".
 */
public class TorchArrowCommandManager implements CommandExecutor {
	
	public static TorchArrow plugin;
	
	public TorchArrowCommandManager(TorchArrow instance) {
		
		plugin = instance;
	}
	
	/**
	 * Only the torcharrow label is handled, with exactly one argument. Anything else returns
	 * false, which shows the command's usage.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		
		if(!label.equalsIgnoreCase("torcharrow") || args.length != 1) return false;
		
		// The console may reload, but torch arrows are switched per player.
		if(!(sender instanceof Player) && !args[0].equalsIgnoreCase("reload")) {
			
			sender.sendMessage(ChatColor.RED + "TorchArrow: Torch arrows can only be switched by players!");
			return true;
		}
		
		Player player = (sender instanceof Player) ? (Player) sender : null;
		
		if(args[0].equalsIgnoreCase("enable")) {
			
			//without torcharrow.enable setTorchArrowActivity would store false anyway
			if(!player.hasPermission("torcharrow.enable")) {
				
				player.sendMessage(ChatColor.RED + "TorchArrow: You don't have a permission to enable torch arrows!");
				
			} else {
				
				plugin.setTorchArrowActivity(player, true);
				player.sendMessage(ChatColor.RED + "TorchArrow: Torch arrows enabled!");
			}
			
			return true;
			
		} else if(args[0].equalsIgnoreCase("disable")) {
			
			plugin.setTorchArrowActivity(player, false);
			player.sendMessage(ChatColor.RED + "TorchArrow: Torch arrows disabled!");
			
			return true;
			
		} else if(args[0].equalsIgnoreCase("reload")) {
			
			if(sender.hasPermission("torcharrow.reloadcmd")) {
				
				plugin.loadConfig(true);
				sender.sendMessage(ChatColor.RED + "TorchArrow: Config reloaded!");
				
			} else {
				
				sender.sendMessage(ChatColor.RED + "TorchArrow: You don't have a permission for that!");
			}
			
			return true;
		}
		
		return false;
	}
}
