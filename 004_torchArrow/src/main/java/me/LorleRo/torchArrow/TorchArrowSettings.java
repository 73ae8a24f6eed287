package me.LorleRo.torchArrow;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * The settings of config.yml, with the defaults of the config.yml in the jar: a few for the plugin
 * and one section for each light arrow, named as its TorchArrow.arrowType.
 */
public class TorchArrowSettings {
	
	private boolean spawnTorches;
	private boolean smoothLight;
	private int playerLightTime;
	private HashMap<TorchArrow.arrowType, arrowConfig> arrowSettings = new HashMap<TorchArrow.arrowType, arrowConfig>();
	
	public TorchArrowSettings(TorchArrow plugin) {
		FileConfiguration config = plugin.getConfig();
		// The defaults are written into the file, so that every setting can be found there.
		config.options().copyDefaults(true);
		plugin.saveConfig();
		this.spawnTorches = config.getBoolean("spawnTorches");
		this.smoothLight = config.getBoolean("smoothLighting");
		this.playerLightTime = Math.max(config.getInt("playerLightTime"), 0);
		for (TorchArrow.arrowType type : TorchArrow.arrowType.values()) {
			if (!type.equals(TorchArrow.arrowType.normalArrow)) this.arrowSettings.put(type, new arrowConfig(config, type.name()));
		}
	}
	public boolean isSpawnTorches() { return this.spawnTorches; }
	public boolean isSmoothLight() { return this.smoothLight; }
	/**
	 * Seconds that a drawn light arrow lights its player; 0 turns that off.
	 */
	public int getPlayerLightTime() { return this.playerLightTime; }
	/**
	 * Null for normalArrow, which has no settings.
	 */
	public arrowConfig getArrowSettings(TorchArrow.arrowType type) { return this.arrowSettings.get(type); }
	
	/**
	 * One light arrow's section. Intensity is clamped to 0-15, burnChance to 0-1, and nothing goes
	 * below 0.
	 */
	public static class arrowConfig {
		
		private Material arrowMaterial;
		private int intensity, lightRadius, impactRadius, delay, flareGlowTime, burnDuration;
		private double lightRadiusFactor, impactRadiusFactor, burnChance, dmgMultiplier;
		private boolean setBlockOnFire;
		
		protected arrowConfig(FileConfiguration config, String section) {
			this.arrowMaterial = Material.valueOf(config.getString(section + ".material"));
			this.intensity = Math.min(Math.max(config.getInt(section + ".intensity"), 0), 15);
			this.lightRadius = Math.max(config.getInt(section + ".lightRadius"), 0);
			this.lightRadiusFactor = Math.max(config.getDouble(section + ".lightRadiusFactor"), 0);
			this.impactRadius = Math.max(config.getInt(section + ".impactRadius"), 0);
			this.impactRadiusFactor = Math.max(config.getDouble(section + ".impactRadiusFactor"), 0);
			this.delay = Math.max(config.getInt(section + ".delay"), 0);
			this.setBlockOnFire = config.getBoolean(section + ".setBlockOnFire");
			this.flareGlowTime = Math.max(config.getInt(section + ".flareGlowTime"), 0);
			this.burnChance = Math.min(Math.max(config.getDouble(section + ".burnChance"), 0), 1);
			this.burnDuration = Math.max(config.getInt(section + ".burnDuration"), 0);
			this.dmgMultiplier = Math.max(config.getDouble(section + ".dmgMultiplier"), 0);
		}
		public Material getArrowMaterial() { return this.arrowMaterial; }
		public int getIntensity() { return this.intensity; }
		public int getLightRadius() { return this.lightRadius; }
		public double getLightRadiusFactor() { return this.lightRadiusFactor; }
		public int getImpactRadius() { return this.impactRadius; }
		public double getImpactRadiusFactor() { return this.impactRadiusFactor; }
		/**
		 * Milliseconds between two shots of this arrow.
		 */
		public int getDelay() { return this.delay; }
		public boolean isSetBlockOnFire() { return this.setBlockOnFire; }
		public int getFlareGlowTime() { return this.flareGlowTime; }
		public double getBurnChance() { return this.burnChance; }
		public int getBurnDuration() { return this.burnDuration; }
		public double getDmgMultiplier() { return this.dmgMultiplier; }
	}
}
