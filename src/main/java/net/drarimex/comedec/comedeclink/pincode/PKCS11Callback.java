package net.drarimex.comedec.comedeclink.pincode;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;

import net.drarimex.comedec.comedeclink.pincode.frame.PinFrame;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;

import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * CallbackHandler qui affiche une boite de dialogue pour demander le pincode du jeton à l'utilisateur.
 */
public class PKCS11Callback implements CallbackHandler {

	/**
	 * Log output of this class is routed only through this shared logger; handle logs token-read
	 * failures here.
	 */
	private static Logger logger = (Logger) LogManager.getLogger(PKCS11Callback.class);
	
	/**
	 * Overwritten with each PIN typed in the dialog; handle never reads the value passed to a
	 * constructor.
	 */
	private char[] password = null;
	private PKCS11 pkcs11;
	private long slotId;

	public PKCS11Callback(char[] password) {
		super();
		this.password = password;
	}

	/**
	 * handle uses pkcs11 and slotId to read the token label shown in the PIN dialog.
	 */
	public PKCS11Callback(char[] password, PKCS11 pkcs11, long slotId) {
		super();
		this.password = password;
		this.pkcs11 = pkcs11;
		this.slotId = slotId;
	}

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (int i = 0; i < callbacks.length; i++) {
			if (callbacks[i] instanceof PasswordCallback) {
				PasswordCallback pc = (PasswordCallback) callbacks[i];
				try {
					// PinFrame is modal and shows itself in its constructor, so this returns only
					// after the user validates or cancels. Built without pkcs11, no token label is shown.
					PinFrame frame = new PinFrame(pkcs11 == null ? "" : String.valueOf(pkcs11.C_GetTokenInfo(slotId).label));
					
					// Null means cancel or empty entry, since getPincode maps an empty string to
					// null; both abort the login.
					if (frame.getPincode() == null) {
						pc.clearPassword();
						throw new IOException(new FailedLoginException("Login annulÃ© par l'utilisateur."));
					} else {
						password = frame.getPincode().toCharArray();
						pc.setPassword(password);
					}
				} catch (PKCS11Exception e) {
					logger.error("Erreur lors de la rÃ©cupÃ©ration des informations du certificat", e);
					throw new IOException(e);
				}
			} else {
				// Any callback other than PasswordCallback ends handling at that point.
				throw new UnsupportedCallbackException(callbacks[i], "Unrecognized Callback");
			}
		}
	}
}
