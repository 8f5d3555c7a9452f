package net.drarimex.comedec.comedeclink.smartcard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

import net.drarimex.comedec.comedeclink.pincode.RepondeurDialogues;

import org.junit.jupiter.api.Test;

/**
 * Le bon PIN, saisi puis validé par Entrée, rend le keystore du certificat valide, quel que
 * soit l'ordre des cartes.
 */
class KeyStorePinTest {

    @Test
    void leBonPinRendLeKeystoreDuCertificatValide() throws Exception {
        try (RepondeurDialogues repondeur = new RepondeurDialogues(texte -> "1234", true)) {
            SmartCardSingleton carte = new SmartCardSingleton();
            carte.setGclibDllPath(NumeroSerieTest.LIBRAIRIE);

            KeyStore keystore = carte.readKeyStoreFromSmartCard();

            assertEquals(List.of("authent"), Collections.list(keystore.aliases()));
            assertEquals(1, repondeur.compter("jeton CARTE-VALIDE"));
        }
    }
}
