package net.drarimex.comedec.comedeclink.utils;

/**
 * Utilitaires sur les chaînes de caractères.
 */
public final class ComedecLinkString {

    private ComedecLinkString() {
    }

    /**
     * @param str
     * @return true si la chaîne est nulle ou vide
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
