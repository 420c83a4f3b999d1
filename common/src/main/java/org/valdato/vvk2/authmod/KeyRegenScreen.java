/*
 * A two-step confirmation screen that resets the device keys through AuthManager.reset only after
 * the user presses the confirm button, then shows whether it worked. The private Stage field
 * drives both methods: init picks which buttons to add and extractRenderState picks which text to
 * draw. regenerateKeys moves the stage forward, fills messages and rebuilds the widgets so the
 * buttons match the new stage. Closing at any stage returns to the parent, and the bind button
 * hands that same parent to BindScreen, so leaving binding skips this finished screen.
 */
package org.valdato.vvk2.authmod;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Подтверждение перегенерации ключей устройства. Вызывается из {@link SettingsScreen}
 * через кнопку «Перегенерировать ключи». Пока пользователь не нажмёт «Пересоздать ключи», ничего
 * не делаем — отмена возвращает на предыдущий экран.
 *
 * <p>После успешной перегенерации экран {@link BindScreen} открывается по кнопке «Привязать»
 * (не автоматически).
 */
public final class KeyRegenScreen extends Screen {

    private static final int COLOR_WHITE = 0xFFFFFFFF;
    private static final int COLOR_GRAY = 0xFFD0D0D0;
    private static final int COLOR_YELLOW = 0xFFFFC062;
    private static final int COLOR_GREEN = 0xFF5AE86A;
    private static final int COLOR_RED = 0xFFFF6060;

    private static final int BUTTON_WIDTH = 200;
    private static final int BUTTON_HEIGHT = 20;

    private final AuthManager auth;
    private final Screen parent;
    /**
     * Every new instance starts at CONFIRM, so nothing is reset until regenerateKeys runs; only
     * that method changes the stage, to DONE or ERROR.
     */
    private Stage stage = Stage.CONFIRM;

    /**
     * Stays empty in CONFIRM, which draws its own fixed text; it is filled by regenerateKeys and
     * drawn only in DONE or ERROR.
     */
    private List<Component> messages = List.of();

    public KeyRegenScreen(AuthManager auth, Screen parent) {
        super(Component.literal("Перегенерация ключей"));
        this.auth = auth;
        this.parent = parent;
    }

    @Override
    protected void init() {
        int centerX = this.width / 2;
        // Buttons sit 40 px below centre, under the text block, which runs from height/2-60 down
        // to about height/2-10.
        int y = this.height / 2 + 40;

        switch (stage) {
            case CONFIRM -> {
                // Each pair uses two 150 px buttons with an 8 px gap: the left spans centerX-154
                // to centerX-4 and the right spans centerX+4 to centerX+154, so the pair is
                // centred.
                Button regen = Button.builder(Component.literal("Пересоздать ключи"),
                                btn -> regenerateKeys())
                        .bounds(centerX - 154, y, 150, BUTTON_HEIGHT).build();
                Button cancel = Button.builder(Component.literal("Отмена"), btn -> this.onClose())
                        .bounds(centerX + 4, y, 150, BUTTON_HEIGHT).build();
                addRenderableWidget(regen);
                addRenderableWidget(cancel);
            }
            case DONE -> {
                Button bind = Button.builder(Component.literal("Привязать"), btn -> openBindScreen())
                        .bounds(centerX - 154, y, 150, BUTTON_HEIGHT).build();
                Button done = Button.builder(Component.literal("Готово"), btn -> this.onClose())
                        .bounds(centerX + 4, y, 150, BUTTON_HEIGHT).build();
                addRenderableWidget(bind);
                addRenderableWidget(done);
            }
            case ERROR -> {
                // The single close button is 200 wide and starts at centerX-100, which centres it.
                addRenderableWidget(Button.builder(Component.literal("Закрыть"), btn -> this.onClose())
                        .bounds(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
            }
        }
    }

    private void regenerateKeys() {
        try {
            // The stage is set only after reset returns, so a throwing reset never shows DONE; any
            // Exception leads to ERROR instead.
            auth.reset();
            stage = Stage.DONE;
            messages = List.of(
                    Component.literal("Готово. Старая привязка сброшена."),
                    Component.literal("Нажми «Привязать», чтобы привязать заново.")
            );
            AuthMod.LOG.info("vvk:auth: device keypair regenerated, binding reset");
        } catch (Exception e) {
            stage = Stage.ERROR;
            messages = List.of(
                    Component.literal("Не удалось пересоздать ключи."),
                    Component.literal("Попробуй ещё раз.")
            );
            // Only e.toString() is logged, so the message reaches the log without a stack trace.
            AuthMod.LOG.warn("vvk:auth: key regeneration failed ({})", e.toString());
        }
        // Replaces the CONFIRM buttons with the ones for the new stage; without it the confirm
        // button would stay on screen and could trigger a second reset.
        rebuildWidgets();
    }

    private void openBindScreen() {
        // Passes parent rather than this, so closing BindScreen returns to the screen that opened
        // this one.
        Minecraft.getInstance().setScreenAndShow(new BindScreen(auth, parent));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(extractor, mouseX, mouseY, partialTick);
        int centerX = this.width / 2;
        int startY = this.height / 2 - 60;

        // The title is drawn at height/2-60 in every stage; only the lines below it change.
        extractor.centeredText(font, title, centerX, startY, COLOR_WHITE);

        if (stage == Stage.CONFIRM) {
            extractor.centeredText(font, Component.literal("Ключи будут пересозданы."), centerX, startY + 24, COLOR_YELLOW);
            extractor.centeredText(font, Component.literal("Старая привязка станет недействительной —"), centerX, startY + 38, COLOR_GRAY);
            extractor.centeredText(font, Component.literal("нужно ЗАНОВО привязать аккаунт (кнопка «Привязать»)."), centerX, startY + 50, COLOR_GRAY);
            // Returning here keeps the messages loop from running in CONFIRM.
            return;
        }

        int y = startY + 28;
        // One colour covers all lines: red for ERROR, green for DONE.
        int color = stage == Stage.ERROR ? COLOR_RED : COLOR_GREEN;
        for (Component line : messages) {
            extractor.centeredText(font, line, centerX, y, color);
            // 14 px spacing, so the two messages land at startY+28 and startY+42.
            y += 14;
        }
    }

    @Override
    public void onClose() {
        // Shows the parent instead of only closing, so Cancel, Done and Close all go back to where
        // the user came from.
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    private enum Stage { CONFIRM, DONE, ERROR }
}
