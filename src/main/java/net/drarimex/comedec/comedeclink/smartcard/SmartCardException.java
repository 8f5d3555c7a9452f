/*
 * Checked exception for smart card access failures; SmartCardSingleton wraps PKCS11, keystore and
 * provider errors in it, and its message constants name the incorrect PIN and library path cases.
 */
package net.drarimex.comedec.comedeclink.smartcard;

public class SmartCardException extends Exception {

    private static final long serialVersionUID = 254624818702092976L;

    public static final String EXCEPTION_CODE_PIN_INCORRECT = "Code Pin Incorrect";
    public static final String EXCEPTION_LIBRARY_INCORRECT = "Chemin de la librairie dynamique Incorrect";

    public SmartCardException() {
        super();
    }

    public SmartCardException(String message) {
        super(message);
    }

    public SmartCardException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public SmartCardException(Throwable throwable) {
        super(throwable);
    }

}
