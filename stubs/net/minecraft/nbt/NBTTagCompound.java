package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Minecraft's compound tag: named strings; its hash follows them. */
public class NBTTagCompound {
    private final Map<String, Object> tags = new HashMap<>();

    public void setString(String key, String value) {
        tags.put(key, value);
    }

    /** hasKey */
    public boolean func_74764_b(String key) {
        return tags.containsKey(key);
    }

    /** getString: "" when absent. */
    public String func_74779_i(String key) {
        Object value = tags.get(key);
        return value instanceof String ? (String) value : "";
    }

    /** getCompoundTag: an empty compound when absent. */
    public NBTTagCompound func_74775_l(String key) {
        Object value = tags.get(key);
        // Nothing here stores a compound, so this always gives a new empty one, and changes to it
        // are not kept.
        return value instanceof NBTTagCompound ? (NBTTagCompound) value : new NBTTagCompound();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NBTTagCompound && tags.equals(((NBTTagCompound) other).tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }
}
