package net.drarimex.comedec.comedeclink.smartcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

import net.drarimex.comedec.comedeclink.pincode.RepondeurDialogues;

import org.junit.jupiter.api.Test;

/**
 * L'ancien middleware (stubs/ancien_middleware.c, PIN_LECTEUR fixé par le pom) prend le PIN
 * lui-même, sans boîte de dialogue.
 */
class AncienMiddlewareTest {

    @Test
    void keystoreChargeSansBoiteDeDialogue() throws Exception {
        try (RepondeurDialogues repondeur = new RepondeurDialogues(texte -> "1234", false)) {
            SmartCardSingleton carte = new SmartCardSingleton();
            carte.setGclibDllPath(
                    Path.of(System.getenv("SOFTHSM2_CONF")).resolveSibling("libancien_middleware.so").toString());
            carte.setIsOldMiddlewarePath(true);

            KeyStore keystore = carte.readKeyStoreFromSmartCard();

            assertEquals(List.of("authent"), Collections.list(keystore.aliases()));
            assertEquals(List.of(), repondeur.vus);

            // Un second appel lit chaque slot par son propre provider, et non par celui, de même nom,
            // resté enregistré par le premier
            assertNotSame(keystore.getProvider(), carte.readKeyStoreFromSmartCard().getProvider());
        }
    }
}
