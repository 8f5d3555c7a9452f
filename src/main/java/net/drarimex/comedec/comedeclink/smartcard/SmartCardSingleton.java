package net.drarimex.comedec.comedeclink.smartcard;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import net.drarimex.comedec.comedeclink.pincode.PKCS11Callback;
import net.drarimex.comedec.comedeclink.pincode.frame.ErrorMessageFrame;
import net.drarimex.comedec.comedeclink.utils.ComedecLinkLog;
import net.drarimex.comedec.comedeclink.utils.ComedecLinkString;
import net.drarimex.comedec.comedeclink.utils.certificate.KeyUsageBit;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;

import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Singleton d'accès à la carte à puce via la librairie dynamique PKCS11.
 */
public class SmartCardSingleton {

    private static Logger logger = (Logger) LogManager.getLogger(SmartCardSingleton.class);

    /**
     * Created on the first getInstance call; getInstance is synchronized so concurrent first calls
     * get the same instance.
     */
    private static SmartCardSingleton instance = null;

    // lien vers la librairie dynamique d'accés à la carte SSL
    private String dynamicLibraryPath = null;
    /**
     * Selects how each slot is opened: true configures the provider by slot id and loads the
     * keystore with no PIN dialog; false uses the slot index and the PIN dialog.
     */
    private boolean isOldMiddlewarePath = false;

    /**
     * diagSsl returns only ERREUR_SSL_00 or ERREUR_SSL_01; a failure to read the card surfaces as
     * SmartCardException instead.
     */
    public static final String ERREUR_SSL_00 = "NoError";
    public static final String ERREUR_SSL_01 = "KeyStoreException";
    public static final String ERREUR_SSL_02 = "NoSuchAlgorithmException";
    public static final String ERREUR_SSL_03 = "CertificateException";
    public static final String ERREUR_SSL_04 = "IOException";
    public static final String ERREUR_SSL_05 = "ProviderException";

    public static synchronized SmartCardSingleton getInstance() {
        if (instance == null) {
            instance = new SmartCardSingleton();
        }
        return instance;
    }

    public SmartCardSingleton() {
        // Sends this class's log output to the application log file as well.
        logger.addAppender(ComedecLinkLog.getInstance().getFileAppender());
    }

    /**
     * Méthode de diagnostic SSL
     * 
     * @param extendedDisplay
     * @return le code d'erreur SSL
     * @throws SmartCardException
     */
    public String diagSsl(boolean extendedDisplay) throws SmartCardException {

        // chargement du ou des keystore(s)
        KeyStore keystore = readKeyStoreFromSmartCard();

        // The keystore diagnosed is the first one holding a valid authentication certificate; if
        // no slot has one, SmartCardException propagates rather than an error code.
        Enumeration<String> aliases = null;
        try {
            aliases = keystore.aliases();
        } catch (KeyStoreException e) {
            return ERREUR_SSL_01;
        }
        if (extendedDisplay) {
            try {
                logger.debug("================================================================");
                logger.debug(" Provider Name    -> {}", keystore.getProvider().getName());
                logger.debug(" Provider Infos   -> {}", keystore.getProvider().getInfo());
                logger.debug(" Keystore type    -> {}", keystore.getType());
                logger.debug(" Keystore entries -> {}", keystore.size());

                // The alias enumeration is consumed here and not reused.
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    logger.debug("================================================================");
                    logger.debug(" Alias                 -> {}", alias);
                    logger.debug(" is Key ?              -> {}", keystore.isKeyEntry(alias));
                    logger.debug(" is Certificate ?      -> {}", keystore.isCertificateEntry(alias));
                    // Closing separator, written only after the last entry.
                    if (!aliases.hasMoreElements()) {
                        logger.debug("================================================================");
                    }
                }
            } catch (KeyStoreException e) {
                return ERREUR_SSL_01;
            }
        }

