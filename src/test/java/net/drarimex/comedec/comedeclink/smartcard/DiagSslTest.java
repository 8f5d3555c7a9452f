/*
 * Checks that diagSsl(true) returns ERREUR_SSL_00 and writes the alias line to the application
 * log. The file named by the log4j FileAppender is opened read-only and positioned at its end, so
 * that only the bytes appended during the call are inspected.
 */
package net.drarimex.comedec.comedeclink.smartcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.RandomAccessFile;

import net.drarimex.comedec.comedeclink.pincode.RepondeurDialogues;
import net.drarimex.comedec.comedeclink.utils.ComedecLinkLog;

import org.apache.logging.log4j.core.appender.FileAppender;
import org.junit.jupiter.api.Test;

/**
 * Diagnostic SSL détaillé dans le fichier de log de l'application.
 */
class DiagSslTest {

    @Test
    void diagnosticDetailleEcritLesAliasDansLeLog() throws Exception {
        try (RepondeurDialogues repondeur = new RepondeurDialogues(texte -> "1234", false);
                RandomAccessFile log = new RandomAccessFile(
                        ((FileAppender) ComedecLinkLog.getInstance().getFileAppender()).getFileName(), "r")) {
            SmartCardSingleton carte = new SmartCardSingleton();
            carte.setGclibDllPath(NumeroSerieTest.LIBRAIRIE);
            // Starting from the current end keeps earlier log lines out of the check.
            log.seek(log.length());

            assertEquals(SmartCardSingleton.ERREUR_SSL_00, carte.diagSsl(true));

            byte[] ecrit = new byte[(int) (log.length() - log.getFilePointer())];
            log.readFully(ecrit);
            // (?s) lets .* span newlines, so the alias line may sit anywhere among the appended
            // lines.
            assertTrue(new String(ecrit).matches("(?s).* Alias +-> authent\n.*"));
        }
    }
}
