/*
 * Stand-in for Minecraft's play-phase connection: the packets the client sends are kept in order
 * for the host to hand to the server.
 */
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.protocol.Packet;

public class ClientPacketListener {
    private final List<Packet> sent = new CopyOnWriteArrayList<>();

    public void send(Packet packet) {
        sent.add(packet);
    }

    /** Host side: what the client has sent on this connection. */
    public List<Packet> sent() {
        return List.copyOf(sent);
    }
}
