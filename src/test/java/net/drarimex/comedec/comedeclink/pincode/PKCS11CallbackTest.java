/*
 * Drives PKCS11Callback against the first SoftHSM2 slot holding a token and answers its PinFrame
 * through RepondeurDialogues with scripted replies. The first PasswordCallback receives the typed
 * PIN, and the dialog text names the token label. Cancelling the second dialog surfaces as an
 * IOException whose cause is FailedLoginException. A callback built from null alone still prompts
 * and takes the third reply. A NameCallback is rejected with UnsupportedCallbackException.
 */
package net.drarimex.comedec.comedeclink.pincode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;

import org.junit.jupiter.api.Test;

import sun.security.pkcs11.wrapper.PKCS11;

/**
 * Le PIN saisi dans le PinFrame du jeton, pour tout appelant.
 */
class PKCS11CallbackTest {

    @Test
    void pinSaisiAnnulationEtCallbackNonGere() throws Exception {
        PKCS11 pkcs11 = PKCS11.getInstance("/usr/lib/softhsm/libsofthsm2.so", "C_GetFunctionList", null, false);
        long slotId = pkcs11.C_GetSlotList(true)[0];
        // The PKCS#11 token label is a fixed-size, blank-padded field, so it is trimmed before
        // being matched against the dialog text.
        String libelle = new String(pkcs11.C_GetTokenInfo(slotId).label).trim();
        PKCS11Callback callback = new PKCS11Callback(null, pkcs11, slotId);
        // Replies are consumed in dialog order: the first PIN, null to press Annuler on the second
        // dialog, then the PIN for the callback without a token.
        Iterator<String> reponses = Arrays.asList("1234", null, "1234").iterator();

        try (RepondeurDialogues repondeur = new RepondeurDialogues(texte -> reponses.next(), false)) {
            PasswordCallback pin = new PasswordCallback("PIN", false);
            callback.handle(new Callback[] { pin });
            assertArrayEquals("1234".toCharArray(), pin.getPassword());
            assertTrue(repondeur.vus.get(0).contains("jeton " + libelle));

            IOException annule = assertThrows(IOException.class,
                    () -> callback.handle(new Callback[] { new PasswordCallback("PIN", false) }));
            assertInstanceOf(FailedLoginException.class, annule.getCause());

            // Sans librairie ni slot, le PinFrame demande le PIN sans libellé de jeton
            PasswordCallback sansJeton = new PasswordCallback("PIN", false);
            new PKCS11Callback(null).handle(new Callback[] { sansJeton });
            assertArrayEquals("1234".toCharArray(), sansJeton.getPassword());
        }
        // This runs after the responder is closed, so it passes only if the NameCallback is
        // rejected without a PinFrame being shown.
        assertThrows(UnsupportedCallbackException.class,
                () -> callback.handle(new Callback[] { new NameCallback("nom") }));
    }
}
