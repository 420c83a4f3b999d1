/*
 * A settings screen that cycles the encryption mode in AuthManager's config and saves the change
 * at once. It also opens the key regeneration and binding screens, passing itself as their parent
 * so they return here. init builds a centred column of buttons whose set and state depend on
 * whether auth exists and whether the device is bound. extractRenderState draws the title, the
 * binding status and the site URL above the buttons. A null AuthManager is handled in every
 * method: its buttons are disabled, handlers return early and the status area shows an error line.
 */
package org.valdato.vvk2.authmod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.valdato.vvk2.authmod.config.AuthConfig;

/**
 * GUI настроек VVK2: режим шифрования (см. {@link AuthConfig.EncMode}), перегенерация ключей
 * и привязка устройства.
 *
 * <p>Кнопка шифрования циклически переключает значение; сохранение — немедленное, на каждое
 * переключение, без кнопки «Применить».
 */
public final class SettingsScreen extends Screen {

    private static final int COLOR_WHITE = 0xFFFFFFFF;
    private static final int COLOR_GRAY = 0xFFD0D0D0;
    private static final int COLOR_GREEN = 0xFF5AE86A;
    private static final int COLOR_AMBER = 0xFFFFF055;
    private static final int COLOR_RED = 0xFFFF6060;

    private static final int BUTTON_WIDTH = 240;
    private static final int BUTTON_HEIGHT = 20;

    private final AuthManager auth;
    private final Screen parent;

    public SettingsScreen(AuthManager auth, Screen parent) {
        super(Component.literal("VVK2 — настройки"));
        this.auth = auth;
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Centres the 240 px buttons; each row below adds 24 px (20 height plus a 4 px gap).
        int x = this.width / 2 - BUTTON_WIDTH / 2;
        // The buttons start at height/2-20, just below the text, which runs title at -78, status
        // at -54 and URL at -40.
        int y = this.height / 2 - 20;

        boolean hasAuth = auth != null;

        Button encryptionButton = Button.builder(encryptionLabel(), this::cycleEncryption).bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).build();
        // Disabled rather than left out when auth is null, so the layout of the later buttons
        // stays the same.
        encryptionButton.active = hasAuth;
        addRenderableWidget(encryptionButton);
        y += BUTTON_HEIGHT + 4;

        Button regenButton = Button.builder(Component.literal("Перегенерировать ключи"),
                        btn -> openRegenerateScreen())
                .bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).build();
        regenButton.active = hasAuth;
        addRenderableWidget(regenButton);
        y += BUTTON_HEIGHT + 4;

        // Кнопка «Привязать» видна только если устройство не привязано.
        if (hasAuth && auth.getStatus() != AuthConfig.BindStatus.BOUND) {
            // The hasAuth check before it keeps getStatus from being called on a null auth.
            addRenderableWidget(Button.builder(Component.literal("Привязать"), btn -> openBindScreen())
                    .bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
            // y moves only when this button is shown, so Done sits at height/2+52 when unbound and
            // at height/2+28 when bound.
            y += BUTTON_HEIGHT + 4;
        }

        addRenderableWidget(Button.builder(Component.literal("Готово"), btn -> finish())
                .bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
    }

    private Component encryptionLabel() {
        // With no auth the label shows AUTO for display only; cycleEncryption does nothing in that
        // case.
        AuthConfig.EncMode mode = auth == null ? AuthConfig.EncMode.AUTO : auth.getConfig().getEncMode();
        String label = switch (mode) {
            case AUTO -> "Авто";
            case ON -> "Вкл";
            case OFF -> "Выкл";
        };
        return Component.literal("Шифрование: " + label);
    }

    private void cycleEncryption(Button button) {
        if (auth == null) return;
        AuthConfig config = auth.getConfig();
        // Cycles AUTO to ON to OFF and back to AUTO; the switch covers all three constants.
        AuthConfig.EncMode next = switch (config.getEncMode()) {
            case AUTO -> AuthConfig.EncMode.ON;
            case ON -> AuthConfig.EncMode.OFF;
            case OFF -> AuthConfig.EncMode.AUTO;
        };
        config.setEncMode(next);
        // Saves on every press, so a change persists even if the screen is left without pressing
        // Done.
        auth.saveConfig();
        // Updates the pressed button's label in place instead of rebuilding the widgets.
        button.setMessage(encryptionLabel());
    }

    private void openRegenerateScreen() {
        if (auth == null) return;
        // Passing this as the parent makes Cancel or Done on the regeneration screen come back
        // here.
        Minecraft.getInstance().setScreenAndShow(new KeyRegenScreen(auth, this));
    }

    private void openBindScreen() {
        if (auth == null) return;
        Minecraft.getInstance().setScreenAndShow(new BindScreen(auth, this));
    }

    private void finish() {
        if (auth != null) {
            // Saves before leaving whenever auth exists, then returns to the parent through
            // onClose.
            auth.saveConfig();
        }
        this.onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(extractor, mouseX, mouseY, partialTick);
        int centerX = this.width / 2;
        int startY = this.height / 2 - 78;

        extractor.centeredText(font, title, centerX, startY, COLOR_WHITE);
        startY += BUTTON_HEIGHT + 4;

        // Stops after the error line, so no status or URL lookup happens on a null auth.
        if (auth == null) {
            extractor.centeredText(font, Component.literal("Мод не инициализирован."), centerX, startY, COLOR_RED);
            return;
        }

        // Status is read on every frame, so the text follows changes made on other screens.
        boolean bound = auth.getStatus() == AuthConfig.BindStatus.BOUND;
        if (bound) {
            extractor.centeredText(font, Component.literal("Привязан к «" + auth.getConfig().getBoundNick() + "»"), centerX, startY, COLOR_GREEN);
        } else {
            extractor.centeredText(font, Component.literal("Не привязан"), centerX, startY, COLOR_AMBER);
        }
        // 14 px down, so the URL line sits at height/2-40.
        startY += 14;

        extractor.centeredText(font, Component.literal(shownSiteUrl()), centerX, startY, COLOR_GRAY);
    }

    private String shownSiteUrl() {
        try {
            // Tries the resolved URL first; a RuntimeException falls back to getSiteUrl so drawing
            // a frame does not throw.
            return auth.resolveSiteUrl();
        } catch (RuntimeException e) {
            return auth.getSiteUrl();
        }
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened settings.
        Minecraft.getInstance().setScreenAndShow(parent);
    }
}
