/*
 * Stand-in for Minecraft's screen base class: title, size, font, the buttons added in init(), and
 * the render and close hooks the mod overrides.
 */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    public int width;
    public int height;
    protected Font font;

    private final List<Button> buttons = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Lays the screen out for the given size and builds its widgets. */
    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        this.font = new Font();
        rebuildWidgets();
    }

    protected void init() {
    }

    protected <T extends Button> T addRenderableWidget(T widget) {
        buttons.add(widget);
        return widget;
    }

    protected void rebuildWidgets() {
        buttons.clear();
        init();
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    public void onClose() {
        Minecraft.getInstance().setScreenAndShow(null);
    }

    /** Host side: the buttons, in the order they were added. */
    public List<Button> buttons() {
        return List.copyOf(buttons);
    }
}
