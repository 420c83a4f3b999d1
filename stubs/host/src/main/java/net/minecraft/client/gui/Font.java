/* Stand-in for Minecraft's font: text is collected, not rendered, so it carries nothing. */
package net.minecraft.client.gui;

public class Font {
}
