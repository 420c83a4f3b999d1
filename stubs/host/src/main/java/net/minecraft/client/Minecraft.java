/*
 * Stand-in for Minecraft's client class, which can't be had here. It holds the members the mod
 * calls and what a host needs to drive them: the player, the current server, the play connection,
 * the registered key mappings and the tasks that run on the next client tick.
 */
package net.minecraft.client;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;

public class Minecraft {

    /** The GUI size a screen is laid out in. */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;

    private static final Minecraft INSTANCE = new Minecraft();

    public final Gui gui = new Gui();

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<KeyMapping> keyMappings = new CopyOnWriteArrayList<>();
    private volatile User user;
    private volatile ServerData currentServer;
    private volatile ClientPacketListener connection;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public User getUser() {
        return user;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** Shows {@code screen} (none when null), laid out for the GUI size. */
    public void setScreenAndShow(Screen screen) {
        gui.setScreen(screen);
        if (screen != null) {
            screen.init(GUI_WIDTH, GUI_HEIGHT);
        }
    }

    /** Queues {@code task} for the game thread; it runs on the next client tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    // ---- host side ----

    public void setUser(User user) {
        this.user = user;
    }

    public void setCurrentServer(ServerData currentServer) {
        this.currentServer = currentServer;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    /** Called by the loaders' key registration. */
    public void registerKeyMapping(KeyMapping mapping) {
        keyMappings.add(mapping);
    }

    /** The registered key mapping named {@code name}, or null. */
    public KeyMapping keyMapping(String name) {
        return keyMappings.stream().filter(k -> k.getName().equals(name)).findFirst().orElse(null);
    }

    /** Runs the queued game-thread tasks, as the start of a client tick does. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
