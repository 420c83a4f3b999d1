/*
 * Stand-in for Minecraft's key mapping: a named binding that counts presses until they are
 * consumed. The host presses it with click().
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    private final String name;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Takes one pending press; false when there is none. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** Host side: the player presses the key once. */
    public void click() {
        clickCount++;
    }

    /** A group of key mappings in the controls screen. */
    public record Category(Identifier id) {
        public static final Category MISC = new Category(Identifier.fromNamespaceAndPath("minecraft", "misc"));

        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
