package net.drarimex.comedec.comedeclink.smartcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import net.drarimex.comedec.comedeclink.pincode.RepondeurDialogues;

import org.junit.jupiter.api.Test;

/**
 * Seule CARTE-EXPIREE est ouverte ; aucun de ses certificats n'est un certificat
 * d'authentification valide, pas même celui qui n'a pas d'extension d'usage de clé.
 */
class CarteExpireeTest {

    @Test
    void certificatSansUsageDeCleNonEligible() throws Exception {
        try (RepondeurDialogues repondeur = new RepondeurDialogues(
                texte -> texte.contains("CARTE-VALIDE") ? null : "1234", false)) {
            SmartCardSingleton carte = new SmartCardSingleton();
            carte.setGclibDllPath(NumeroSerieTest.LIBRAIRIE);

            assertThrows(SmartCardException.class, carte::readKeyStoreFromSmartCard);
            assertEquals(1, repondeur.compter("jeton CARTE-EXPIREE"));
        }
    }
}
