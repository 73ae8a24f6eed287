/* Stand-in for the Minecraft server's EnumSkyBlock: which light a call sets. Only block light is kept. */
package net.minecraft.server;

public enum EnumSkyBlock {
    BLOCK
}