        return ERREUR_SSL_00;
    }

    /**
     * Méthode de récupération du numéro de série de la carte
     * 
     * @return le numéro de série
     * @throws SmartCardException
     */
    public String getSmartCardSerialNumber() throws SmartCardException {
        String cardSerialNumber = null;
        // lien vers la libraire dynamique d'accés à la carte SSL
        if (ComedecLinkString.isEmpty(dynamicLibraryPath)) {
            // Chemin de la libraire dynamique non renseigné
            throw new SmartCardException(SmartCardException.EXCEPTION_LIBRARY_INCORRECT);
        } else {
            // Everything read from the library here is wrapped, so callers only see
            // SmartCardException.
            try {
                // On charge le KeyStorePKCS11 à l'aide de la librairie
                PKCS11 pkcs11 = PKCS11.getInstance(dynamicLibraryPath, "C_GetFunctionList", null, false);

                logger.debug("--- DEBUT lecture des informations sur le lecteur de cartes");
                logger.debug(pkcs11.C_GetInfo());
                logger.debug("--- FIN lecture des informations sur le lecteur de cartes");

                // récupération de la liste des slots
                long[] slotList = pkcs11.C_GetSlotList(true);
                // Diagnostic logging only: library, slot and token information for every slot that
                // holds a token.
                for (long slotId : slotList) {
                    logger.debug("--- DEBUT lecture des informations sur le slot {}", slotId);
                    logger.debug(pkcs11.C_GetSlotInfo(slotId));
                    logger.debug("--- FIN lecture des informations sur le slot {}", slotId);

                    logger.debug("--- DEBUT lecture des informations sur le token dans le slot {}", slotId);
                    logger.debug(pkcs11.C_GetTokenInfo(slotId));
                    logger.debug("--- FIN lecture des informations sur le token dans le slot {}", slotId);
                }

                // The serial comes from the first slot in the list; slots were requested with
                // tokenPresent true, so only slots holding a card are listed.
                if (slotList.length == 0) {
                    throw new SmartCardException("Aucun slot de la librairie PKCS11 ne contient de carte");
                }
                CK_TOKEN_INFO tokenInfo = pkcs11.C_GetTokenInfo(slotList[0]);
                // PKCS#11 pads the serial number with spaces to 16 characters; the padding is kept
                // as is.
                cardSerialNumber = new String(tokenInfo.serialNumber);
            } catch (IOException | PKCS11Exception e) {
                logger.error("ERREUR lors de la lecture des informations du token d'identification", e);
                throw new SmartCardException(e);
            }
        }
        return cardSerialNumber;
    }

    /**
     * Méthode de lecture des certificats sur la smartcard
     * 
     * @return le keystore contenant un certificat d'authentification valide
     * @throws SmartCardException
     */
    public synchronized KeyStore readKeyStoreFromSmartCard() throws SmartCardException {
        // Synchronized, so concurrent callers never register providers or open PIN dialogs for the
        // slots at the same time.
        logger.debug("DEBUT readKeyStoreFromSmartCard");

        // lien vers la libraire dynamique d'accés à la carte SSL
        if (ComedecLinkString.isEmpty(dynamicLibraryPath)) {
            // Chemin de la libraire dynamique non renseigné
            throw new SmartCardException(SmartCardException.EXCEPTION_LIBRARY_INCORRECT);
        } else {
            PKCS11 pkcs11;
            long[] slotList = null;
            // Lists every slot, with or without a token, so each one can be tried in turn.
            try {
                // On charge le KeyStorePKCS11 à l'aide de la librairie
                pkcs11 = PKCS11.getInstance(dynamicLibraryPath, "C_GetFunctionList", null, false);
                // récupération de la liste des slots
                slotList = pkcs11.C_GetSlotList(false);
            } catch (IOException | PKCS11Exception e) {
                logger.error("ERREUR lors de la lecture des informations du token d'identification", e);
                throw new SmartCardException(e);
            }

            return getKeystoreAvecCertifAuthentFromSlotList(pkcs11, slotList);
        }
    }

    /**
     * Parcourt un par un les keystores chargés à partir des différents slots retournés par la librairie PKCS11 et renvoie le premier
     * contenant un certificat d'authentification valide
     * 
     * @param pkcs11
     * @param slotList
     * @return le keystore contenant un certificat d'authentification valide
     * @throws SmartCardException
     */
    private KeyStore getKeystoreAvecCertifAuthentFromSlotList(PKCS11 pkcs11, long[] slotList)
            throws SmartCardException {

        logger.info("Parcours des {} slots trouvÃ©s via la librairie PKCS11 pour en trouver un contenant un certificat d'authentification valide",
                slotList.length);

        // Slots are tried in list order; the first keystore with a valid authentication
        // certificate is returned and its provider stays registered.
        for (int slotIndex = 0; slotIndex < slotList.length; slotIndex++) {
            long slotId = slotList[slotIndex];

            logger.info("Chargement du slot : slotId {} / slotIndex {}", slotId, slotIndex);
            // On define la configuration du provider SunPKCS11 avec le lien de la librairie dynamique
            Provider p = initializePKCS11ProviderFromSlot(slotId, slotIndex);

            KeyStore lks = null;
            try {
                // Old middleware: the provider was built from the slot id, and the keystore is
                // loaded with no password and no PIN dialog.
                if (isOldMiddlewarePath) {
                    lks = KeyStore.getInstance("PKCS11", p);
                    lks.load(null, null);
                } else {
                    lks = loadKeystore(pkcs11, slotId, p);
                }

                // On vérifie si le keystore contient le certificat de d'authentification
                if (hasAuthentCertificateValid(lks)) {
                    return lks;
                } else {
                    // Removed by name so a slot that fails the certificate check leaves no
                    // provider of its own behind.
                    Security.removeProvider(p.getName());
                }
            } catch (SmartCardException | KeyStoreException | NoSuchAlgorithmException | CertificateException
                    | IOException e) {
                // Any load failure moves on to the next slot, including a cancelled PIN entry, a
                // locked PIN or the attempt limit being reached; the slot's provider is removed too.
                Security.removeProvider(p.getName());
                logger.info("Erreur lors de la rÃ©cupÃ©ration du keystore \u00c3\u00a0 partir du slot {}, on tente d'utiliser le slot suivant",
                        slotId, e);
                continue;
            }
            logger.info("Le keystore chargÃ© \u00c3\u00a0 partir du slot d'id {} ne contient pas de certificat d'authentification valide, on passe au suivant",
                    slotId);
        }

        // Reached when the slot list is empty or no slot qualifies; callers get a
        // SmartCardException, never a null keystore.
        logger.error("Aucun keystore contenant un certificat d'authentification valide n'a Ã©tÃ© trouvÃ© en parcourant les diffÃ©rents slots");
        throw new SmartCardException(
                "Aucun slot contenant un certificat d'authentification valide n'a Ã©tÃ© trouvÃ© en parcourant les diffÃ©rents slots");
    }

    /**
     * Vérifie si un keystore contient un certificat d'authentification valide
     * 
     * @param lks
     *            the keystore
     * @return true si un certificat valide d'authentification a été trouvé
     */
    private boolean hasAuthentCertificateValid(KeyStore lks) {
        // Returns false instead of throwing, so a faulty keystore only makes its own slot
        // ineligible.
        Enumeration<String> certifAliases;
        try {
            certifAliases = lks.aliases();
        } catch (KeyStoreException e) {
            logger.info(
                    "Une erreur s'est produite lors de la rÃ©cupÃ©ration des alias de certificat contenus par le keystore, le slot n'est donc pas Ã©ligible pour l'authentification",
                    e);
            return false;
        }

        while (certifAliases.hasMoreElements()) {
            String certifAlias = certifAliases.nextElement();
            logger.debug("RÃ©cupÃ©ration du certificat d'alias = {}", certifAlias);
            try {
                Certificate certif = lks.getCertificate(certifAlias);
                // Non-X.509 entries and aliases without a certificate, where getCertificate gives
                // null, are skipped.
                if (!(certif instanceof X509Certificate)) {
                    continue;
                }

                X509Certificate x509Certif = (X509Certificate) certif;
                // checkValidity lève une exception de type CertificateExpiredException / CertificateNotYetValidException
                x509Certif.checkValidity(new Date());
                // On vérifie ensuite si le certificat a l'usage de clé digitalSignature
                if (x509Certif.getKeyUsage() != null && x509Certif.getKeyUsage()[KeyUsageBit.digitalSignature.getIndex()]) {
                    // The certificate is valid today and has the digitalSignature bit; the first
                    // such certificate is enough.
                    logger.info("Le certificat d'alias {} et de DN {} est un certificat client d'authentification valide", certifAlias,
                            x509Certif.getSubjectDN());
                    return true;
                }
            } catch (KeyStoreException | CertificateExpiredException | CertificateNotYetValidException e) {
                // An expired or not-yet-valid certificate is logged and the next alias is checked.
                logger.info(
                        "Une erreur s'est produite lors de la vÃ©rification du certificat d'alias {}, il n'est donc pas Ã©ligible comme certificat client d'authentification",
                        certifAlias, e);
            }
        }

        logger.info("Aucun certificat client d'authentification valide identifiÃ©");
        return false;
    }

    /**
     * Fonction d'initialisation du provider PKCS11 à partir d'un slot de la librairie
     * 
     * @param slotId
     * @param slotIndex
     * @return le provider PKCS11 initialisé
     * @throws SmartCardException
     */
    private Provider initializePKCS11ProviderFromSlot(long slotId, long slotIndex) throws SmartCardException {

        // On define la configuration du provider SunPKCS11 avec le lien de la librairie dynamique
        String pathForPatchSunPKCS11 = "\"" + dynamicLibraryPath.replace("\\", "\\\\\\\\") + "\"";
        // Each backslash becomes four and the whole path is quoted, e.g. C:\p\x.dll gives
        // "C:\\\\p\\\\x.dll".
        StringBuilder config = new StringBuilder();
        // Every slot uses the same configuration name, so every provider created here gets the
        // same SunPKCS11 provider name.
        config.append("name=ActiveClientProvider\n");
        config.append("library=" + pathForPatchSunPKCS11 + "\n");
        // L'ancien middleware est configuré par identifiant de slot, les autres par index dans la liste des slots
        if (isOldMiddlewarePath) {
            config.append("slot = " + slotId + "\n");
        } else {
            config.append("slotListIndex = " + slotIndex + "\n");
        }

        // A configuration line is built either with the slot id or with the slot index, never
        // both.
        // On ajoute le provider PKCS11 à la liste des providers disponibles dans l'application
        Provider p = null;
        try {
            // Reads the configuration above; a bad library path or slot surfaces as
            // ProviderException and is wrapped in SmartCardException.
            p = Security.getProvider("SunPKCS11").configure("--" + config);
            // Appended at the lowest priority; loadKeystore asks this provider object for the
            // keystore directly.
            Security.addProvider(p);
        } catch (ProviderException e) {
            logger.error("Erreur lors de la crÃ©ation du provider SunPKCS11 pour le slot d'id {}", slotId, e);
            throw new SmartCardException("Erreur lors de la crÃ©ation du provider SunPKCS11", e);
        }
        return p;
    }

    /**
     * Fonction permettant le chargement du keystore PKCS11 (à condition qu'il y ait eu une configuration de provider qui ait été faite via @initializePKCS11ProviderFromSlot)
     * 
     * @param pkcs11
     * @param slotId
     * @param p
     * @return le keystore PKCS11
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws SmartCardException
     */
    private KeyStore loadKeystore(PKCS11 pkcs11, long slotId, Provider p)
            throws IOException, NoSuchAlgorithmException, CertificateException, SmartCardException {
        // on demande à la JVM de charger le keystore PKCS11
        int tries = 0;

        KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS11", p,
                new KeyStore.CallbackHandlerProtection(new PKCS11Callback(null, pkcs11, slotId)));

        // At most NB_MAX_TENTATIVE, i.e. 3, counted PIN errors; a PIN of invalid length is not
        // counted.
        while (tries < NB_MAX_TENTATIVE) {
            tries++;
            try {
                KeyStore lks = builder.getKeyStore();
                lks.load(null, null);
                // The first successful load ends the loop; the counter only matters on failure.
                return lks;
            } catch (KeyStoreException e) {
                // On catch l'exception et on examine le message afin de réagir en fonction.
                Throwable rootCause = ExceptionUtils.getRootCause(e);
                // Si on ne peut parser l'exception, on fonctionne comme à l'habitude, on la lance.
                if (!(rootCause instanceof PKCS11Exception)) {
                    logger.error("Erreur lors de la rÃ©cupÃ©ration du keystore");
                    throw new SmartCardException(e);
                }

                // Si l'exception est de type PKCS11, on switch sur le message de l'exception afin de personnaliser la suite.
                switch (rootCause.getMessage()) {
                case "CKR_PIN_INCORRECT":
                    // Le code CKR_PIN_INCORRECT signifie que l'on a rentré un mot de passe incorrect.
                    // Dans ce cas là, on effectue une nouvelle tentative.
                    logger.warn("essai nÂ°{}, PinCode incorrect", tries);
                    break;
                case "CKR_PIN_LEN_RANGE":
                    // Le code CKR_PIN_LEN_RANGE signifie que soit le code est trop court, soit il est trop long.
                    // Dans ce cas, on ne compte pas l'essai.
                    logger.warn("essai nÂ°{}, PinCode trop long ou trop court, essai non comptÃ©", tries);
                    tries--;
                    break;
                case "CKR_PIN_LOCKED":
                    // Le code CKR_PIN_LOCKED signifie que le PIN code est bloqué.

                    logger.warn(
                            "essai nÂ°{}, le token est bloquÃ©, il ne peut Ãªtre dÃ©vÃ©rouillÃ© par le PinCode, on affiche le message d'alerte",
                            tries);
                    // On crée la frame de type "message d'erreur"
                    ErrorMessageFrame frame = new ErrorMessageFrame(MSG_ALERTE_PIN_BLOQUE);
                    // Puis on l'ouvre.
                    frame.afficherFrame();

                    // Et on lance l'exception.
                    throw new SmartCardException(e);
                default:
                    // Toute autre erreur PKCS11 (carte retirée, ...) n'est pas une erreur de PIN : on la lance.
                    throw new SmartCardException(e);
                }
            }
        }

        logger.warn("Le nombre maximum de tentative a Ã©tÃ© atteint ({}), on affiche le message d'alerte", NB_MAX_TENTATIVE);

        // Si le nombre permis de tentatives est atteint, on crée une fenêtre d'erreur pour avertir l'utilisateur
        ErrorMessageFrame frame = new ErrorMessageFrame(MSG_ALERTE_NB_MAX_TENTATIVE);
        // Blocks until the user closes the modal alert; only then is the exception thrown.
        frame.afficherFrame();
        // Puis on renvoie une exception comme à chaque fois
        throw new SmartCardException("Nombre maximum de tentative en Ã©chec atteint (" + NB_MAX_TENTATIVE + ")");
    }

    // Chemin de la librairie dynamique PKCS11 pour la gestion de la carte SSL
    public void setGclibDllPath(String path) {
        logger.debug("Positionnement DLL gclib");
        // Must be set before the card is read; every reader checks it first and throws
        // EXCEPTION_LIBRARY_INCORRECT when ComedecLinkString.isEmpty reports it empty.
        dynamicLibraryPath = path;
    }

    public void setIsOldMiddlewarePath(boolean isOldPath) {
        logger.debug("SÃ©lÃ©ction du type de middleware");
        // Read on every slot pass, so it must be set before readKeyStoreFromSmartCard to take
        // effect.
        isOldMiddlewarePath = isOldPath;
    }

    /**
     * Also built into MSG_ALERTE_NB_MAX_TENTATIVE, which therefore reads "3 tentatives en erreur,
     * ...".
     */
    private static final int NB_MAX_TENTATIVE = 3;
    private static final String MSG_ALERTE_NB_MAX_TENTATIVE = NB_MAX_TENTATIVE
            + " tentatives en erreur, assurez-vous que le code pin de la carte n'est pas bloqué.";
    private static final String MSG_ALERTE_PIN_BLOQUE = "Le code pin de la carte est bloqué et ne peut être validé.";
}
