package me.LorleRo.torchArrow;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Keeps each player's data, and lights a player who draws a bow with a light arrow ready, when
 * playerLightTime is above 0.
 */
public class TorchArrowPlayerListener implements Listener {
	
	public static TorchArrow plugin;
	
	public TorchArrowPlayerListener(TorchArrow instance) { plugin = instance; }
	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerJoin(PlayerJoinEvent event) {
		Player player = event.getPlayer();
		plugin.addPlayerData(player, new TorchArrowPlayerData(player, plugin));
	}
	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerQuit(PlayerQuitEvent event) { plugin.removePlayerData(event.getPlayer()); }
	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerKick(PlayerKickEvent event) { plugin.removePlayerData(event.getPlayer()); }
	/**
	 * Drawing the bow chooses the arrow type; onShootBow then fires that type and ends the glow.
	 */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerInteract(PlayerInteractEvent event) {
		Action action = event.getAction();
		if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return;
		if (event.getItem() == null || !event.getItem().getType().equals(Material.BOW)) return;
		Player player = event.getPlayer();
		if (!player.hasPermission("torcharrow.enable") || plugin.settings.getPlayerLightTime() <= 0) return;
		final TorchArrowPlayerData pData = plugin.getPlayerData(player);
		if (pData == null) return;
		TorchArrow.arrowType type = pData.checkArrowType();
		// Only a type the player may fire, as onShootBow checks it, lights the player.
		if (type.equals(TorchArrow.arrowType.torchArrow) && !player.hasPermission("torcharrow.tArrow")
			|| type.equals(TorchArrow.arrowType.rTorchArrow) && !player.hasPermission("torcharrow.rArrow")
			|| type.equals(TorchArrow.arrowType.flareArrow) && !player.hasPermission("torcharrow.fArrow")) return;
		final TorchArrowSettings.arrowConfig aSettings = plugin.settings.getArrowSettings(type);
		if (aSettings == null) return;
		pData.checkBowDelay(aSettings.getDelay());
		if (!pData.canShoot()) return;
		// The earlier glow task is cancelled before quenching so it cannot light the player again.
		if (pData.getGlowTaskId() != -1) plugin.getServer().getScheduler().cancelTask(pData.getGlowTaskId());
		pData.quenchPlayer(true);
		pData.lightUpPlayer(aSettings);
		// Runs every 2 ticks, 10 times a second: the light follows the player, and ends after
		// playerLightTime seconds.
		final int runs = 10 * plugin.settings.getPlayerLightTime();
		pData.setGlowTaskId(plugin.getServer().getScheduler().scheduleSyncRepeatingTask(plugin, new Runnable() {
			private int run = 0;
			public void run() {
				if (++run > runs) {
					plugin.getServer().getScheduler().cancelTask(pData.getGlowTaskId());
					pData.setGlowTaskId(-1);
					pData.quenchPlayer(true);
				}
				else if (pData.hasMoved()) pData.lightUpPlayer(aSettings);
			}
		}, 0L, 2L));
	}
}
