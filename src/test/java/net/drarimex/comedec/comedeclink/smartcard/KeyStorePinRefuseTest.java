package net.drarimex.comedec.comedeclink.smartcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.drarimex.comedec.comedeclink.pincode.RepondeurDialogues;

import org.junit.jupiter.api.Test;

/**
 * Job 2 : les cartes dont le PIN n'est pas donné sont passées, l'une après l'autre. Aucun de ces
 * scénarios n'ouvre de session sur une carte.
 */
class KeyStorePinRefuseTest {

    private final SmartCardSingleton carte = new SmartCardSingleton();

    KeyStorePinRefuseTest() {
        carte.setGclibDllPath(NumeroSerieTest.LIBRAIRIE);
    }

    @Test
    void troisMauvaisPinAffichentLeMessageEtPassentAuSlotSuivant() throws Exception {
        try (RepondeurDialogues repondeur = new RepondeurDialogues(texte -> "0000", false)) {
            assertThrows(SmartCardException.class, carte::readKeyStoreFromSmartCard);

            // Chaque carte est demandée trois fois, puis le message est fermé et la suivante est demandée
            assertEquals(8, repondeur.vus.size());
            assertTrue(repondeur.vus.get(3).startsWith("3 tentatives en erreur, "));
            assertTrue(repondeur.vus.get(7).startsWith("3 tentatives en erreur, "));
            assertEquals(3, repondeur.compter("jeton CARTE-VALIDE"));
            assertEquals(3, repondeur.compter("jeton CARTE-EXPIREE"));
        }
    }

    @Test
    void annulerOuValiderUnChampVidePasseLaCarte() throws Exception {
        try (RepondeurDialogues repondeur = new RepondeurDialogues(
                texte -> texte.contains("CARTE-VALIDE") ? null : "", false)) {
            assertThrows(SmartCardException.class, carte::readKeyStoreFromSmartCard);

            assertEquals(1, repondeur.compter("jeton CARTE-VALIDE"));
            assertEquals(1, repondeur.compter("jeton CARTE-EXPIREE"));
            assertEquals(2, repondeur.vus.size());
        }
    }
}
