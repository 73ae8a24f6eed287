package me.LorleRo.torchArrow;

import java.util.Collections;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Per-player state: the active arrow type, the bow delay, and the glow that lights the player's
 * surroundings while a light arrow is drawn (its task -1 when none).
 */
class TorchArrowPlayerData {
	
	private Player player;
	private TorchArrow plugin;
	private TorchArrow.arrowType activeType;
	private boolean canShoot;
	private long lastShotTime;
	private int glowTaskId;
	private TorchArrowBlockCoord loc;
	private List<Location> alightBlocks;
	
	protected TorchArrowPlayerData(Player player, TorchArrow instance) {
		this.player = player;
		this.plugin = instance;
		this.activeType = TorchArrow.arrowType.normalArrow;
		this.canShoot = true;
		this.glowTaskId = -1;
		Location l = player.getLocation();
		this.loc = new TorchArrowBlockCoord(l.getBlockX(), l.getBlockY(), l.getBlockZ());
		// Empty until the player glows; the list is only ever replaced.
		this.alightBlocks = Collections.emptyList();
	}
	/**
	 * The type whose material lies in the slot right after the held one, while the inventory holds
	 * an arrow; else normalArrow. It becomes the active type.
	 */
	protected TorchArrow.arrowType checkArrowType() {
		PlayerInventory inv = this.player.getInventory();
		Material next = inv.getItem(inv.getHeldItemSlot() + 1).getType();
		this.activeType = TorchArrow.arrowType.normalArrow;
		if (inv.contains(Material.ARROW)) {
			for (TorchArrow.arrowType type : TorchArrow.arrowType.values()) {
				TorchArrowSettings.arrowConfig aSettings = plugin.settings.getArrowSettings(type);
				if (aSettings != null && next.equals(aSettings.getArrowMaterial())) {
					this.activeType = type;
					break;
				}
			}
		}
		return this.activeType;
	}
	public TorchArrow.arrowType getActiveArrowType() { return this.activeType; }
	/**
	 * A blocked player may shoot again once strictly more than delay ms have passed since the last
	 * shot.
	 */
	protected void checkBowDelay(int delay) {
		if (!this.canShoot && System.currentTimeMillis() - this.lastShotTime > delay) this.canShoot = true;
	}
	public boolean canShoot() { return this.canShoot; }
	protected void setCanShoot(boolean canShoot) { this.canShoot = canShoot; }
	protected void updateLastShotTime() { this.lastShotTime = System.currentTimeMillis(); }
	/**
	 * Takes one of the active type's material from the slot right after the held one; a stack of
	 * one is removed.
	 */
	protected void reduceArrowMaterial() {
		PlayerInventory inv = this.player.getInventory();
		ItemStack stack = inv.getItem(inv.getHeldItemSlot() + 1);
		TorchArrowSettings.arrowConfig aSettings = plugin.settings.getArrowSettings(this.activeType);
		if (aSettings == null || !stack.getType().equals(aSettings.getArrowMaterial())) return;
		if (stack.getAmount() > 1) stack.setAmount(stack.getAmount() - 1);
		else inv.setItem(inv.getHeldItemSlot() + 1, null);
		this.player.updateInventory();
	}
	public int getGlowTaskId() { return this.glowTaskId; }
	protected void setGlowTaskId(int glowTaskId) { this.glowTaskId = glowTaskId; }
	public boolean isAlight() { return !this.alightBlocks.isEmpty(); }
	/**
	 * True when the player has entered another block since the glow was last lit.
	 */
	protected boolean hasMoved() { return !this.loc.equals(this.player.getLocation()); }
	/**
	 * Lights the player's surroundings with the arrow's intensity and light radius, by the rules an
	 * arrow in flight lights its own, but without melting.
	 */
	protected void lightUpPlayer(TorchArrowSettings.arrowConfig aSettings) {
		quenchPlayer(false);
		this.loc.set(this.player.getLocation());
		this.alightBlocks = TorchArrowArrowData.lightUpBlocks(plugin, this.player, aSettings.getIntensity(), aSettings.getLightRadius(),
			aSettings.getLightRadiusFactor(), null);
	}
	/**
	 * Puts back the light of the player's glow as an arrow's is put back.
	 */
	protected void quenchPlayer(boolean trueState) {
		if (isAlight()) TorchArrowArrowData.removeLighting(plugin, this.player, this.alightBlocks);
		this.alightBlocks = Collections.emptyList();
	}
}
