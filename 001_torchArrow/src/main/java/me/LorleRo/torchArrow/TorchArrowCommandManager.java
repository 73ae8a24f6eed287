/*
 * Handles the torcharrow command, which lets a player switch torch-arrow firing on or off for
 * themselves through the plugin's per-player flag.
 */
package me.LorleRo.torchArrow;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TorchArrowCommandManager implements CommandExecutor {
    
    /**
     * Static, so it holds whichever plugin instance constructed this class last.
     */
    public static TorchArrow plugin;
    
    public TorchArrowCommandManager(TorchArrow instance) {
        this.plugin = instance;
    }
    
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (label.equalsIgnoreCase("torcharrow")) {            
            // Torch arrows are switched per player, so the console is only told so.
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "Torch arrows can only be switched by players!");
                return true;
            }
            Player player = (Player) sender;
            
            if (args.length == 1 && args[0].equalsIgnoreCase("enable")) {
                plugin.setTorchArrowActivity(player, true);
                player.sendMessage(ChatColor.RED + "Torch arrows enabled!");
                return true;
            } else if (args.length == 1 && args[0].equalsIgnoreCase("disable")) {
                plugin.setTorchArrowActivity(player, false);
                player.sendMessage(ChatColor.RED + "Torch arrows disabled!");
                return true;
            } else {
                // Any other argument list returns false, which makes Bukkit show the command's
                // usage text.
                return false;
            }
        }
        
        return false;
    }
}
