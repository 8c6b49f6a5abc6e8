// Stand-in for the Bukkit API's Material: a few item types for the stand-in server's give command.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, TORCH, BREAD, APPLE, DIAMOND, DIAMOND_SWORD, IRON_PICKAXE, BOOK
}
