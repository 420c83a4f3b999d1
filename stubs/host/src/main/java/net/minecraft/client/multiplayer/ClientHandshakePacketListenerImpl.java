/* Stand-in for Minecraft's login-phase listener, holding its connection in a private field. */
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;

public class ClientHandshakePacketListenerImpl {
    private final Connection connection;

    public ClientHandshakePacketListenerImpl(Connection connection) {
        this.connection = connection;
    }
}
