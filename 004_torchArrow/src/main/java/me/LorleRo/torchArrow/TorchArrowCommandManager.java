package me.LorleRo.torchArrow;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Handles "/torcharrow reload"; anything else returns false, which shows the command's usage.
 */
public class TorchArrowCommandManager implements CommandExecutor {
	
	public static TorchArrow plugin;
	
	public TorchArrowCommandManager(TorchArrow instance) { plugin = instance; }
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if (!label.equalsIgnoreCase("torcharrow") || args.length != 1 || !args[0].equalsIgnoreCase("reload")) return false;
		if (sender.hasPermission("torcharrow.reloadcmd")) {
			// The settings are made anew from the file as it is now.
			plugin.reloadConfig();
			plugin.settings = new TorchArrowSettings(plugin);
			sender.sendMessage(ChatColor.RED + "TorchArrow: Config reloaded!");
		}
		else sender.sendMessage(ChatColor.RED + "TorchArrow: You don't have a permission for that!");
		return true;
	}
}
