package me.LorleRo.torchArrow;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Handles "/torcharrow reload". Torch arrows are switched by the torcharrow.enable permission, so
 * there is no enable or disable.
 */
public class TorchArrowCommandManager implements CommandExecutor {

	public static TorchArrow plugin;

	public TorchArrowCommandManager(TorchArrow instance) {
		plugin = instance;
	}

	//Anything but "reload" returns false, which shows the command's usage
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if (!label.equalsIgnoreCase("torcharrow") || args.length != 1 || !args[0].equalsIgnoreCase("reload")) return false;
		if (sender.hasPermission("torcharrow.reloadcmd")) {
			plugin.loadConfig(true);
			sender.sendMessage(ChatColor.RED + "TorchArrow: Config reloaded!");
		} else {
			sender.sendMessage(ChatColor.RED + "TorchArrow: You don't have a permission for that!");
		}
		return true;
	}
}
