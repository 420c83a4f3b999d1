/*
 * Stand-in client launcher: boots the mod on the Fabric or NeoForge host stand-ins, starts the
 * site and game server stand-ins, and lets a player act through typed commands, one a line.
 * It does the host's part only; everything else is the mod's own code.
 */
package org.valdato.vvk2.standins;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.List;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.valdato.vvk2.authmod.BindKeyHandler;
import org.valdato.vvk2.authmod.crypto.DeviceKeyStore;
import org.valdato.vvk2.authmod.crypto.Ed25519Keys;
import org.valdato.vvk2.authmod.fabric.VvkAuthModFabric;
import org.valdato.vvk2.authmod.fabric.VvkModMenuIntegration;
import org.valdato.vvk2.authmod.neoforge.VvkAuthModNeoForge;

public final class Launcher implements AutoCloseable {

    /** The first bytes the client sends once logged in; the server reads them to tell the key. */
    private static final byte[] LOGIN_ACK = "login acknowledged".getBytes(StandardCharsets.UTF_8);

    /**
     * The process-wide client singleton, so two Launchers in one JVM would share its user, screen,
     * key mappings and task queue.
     */
    private final Minecraft mc = Minecraft.getInstance();
    private final SiteStandIn site;
    private final GameServerStandIn game;
    /**
     * Chosen once in the constructor from the loader name; every later command reaches the mod
     * through it.
     */
    private final Host host;

    /** What a loader does for the launcher. */
    private interface Host {
        /**
         * Builds the mod's config screen, given the screen shown at that moment (possibly null) as
         * its parent.
         */
        Screen configScreen(Screen parent);

        /**
         * Both implementations run the queued game-thread tasks first, then post their end-of-tick
         * event or listeners.
         */
        void tick();

        /** The server's login query; the client's reply, or null when declined. */
        byte[] loginQuery(Identifier channel, ClientHandshakePacketListenerImpl listener, byte[] query) throws Exception;

        /** The server's play payload; false when no receiver takes it. */
        boolean playPayload(Identifier channel, byte[] data);

        /** A payload the client sent, as it goes on the wire. */
        byte[] encode(CustomPacketPayload payload);
    }

    private Launcher(String loader, String playerName, Path gameDir, String siteUrl) throws Exception {
        // Written only when absent, so a config file that already exists is kept unchanged across
        // restarts.
        Path config = gameDir.resolve("config").resolve("vvkauth").resolve("config.properties");
        if (!Files.exists(config)) {
            // As the player would set it, before the mod starts.
            Files.createDirectories(config.getParent());
            Files.writeString(config, "siteUrl=" + siteUrl + "\n", StandardCharsets.UTF_8);
        }
        // The site's and the game server's state belongs to this game directory and outlasts a restart.
        Path standInState = gameDir.resolve("site-stand-in");
        DeviceKeyStore serverKeys = new DeviceKeyStore(standInState);
        serverKeys.ensureKeys();
        KeyPair serverKey = new KeyPair(Ed25519Keys.decodePublicKey(serverKeys.getPublicKey()),
                serverKeys.getPrivateKey());
        URI uri = URI.create(siteUrl);
        site = new SiteStandIn(new InetSocketAddress(uri.getHost(), uri.getPort()),
                serverKeys.getPublicKey(), standInState);
        // Bound device keys are looked up from the site per nick each time a proof is checked, so
        // a binding made after startup still counts.
        game = new GameServerStandIn(serverKey, site::boundKey);
        mc.setUser(new User(playerName));
        // If booting fails, the already started site is closed before rethrowing, since the caller
        // never gets a Launcher to close; for example, loader "forge" reaches the default branch,
        // closes the site and throws.
        try {
            host = switch (loader) {
                case "fabric" -> bootFabric(gameDir);
                case "neoforge" -> bootNeoForge(gameDir);
                default -> throw new IllegalArgumentException("loader must be fabric or neoforge, got " + loader);
            };
        } catch (RuntimeException | Error e) {
            site.close();
            throw e;
        }
        // One tick after showing the title screen runs tasks queued during boot and lets tick
        // listeners see that screen before the first prompt.
        mc.setScreenAndShow(new TitleScreen());
        host.tick();
    }

    /** Starts the mod on {@code loader} ("fabric" or "neoforge") for the player. */
    public static Launcher start(String loader, String playerName, Path gameDir, String siteUrl) throws Exception {
        return new Launcher(loader, playerName, gameDir, siteUrl);
    }

