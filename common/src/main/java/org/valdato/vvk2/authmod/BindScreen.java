/*
 * Shows a prompt screen that binds this device to a site account by calling AuthManager.bind on a
 * worker thread, so the render thread keeps running while the browser step is pending. The worker
 * hands its BindResult back through Minecraft.execute to onBindResult, which changes state,
 * messages, errorShown and successText only while this screen is still open. refreshButtons then
 * sets each button's visibility, enablement and label from the state. extractRenderState reads the
 * same fields every frame to pick the headline, its color and the message lines.
 */
package org.valdato.vvk2.authmod;

import java.time.Duration;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.valdato.vvk2.authmod.pairing.AuthFlow.BindError;
import org.valdato.vvk2.authmod.pairing.AuthFlow.BindResult;

/**
 * Screen prompting the player to bind this device to their site account.
 *
 * <p>State machine:
 *
 * <ul>
 *   <li>{@link UiState#PROMPT} — explanatory text + «Привязать» / «Пропустить».
 *   <li>{@link UiState#WORKING} — binding in progress, buttons disabled, status message.
 *   <li>{@link UiState#SUCCESS} — «✓ Привязано к {@code boundNick}!» + «Готово» (closes screen).
 *   <li>{@link UiState#FAILURE} — error description + «Повторить» / «Закрыть».
 * </ul>
 *
 * <p>The bind flow runs on a daemon thread so the render thread is not blocked.
 */
public final class BindScreen extends Screen {

    /**
     * Timeout handed to every AuthManager.bind call made from this screen, both the first attempt
     * and each retry.
     */
    private static final Duration BIND_TIMEOUT = Duration.ofSeconds(180);

    /**
     * ARGB text colors; the top byte 0xFF keeps each one fully opaque.
     */
    private static final int COLOR_WHITE = 0xFFFFFFFF;
    private static final int COLOR_GRAY = 0xFFD0D0D0;
    private static final int COLOR_YELLOW = 0xFFFFF055;
    private static final int COLOR_RED = 0xFFFF6060;

    /**
     * Used only for the success headline in extractRenderState.
     */
    private static final int COLOR_GREEN = 0xFF5AE86A;

    private enum UiState {
        PROMPT,
        WORKING,
        SUCCESS,
        FAILURE
    }

    private final AuthManager authManager;
    private final Screen parentScreen;

    /**
     * Set by startBinding from a button callback, and by onBindResult through Minecraft.execute,
     * so every change happens on the game thread that also renders it.
     */
    private UiState state = UiState.PROMPT;
    /** Status/result lines shown beneath the title. */
    private List<Component> messages = List.of();
    /** True once the failure state shows a real error (colored red) vs. neutral guidance. */
    private boolean errorShown = false;
    /** The «✓ Привязано к {nick}!» line shown in the SUCCESS state. */
    private String successText = "";

    /**
     * Null until init runs; applyButtonState skips null buttons, so refreshButtons may be called
     * before then.
     */
    private Button bindButton;
    private Button skipButton;

    public BindScreen(AuthManager authManager, Screen parentScreen) {
        super(Component.literal("Привязка аккаунта"));
        this.authManager = authManager;
        this.parentScreen = parentScreen;
    }

    @Override
    protected void init() {
        // The buttons are rebuilt here, and refreshButtons at the end restores their labels and
        // enablement from the current state instead of leaving the PROMPT defaults.
        int centerX = this.width / 2;
        int baseY = this.height / 2 + 40;

        // Two 150-wide buttons 8 pixels apart, centered as a pair: at width 854, centerX is 427,
        // so bind covers 273–423 and skip covers 431–581.
        bindButton =
                Button.builder(Component.literal("Привязать"), b -> startBinding())
                        .bounds(centerX - 150 - 4, baseY, 150, 20)
                        .build();
        skipButton =
                Button.builder(Component.literal("Пропустить"), b -> this.onClose())
                        .bounds(centerX + 4, baseY, 150, 20)
                        .build();

        this.addRenderableWidget(bindButton);
        this.addRenderableWidget(skipButton);
        refreshButtons();
    }

    /** Run the full bind flow on a background daemon thread. */
    private void startBinding() {
        // Blocks a second worker while one is running; the bind button is already inactive in
        // WORKING, so this covers any other caller.
        if (state == UiState.WORKING) {
            return;
        }
        state = UiState.WORKING;
        // Cleared so the "opening browser" line is drawn yellow rather than red after a failed
        // attempt.
        errorShown = false;
        messages =
                List.of(
                        Component.literal(
                                "Открываю браузер… подтверди привязку на сайте."));
        refreshButtons();

        Thread worker =
                new Thread(
                        () -> {
                            BindResult result;
                            try {
                                // A RuntimeException from bind becomes an ERROR result, so the
                                // screen still leaves WORKING and buildResultLines shows its
                                // default text.
                                result = authManager.bind(BIND_TIMEOUT);
                            } catch (RuntimeException e) {
                                AuthMod.LOG.warn("vvk:auth: bind prompt flow failed ({})", e.toString());
                                result = BindResult.of(BindError.ERROR);
                            }
                            // Effectively final copy, needed because the lambda passed to execute
                            // captures it.
                            BindResult finalResult = result;
                            // Apply UI state on the game thread.
                            Minecraft.getInstance()
                                    .execute(() -> onBindResult(finalResult));
                        },
                        "vvk-bind-prompt");
        // A daemon thread, so a bind that is still waiting does not keep the JVM running at exit.
        worker.setDaemon(true);
        worker.start();
    }

