// Stand-in for the Bukkit API's ItemStack: a material, with a display name when one is given.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private final ItemMeta meta;

    public ItemStack(Material type, String displayName) {
        this.type = type;
        this.meta = type == Material.AIR ? null : new ItemMeta(displayName);
    }

    public Material getType() {
        return type;
    }

    public ItemMeta getItemMeta() {
        return meta;
    }
}
