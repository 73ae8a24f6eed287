/* Stand-in for Bukkit's Effect: the effects the plug-ins play; the console prints them. */
package org.bukkit;

public enum Effect {
    SMOKE, CLICK2, BOW_FIRE
}