    /**
     * The game directory is set before the mod's initializer runs, so the stub's config dir
     * resolves to gameDir/config, where the constructor wrote config.properties.
     */
    private Host bootFabric(Path gameDir) {
        FabricLoader.getInstance().setGameDir(gameDir);
        new VvkAuthModFabric().onInitializeClient();
        ConfigScreenFactory<?> configScreens = new VvkModMenuIntegration().getModConfigScreenFactory();
        return new Host() {
            public Screen configScreen(Screen parent) {
                return configScreens.create(parent);
            }

            public void tick() {
                mc.runTasks();
                // Listeners run after the queued tasks, the same order as the NeoForge host's
                // tick.
                ClientTickEvents.END_CLIENT_TICK.listeners().forEach(listener -> listener.onEndTick(mc));
            }

            public byte[] loginQuery(Identifier channel, ClientHandshakePacketListenerImpl listener, byte[] query)
                    throws Exception {
                return ClientLoginNetworking.receiveQuery(channel, listener, query);
            }

            public boolean playPayload(Identifier channel, byte[] data) {
                return ClientPlayNetworking.receive(channel, data);
            }

            public byte[] encode(CustomPacketPayload payload) {
                // The codec is looked up by the payload's channel id in the serverbound play
                // registry, then used to produce the bytes.
                return FriendlyByteBuf.encode(PayloadTypeRegistry.serverboundPlay().codec(payload.type().id()), payload);
            }
        };
    }

    /**
     * Order matters: the mod's constructor subscribes to a fresh mod bus, and only then are the
     * key and payload registration events posted. The posted payload event is kept because it
     * holds the channel handlers used by playPayload and encode. orElseThrow fails the boot when
     * the mod registered no config screen factory.
     */
    private Host bootNeoForge(Path gameDir) {
        FMLPaths.loadAbsolutePaths(gameDir);
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer();
        new VvkAuthModNeoForge(modBus, container);
        modBus.post(new RegisterKeyMappingsEvent());
        RegisterPayloadHandlersEvent payloads = modBus.post(new RegisterPayloadHandlersEvent());
        IConfigScreenFactory configScreens = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        return new Host() {
            public Screen configScreen(Screen parent) {
                return configScreens.createScreen(container, parent);
            }

            public void tick() {
                mc.runTasks();
                NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            }

            public byte[] loginQuery(Identifier channel, ClientHandshakePacketListenerImpl listener, byte[] query) {
                // The mod registers no NeoForge login receiver, so every query is declined.
                return null;
            }

            public boolean playPayload(Identifier channel, byte[] data) {
                return payloads.receive(channel, data);
            }

            public byte[] encode(CustomPacketPayload payload) {
                return payloads.encode(payload);
            }
        };
    }

    /** Runs one typed command, then a client tick; returns what it printed and the screen. */
    public String command(String line) throws Exception {
        // Splits off the command word; "site account Steve" gives {"site", "account Steve"}, and a
        // command with no argument gets an empty arg.
        String[] parts = line.trim().split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        StringBuilder out = new StringBuilder();
        switch (parts[0]) {
            case "click" -> click(arg, out);
            case "key" -> {
                // Adds one pending press to the mod's bind key; it stays counted until
                // consumeClick() takes it.
                KeyMapping key = mc.keyMapping(BindKeyHandler.BIND_KEY_NAME);
                if (key == null) {
                    out.append("no bind key registered\n");
                } else {
                    key.click();
                }
            }
            // The config screen's parent is whatever screen is shown now, null when none is.
            case "menu" -> mc.setScreenAndShow(host.configScreen(mc.gui.screen()));
            case "join" -> join(arg, out);
            case "leave" -> {
                mc.setCurrentServer(null);
                mc.setConnection(null);
            }
            case "site" -> site(arg, out);
            // Sleeps a second of real time; the tick that follows then runs any tasks queued
            // meanwhile.
            case "wait" -> Thread.sleep(1000);
            default -> out.append("commands: click <label>, key, menu, join <address>, leave, "
                    + "site ok|deny|account <nick>, wait, quit\n");
        }
        // Ticks after the command, so tasks it queued and tick listeners run before the screen is
        // read; an exception from the command skips this tick.
        host.tick();
        return out.append(screen()).toString();
    }

    /**
     * Takes the first button on the current screen whose label equals the whole argument exactly;
     * hidden or inactive buttons are reported rather than pressed.
     */
    private void click(String label, StringBuilder out) {
        Screen screen = mc.gui.screen();
        Button button = screen == null ? null : screen.buttons().stream()
                .filter(b -> b.getMessage().getString().equals(label)).findFirst().orElse(null);
        if (button == null) {
            out.append("no button «").append(label).append("»\n");
        } else if (!button.visible || !button.active) {
            out.append("button «").append(label).append("» can't be pressed\n");
        } else {
            button.press();
        }
    }

