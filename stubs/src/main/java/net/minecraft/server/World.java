/*
 * Stand-in for the Minecraft server's world: a flat world whose blocks with y <= 63 are STONE and
 * all others AIR until set, each block with a type id, data and a block light level.
 */
package net.minecraft.server;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class World {

    /** {type id, data, light} for each block that was read or set. */
    private final Map<List<Integer>, int[]> blocks = new HashMap<>();

    private int[] at(int x, int y, int z) {
        return blocks.computeIfAbsent(Arrays.asList(x, y, z), k -> new int[] {y <= 63 ? 1 : 0, 0, 0});
    }

    public int getTypeId(int x, int y, int z) {
        return at(x, y, z)[0];
    }

    public int getData(int x, int y, int z) {
        return at(x, y, z)[1];
    }

    public void setTypeIdAndData(int x, int y, int z, int typeId, int data) {
        int[] block = at(x, y, z);
        block[0] = typeId;
        block[1] = data;
    }

    public int getLightLevel(int x, int y, int z) {
        return at(x, y, z)[2];
    }

    public int a(EnumSkyBlock kind, int x, int y, int z) {
        return getLightLevel(x, y, z);
    }

    public void a(EnumSkyBlock kind, int x, int y, int z, int level) {
        at(x, y, z)[2] = level;
    }

    public void b(EnumSkyBlock kind, int x, int y, int z, int level) {
        at(x, y, z)[2] = level;
    }

    public void b(EnumSkyBlock kind, int x, int y, int z) {
        at(x, y, z)[2] = 0;
    }

    /** Tells the clients of a changed block; there are none here. */
    public void notify(int x, int y, int z) {
    }
}
