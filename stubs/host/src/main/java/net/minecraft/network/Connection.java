/*
 * Stand-in for Minecraft's network connection: it holds the stream ciphers once encryption is
 * switched on, and passes outbound bytes through the encrypting one.
 */
package net.minecraft.network;

import javax.crypto.Cipher;

public class Connection {
    private Cipher decryptCipher;
    private Cipher encryptCipher;

    public synchronized void setEncryptionKey(Cipher decryptCipher, Cipher encryptCipher) {
        this.decryptCipher = decryptCipher;
        this.encryptCipher = encryptCipher;
    }

    /** Host side: whether encryption was switched on. */
    public synchronized boolean isEncrypted() {
        return encryptCipher != null && decryptCipher != null;
    }

    /** Host side: the bytes that go on the wire for {@code data}. */
    public synchronized byte[] wire(byte[] data) {
        return encryptCipher == null ? data.clone() : encryptCipher.update(data);
    }
}
