/* Stand-in for Bukkit's Material: the blocks and items the plug-ins and the console name, with Minecraft's ids. */
package org.bukkit;

public enum Material {
    AIR(0), STONE(1), GRASS(2), SAPLING(6), WATER(8), STATIONARY_WATER(9), STATIONARY_LAVA(11), LEAVES(18),
    GLASS(20), DISPENSER(23), NOTE_BLOCK(25), BED_BLOCK(26), WEB(30), LONG_GRASS(31), TORCH(50), FIRE(51),
    CHEST(54), WORKBENCH(58), CROPS(59), FURNACE(61), BURNING_FURNACE(62), SIGN_POST(63), WOODEN_DOOR(64),
    WALL_SIGN(68), LEVER(69), REDSTONE_TORCH_OFF(75), REDSTONE_TORCH_ON(76), STONE_BUTTON(77), SNOW(78), ICE(79),
    SNOW_BLOCK(80), CAKE_BLOCK(92), DIODE_BLOCK_OFF(93), DIODE_BLOCK_ON(94), TRAP_DOOR(96), BOW(261), ARROW(262),
    WHEAT(296), GLOWSTONE_DUST(348);

    private final int id;

    Material(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * An id with no constant here gives null in this stub, where Bukkit's full enum returns its
     * Material.
     */
    public static Material getMaterial(int id) {
        for (Material m : values()) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }
}
