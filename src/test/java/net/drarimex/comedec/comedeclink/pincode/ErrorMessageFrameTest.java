/*
 * Checks that showing the error frame blocks its caller until Fermer is pressed: a thread calls
 * afficherFrame, the test waits until the frame shows, then a RepondeurDialogues closes it and
 * records its text.
 */
package net.drarimex.comedec.comedeclink.pincode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.drarimex.comedec.comedeclink.pincode.frame.ErrorMessageFrame;

import org.junit.jupiter.api.Test;

/**
 * Le message d'erreur s'affiche et bloque l'appelant jusqu'à Fermer.
 */
class ErrorMessageFrameTest {

    @Test
    void afficherFrameBloqueJusquaFermer() throws Exception {
        ErrorMessageFrame frame = new ErrorMessageFrame("Message d'erreur");
        Thread appelant = new Thread(frame::afficherFrame);
        appelant.start();
        while (!frame.isShowing()) {
            Thread.sleep(20);
        }
        // Visibility alone does not prove blocking; the extra 200 ms shows the caller is still
        // waiting rather than slow to return.
        Thread.sleep(200);
        assertTrue(appelant.isAlive());

        try (RepondeurDialogues repondeur = new RepondeurDialogues(texte -> null, false)) {
            // Bounded join, so a frame that never releases its caller fails the assertion instead
            // of hanging the test.
            appelant.join(10000);
            assertFalse(appelant.isAlive());
            assertEquals(List.of("Message d'erreur"), repondeur.vus);
        }
    }
}