    /**
     * Runs the login phase, then the play phase, in that order: finishLogin needs the ephemeral
     * key that loginChallenge() just stored, and the server and connection must be set before the
     * vvk:auth nonce arrives.
     */
    private void join(String address, StringBuilder out) throws Exception {
        // Login: the server's vvk:enc query.
        Connection connection = new Connection();
        byte[] reply = host.loginQuery(GameServerStandIn.ENC_CHANNEL,
                new ClientHandshakePacketListenerImpl(connection), game.loginChallenge());
        if (reply == null) {
            out.append("vvk:enc: query declined\n");
        } else {
            out.append("vvk:enc: client replied with ").append(reply.length).append(" bytes\n");
            // The server derives its key from this reply and the salt just sent; readsClient then
            // checks that LOGIN_ACK, passed through the connection's encrypting cipher, decrypts
            // back to itself. When no cipher was set the plain bytes go through, and decrypting
            // those does not give LOGIN_ACK back, so the answer is no.
            game.finishLogin(reply);
            out.append("vvk:enc: server and client agree on the key: ")
                    .append(game.readsClient(connection.wire(LOGIN_ACK), LOGIN_ACK) ? "yes" : "no").append('\n');
        }
        out.append("encryption: ").append(connection.isEncrypted() ? "on" : "off").append('\n');

        // Play: the current server, then the server's vvk:auth challenge.
        ClientPacketListener play = new ClientPacketListener();
        mc.setCurrentServer(new ServerData(address, address));
        mc.setConnection(play);
        // Gives tick listeners one tick with the new server and connection in place before the
        // challenge is delivered.
        host.tick();
        if (!host.playPayload(GameServerStandIn.AUTH_CHANNEL, game.playChallenge())) {
            out.append("vvk:auth: no receiver for the challenge\n");
            return;
        }
        // Handlers may queue their work for the next tick, as the NeoForge stub's enqueueWork
        // does, so this tick runs it before the sent packets are read.
        host.tick();
        // The play connection is new for this join, so only this join's vvk:auth payloads are
        // collected; each is encoded back to bytes through the loader's codec, as the server would
        // receive it.
        List<byte[]> proofs = play.sent().stream()
                .filter(p -> p instanceof ServerboundCustomPayloadPacket)
                .map(p -> ((ServerboundCustomPayloadPacket) p).payload())
                .filter(p -> p.type().id().equals(GameServerStandIn.AUTH_CHANNEL))
                .map(host::encode)
                .toList();
        if (proofs.isEmpty()) {
            out.append("vvk:auth: nothing sent\n");
        }
        for (byte[] proof : proofs) {
            // Each proof is checked against the current player's name and the nonce just sent; it
            // is accepted only with 96 bytes, the key the site bound to that nick and a valid
            // signature.
            out.append("vvk:auth: proof of ").append(proof.length).append(" bytes: ")
                    .append(game.verifyProof(mc.getUser().getName(), proof) ? "accepted" : "refused").append('\n');
        }
    }

    private void site(String arg, StringBuilder out) {
        // "account" takes the rest as the nick, while "ok" and "deny" ignore anything after them;
        // only a recognised action is echoed as "site: …".
        String[] words = arg.split("\\s+", 2);
        switch (words[0]) {
            case "ok" -> site.answerOk();
            case "deny" -> site.deny();
            case "account" -> {
                if (words.length < 2) {
                    out.append("site account <nick>\n");
                    return;
                }
                site.signInAs(words[1].trim());
            }
            default -> {
                out.append("site ok|deny|account <nick>\n");
                return;
            }
        }
        out.append("site: ").append(arg).append('\n');
    }

    /** The current screen: its title, the text it draws, and its buttons. */
    public String screen() {
        // Renders into the text-collecting extractor with mouse at (0, 0) and partial tick 0, then
        // lists the title, the drawn lines and the buttons; a hidden button is marked hidden even
        // when it is also inactive.
        Screen screen = mc.gui.screen();
        if (screen == null) {
            return "== no screen ==\n";
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractRenderState(graphics, 0, 0, 0f);
        StringBuilder out = new StringBuilder("== ").append(screen.getTitle().getString()).append(" ==\n");
        graphics.lines().forEach(line -> out.append("  ").append(line).append('\n'));
        for (Button button : screen.buttons()) {
            out.append("  [").append(button.getMessage().getString()).append(']')
                    .append(!button.visible ? " (hidden)" : !button.active ? " (inactive)" : "").append('\n');
        }
        return out.toString();
    }

    @Override
    public void close() {
        site.close();
    }

    public static void main(String[] args) throws Exception {
        // Needs exactly four arguments: loader, player name, game directory and a site URL with
        // host and port.
        if (args.length != 4) {
            System.err.println("usage: Launcher fabric|neoforge <player> <game dir> <site url>");
            System.exit(2);
        }
        try (Launcher launcher = start(args[0], args[1], Path.of(args[2]), args[3])) {
            System.out.print(launcher.screen());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            // Reads until end of input or a line that is "quit" after trimming; blank lines are
            // skipped without a tick.
            while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
                if (!line.isBlank()) {
                    System.out.print(launcher.command(line));
                }
            }
        }
    }
}
