/*
 * Stand-in for Minecraft's render-state extractor: instead of drawing, it collects the text a
 * screen draws, line by line in drawing order.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    private final List<String> lines = new ArrayList<>();

    public void centeredText(Font font, Component text, int x, int y, int color) {
        lines.add(text.getString());
    }

    /** Host side: the text drawn so far. */
    public List<String> lines() {
        return lines;
    }
}
