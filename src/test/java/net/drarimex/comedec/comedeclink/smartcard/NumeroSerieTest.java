package net.drarimex.comedec.comedeclink.smartcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.jupiter.api.Test;

/**
 * Numéro de série de la carte, sur les cartes SoftHSM2 de stubs/cartes.sh.
 */
class NumeroSerieTest {

    static final String LIBRAIRIE = "/usr/lib/softhsm/libsofthsm2.so";

    @Test
    void numeroDeSerieDeLaPremiereCarteDeLaListeDesSlots() throws Exception {
        // Le premier numéro de série que SoftHSM2 liste est celui de la première carte
        Process listing = new ProcessBuilder("softhsm2-util", "--show-slots").start();
        String attendu = new BufferedReader(new InputStreamReader(listing.getInputStream())).lines()
                .filter(ligne -> ligne.contains("Serial number:")).findFirst().get().split(":")[1].trim();

        SmartCardSingleton carte = new SmartCardSingleton();
        carte.setGclibDllPath(LIBRAIRIE);
        assertEquals(attendu, carte.getSmartCardSerialNumber().trim());
    }

    @Test
    void aucuneCarteInseree() {
        // OpenSC, middleware réel, sans lecteur ni carte : aucun slot ne contient de carte
        SmartCardSingleton carte = new SmartCardSingleton();
        carte.setGclibDllPath("/usr/lib/x86_64-linux-gnu/opensc-pkcs11.so");
        assertThrows(SmartCardException.class, carte::getSmartCardSerialNumber);
    }

    @Test
    void cheminDeLaLibrairieNonRenseigne() {
        SmartCardSingleton carte = new SmartCardSingleton();
        assertEquals(SmartCardException.EXCEPTION_LIBRARY_INCORRECT,
                assertThrows(SmartCardException.class, carte::getSmartCardSerialNumber).getMessage());
        assertEquals(SmartCardException.EXCEPTION_LIBRARY_INCORRECT,
                assertThrows(SmartCardException.class, carte::readKeyStoreFromSmartCard).getMessage());
    }
}
