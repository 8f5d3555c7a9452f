package net.drarimex.comedec.comedeclink.utils.certificate;

/**
 * Bits de l'extension KeyUsage d'un certificat X.509, par leur position dans le tableau rendu par
 * X509Certificate.getKeyUsage().
 */
public enum KeyUsageBit {

    digitalSignature(0);

    private final int index;

    KeyUsageBit(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
