package net.drarimex.comedec.comedeclink.utils;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * Singleton d'accès au fichier de log de l'application.
 */
public class ComedecLinkLog {

    /**
     * Nom de l'appender fichier déclaré dans log4j2.xml, qu'aucun logger n'y référence : chaque classe
     * l'ajoute elle-même à son logger.
     */
    private static final String FILE_APPENDER = "ComedecLinkFile";

    private static ComedecLinkLog instance = null;

    public static synchronized ComedecLinkLog getInstance() {
        if (instance == null) {
            instance = new ComedecLinkLog();
        }
        return instance;
    }

    /**
     * @return l'appender démarré qui écrit le fichier de log de l'application
     */
    public Appender getFileAppender() {
        return LoggerContext.getContext(false).getConfiguration().getAppender(FILE_APPENDER);
    }
}
