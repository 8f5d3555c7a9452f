package net.drarimex.comedec.comedeclink.smartcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKF_RW_SESSION;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKF_SERIAL_SESSION;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKF_TOKEN_INITIALIZED;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKU_SO;

import java.util.ArrayList;
import java.util.List;

import net.drarimex.comedec.comedeclink.pincode.RepondeurDialogues;

import org.junit.jupiter.api.Test;

import sun.security.pkcs11.wrapper.PKCS11;

/**
 * Les cartes dont le PIN n'est pas donné sont passées, l'une après l'autre. Aucun de ces
 * scénarios ne connecte l'utilisateur à une carte.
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

    @Test
    void uneAutreErreurPkcs11NEstPasUneErreurDePin() throws Exception {
        // L'administrateur (SO) de chaque carte est connecté ailleurs dans l'application : le bon PIN
        // de l'utilisateur est refusé par CKR_USER_ANOTHER_ALREADY_LOGGED_IN
        PKCS11 pkcs11 = PKCS11.getInstance(NumeroSerieTest.LIBRAIRIE, "C_GetFunctionList", null, false);
        List<Long> sessions = new ArrayList<>();
        for (long slot : pkcs11.C_GetSlotList(true)) {
            if ((pkcs11.C_GetTokenInfo(slot).flags & CKF_TOKEN_INITIALIZED) != 0) {
                long session = pkcs11.C_OpenSession(slot, CKF_SERIAL_SESSION | CKF_RW_SESSION, null, null);
                sessions.add(session);
                pkcs11.C_Login(session, CKU_SO, "5678".toCharArray());
            }
        }
        try (RepondeurDialogues repondeur = new RepondeurDialogues(texte -> "1234", false)) {
            assertThrows(SmartCardException.class, carte::readKeyStoreFromSmartCard);

            // Chaque carte est demandée une fois, puis passée sans message sur le PIN
            assertEquals(2, repondeur.vus.size());
        } finally {
            for (long session : sessions) {
                pkcs11.C_Logout(session);
                pkcs11.C_CloseSession(session);
            }
        }
    }
}
