/*
 * Command-line example that points the smart-card singleton at the PKCS#11 library given as first
 * argument, then prints the card serial number, the keystore aliases and the detailed SSL
 * diagnostic.
 */
import java.security.KeyStore;
import java.util.Collections;

import net.drarimex.comedec.comedeclink.smartcard.SmartCardSingleton;

/**
 * Exemple d'appelant : java Exemple CHEMIN_LIBRAIRIE_PKCS11 [true pour l'ancien middleware]
 */
public class Exemple {

    public static void main(String[] args) throws Exception {
        SmartCardSingleton carte = SmartCardSingleton.getInstance();
        carte.setGclibDllPath(args[0]);
        // Without a second argument this is false, and Boolean.parseBoolean gives true only for
        // "true" in any case.
        carte.setIsOldMiddlewarePath(args.length > 1 && Boolean.parseBoolean(args[1]));

        System.out.println("Numéro de série : " + carte.getSmartCardSerialNumber());
        KeyStore keystore = carte.readKeyStoreFromSmartCard();
        System.out.println("Alias du keystore : " + Collections.list(keystore.aliases()));
        System.out.println("Diagnostic SSL : " + carte.diagSsl(true));
        System.exit(0);
    }
}
