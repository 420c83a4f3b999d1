package org.valdato.vvk2.authmod.crypto;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.EnumSet;
import java.util.List;

/**
 * Persists the device's Ed25519 signing keypair to the auth-mod data directory.
 *
 * <p>The private key is stored in PKCS#8 DER format in {@code device.key} with
 * owner-only permissions ({@code 0600} on POSIX, ACL-restricted otherwise).
 * The public key is stored in raw 32-byte form in {@code device.pub}.
 */
public final class DeviceKeyStore {

    private final Path privateKeyFile;
    private final Path publicKeyFile;
    private PrivateKey privateKey;
    private byte[] publicKey;

    public DeviceKeyStore(Path dataDir) {
        this.privateKeyFile = dataDir.resolve("device.key");
        this.publicKeyFile = dataDir.resolve("device.pub");
    }

    /** Returns {@code true} if a keypair is already persisted on disk. */
    public boolean exists() {
        return Files.exists(privateKeyFile) && Files.exists(publicKeyFile);
    }

    /**
     * Loads an existing keypair from disk, or generates + persists a new one.
     */
    public void ensureKeys() throws GeneralSecurityException, IOException {
        Files.createDirectories(privateKeyFile.getParent());
        if (exists()) {
            loadKeys();
        } else {
            generateAndStore();
        }
    }

    /** Regenerates the keypair, overwriting any existing one. */
    public void regenerateKeys() throws GeneralSecurityException, IOException {
        Files.createDirectories(privateKeyFile.getParent());
        generateAndStore();
    }

    private void loadKeys() throws GeneralSecurityException, IOException {
        byte[] pkcs8 = Files.readAllBytes(privateKeyFile);
        this.privateKey = KeyFactory.getInstance("Ed25519")
            .generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        this.publicKey = Files.readAllBytes(publicKeyFile);
        if (this.publicKey.length != 32) {
            throw new IOException("device.pub is not 32 bytes");
        }
    }

    private void generateAndStore() throws IOException {
        KeyPair kp = Ed25519Keys.generateKeyPair();
        privateKey = kp.getPrivate();
        publicKey = Ed25519Keys.encodePublicKey(kp.getPublic());

        byte[] pkcs8 = privateKey.getEncoded();
        writePrivateKeyFile(privateKeyFile, pkcs8);
        Files.write(publicKeyFile, publicKey);
    }

    private static void writePrivateKeyFile(Path file, byte[] pkcs8) throws IOException {
        if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            Files.deleteIfExists(file);
            Files.createFile(file,
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            Files.write(file, pkcs8);
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
        } else {
            Files.write(file, pkcs8);
            restrictAcl(file);
        }
    }

    /** Replaces the file's ACL with a single full-access entry for its owner. */
    private static void restrictAcl(Path file) throws IOException {
        AclFileAttributeView view = Files.getFileAttributeView(file, AclFileAttributeView.class);
        if (view == null) {
            return;
        }
        UserPrincipal owner = Files.getOwner(file);
        view.setAcl(List.of(AclEntry.newBuilder()
            .setType(AclEntryType.ALLOW)
            .setPrincipal(owner)
            .setPermissions(EnumSet.allOf(AclEntryPermission.class))
            .build()));
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public byte[] getPublicKey() {
        return publicKey.clone();
    }
}
