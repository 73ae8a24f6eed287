/* Stand-in for Bukkit's CommandSender: who typed a command; here always a player. */
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String node);
}