    private void onBindResult(BindResult result) {
        Minecraft mc = Minecraft.getInstance();
        // If the player has closed or left this screen in the meantime, the result is dropped and
        // the fields stay as they were.
        if (mc.gui.screen() != this) {
            return;
        }

        if (result.getError() == BindError.BOUND) {
            state = UiState.SUCCESS;
            errorShown = false;
            // The name comes from the config that the bind just updated, not from the local player
            // name.
            successText = "✓ Привязано к " + authManager.getConfig().getBoundNick() + "!";
            messages =
                    List.of(
                            Component.literal(
                                    "Заходи на сервер без пароля и лицензии."));
        } else {
            state = UiState.FAILURE;
            errorShown = true;
            // For NICK_MISMATCH the site nickname carried in the result goes into the second line,
            // next to the local name.
            messages = buildResultLines(result.getError(), result.getSiteNickname());
        }
        refreshButtons();
    }

    /** Build the error description lines shown in the FAILURE state. */
    private static List<Component> buildResultLines(BindError error, String siteNick) {
        // Read once per call; "?" stands in when the client user is not available.
        String local = getLocalNickname();
        return switch (error) {
            case NICK_MISMATCH -> List.of(
                    Component.literal("Ник не совпадает."),
                    Component.literal(
                            "В игре ты «" + local + "», а на сайте залогинен как «" + siteNick + "»."),
                    Component.literal(
                            "Залогинься на сайте под «" + local + "» и повтори."));
            case TIMEOUT -> List.of(
                    Component.literal("Время ожидания вышло."),
                    Component.literal("Проверь браузер и попробуй ещё раз."));
            case DENIED -> List.of(
                    Component.literal("Привязка отклонена на сайте."),
                    Component.literal("Попробуй ещё раз."));
            // Covers ERROR and any other BindError value that has no case of its own.
            default -> List.of(
                    Component.literal("Не удалось привязать."),
                    Component.literal("Попробуй ещё раз."));
        };
    }

    private static String getLocalNickname() {
        try {
            return Minecraft.getInstance().getUser().getName();
        } catch (RuntimeException e) {
            return "?";
        }
    }

    /**
     * Sets the visibility, enablement and label of both buttons for each UiState.
     */
    private void refreshButtons() {
        switch (state) {
            case PROMPT -> {
                applyButtonState(bindButton, true, true, "Привязать");
                applyButtonState(skipButton, true, true, "Пропустить");
            }
            case WORKING -> {
                // Buttons stay visible but inactive; a null label keeps whatever text they already
                // show.
                applyButtonState(bindButton, true, false, null);
                applyButtonState(skipButton, true, false, null);
            }
            case SUCCESS -> {
                // The bind button is hidden, and the skip button turns into «Готово», which still
                // calls onClose.
                applyButtonState(bindButton, false, false, null);
                applyButtonState(skipButton, true, true, "Готово");
            }
            case FAILURE -> {
                applyButtonState(bindButton, true, true, "Повторить");
                applyButtonState(skipButton, true, true, "Закрыть");
            }
        }
    }

    private static void applyButtonState(
            Button button, boolean visible, boolean active, String label) {
        // Guards against calls made before init has created the buttons.
        if (button == null) {
            return;
        }
        button.visible = visible;
        button.active = active;
        if (label != null) {
            button.setMessage(Component.literal(label));
        }
    }

    @Override
    public void extractRenderState(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);

        int centerX = this.width / 2;
        // Text is anchored 60 pixels above the middle of the screen, while the buttons sit 40
        // pixels below it.
        int baseY = this.height / 2 - 60;
        if (state == UiState.SUCCESS) {
            graphics.centeredText(this.font, Component.literal(successText), centerX, baseY, COLOR_GREEN);
        } else {
            graphics.centeredText(this.font, this.title, centerX, baseY, COLOR_WHITE);
            if (state == UiState.PROMPT) {
                graphics.centeredText(
                        this.font,
                        Component.literal("Привяжи аккаунт к этому устройству,"),
                        centerX,
                        baseY + 24,
                        COLOR_GRAY);
                graphics.centeredText(
                        this.font,
                        Component.literal("чтобы заходить на сервер без пароля и лицензии."),
                        centerX,
                        baseY + 36,
                        COLOR_GRAY);
            }
        }

        // At height 480, baseY is 180 and messages start at 244 with a 14-pixel step, so the third
        // line is at 272, still above the buttons at 280. The success state starts at +28 because
        // it has no prompt lines at +24 and +36.
        int lineY = baseY + (state == UiState.SUCCESS ? 28 : 64);
        // Messages are gray on success, red after a failed bind, and yellow for the neutral
        // working line.
        int lineColor = (state == UiState.SUCCESS) ? COLOR_GRAY : (errorShown ? COLOR_RED : COLOR_YELLOW);
        for (Component line : messages) {
            graphics.centeredText(this.font, line, centerX, lineY, lineColor);
            lineY += 14;
        }
    }

    @Override
    public void onClose() {
        // Returns to the screen that was open when this one was created; both «Пропустить» and
        // «Готово» lead here.
        Minecraft.getInstance().setScreenAndShow(parentScreen);
    }
}
