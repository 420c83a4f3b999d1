/*
 * Runs in a fixed order on one launch: an unbound join sends no proof, a bound join encrypts and
 * is accepted, turning encryption off declines the query, and a host under the site's domain
 * switches the site.
 */
package org.valdato.vvk2.standins;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 8, 9 and 10 on Fabric: joining servers, the challenge, and login encryption. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FabricServerTest extends Launched {

    @BeforeAll
    void settingsFetched() throws Exception {
        awaitSettings(true);
    }

    @Test
    @Order(1)
    void unboundDeviceSendsNoProof() throws Exception {
        String out = launcher.command("join play.example.net");
        assertTrue(out.contains("vvk:auth: nothing sent"), out);
        launcher.command("leave");
    }

    @Test
    @Order(2)
    void loginEncryptsAndTheBoundProofIsAccepted() throws Exception {
        launcher.command("key");
        waitForStatus("BOUND");
        String out = launcher.command("join play.example.net");
        assertTrue(out.contains("vvk:enc: client replied with 32 bytes\n"
                + "vvk:enc: server and client agree on the key: yes\n"
                + "encryption: on\n"), out);
        assertTrue(out.contains("vvk:auth: proof of 96 bytes: accepted"), out);
        launcher.command("leave");
    }

    @Test
    @Order(3)
    void encryptionOffDeclinesTheQuery() throws Exception {
        launcher.command("menu");
        launcher.command("click Шифрование: Авто");
        launcher.command("click Шифрование: Вкл");
        launcher.command("click Готово");
        String out = launcher.command("join play.example.net");
        assertTrue(out.contains("vvk:enc: query declined\nencryption: off"), out);
        launcher.command("leave");
    }

    @Test
    @Order(4)
    void joiningFollowsTheServersSite() throws Exception {
        // A host under the site's domain has its own site, which can't be reached here.
        launcher.command("join mc.auth-portal.example");
        awaitSettings(false);
        assertTrue(launcher.command("menu").contains("https://mc.auth-portal.example"));
        launcher.command("click Готово");
        launcher.command("leave");

        // Any other host falls back to the configured site, which serves the settings again.
        launcher.command("join play.example.net");
        awaitSettings(true);
        assertTrue(launcher.command("menu").contains("http://127.0.0.2:"));
    }
}
