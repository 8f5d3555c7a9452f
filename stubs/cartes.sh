#!/usr/bin/env bash
# Remplaçant de la carte à puce et de son middleware : fabrique deux cartes SoftHSM2 (PIN 1234).
#   CARTE-VALIDE  : un certificat valide aujourd'hui, usage de clé digitalSignature (alias authent)
#   CARTE-EXPIREE : un certificat digitalSignature expiré (alias expire), un certificat valide
#                   keyEncipherment (alias chiffrement) et un certificat valide d'authentification
#                   client sans extension d'usage de clé (alias sansusage)
# et construit DOSSIER/libancien_middleware.so, le remplaçant de l'ancien middleware (ancien_middleware.c).
# Usage : bash stubs/cartes.sh DOSSIER, puis export SOFTHSM2_CONF=DOSSIER/softhsm2.conf
set -euo pipefail
dossier=$(mkdir -p "$1" && cd "$1" && pwd)
rm -rf "$dossier/tokens" && mkdir -p "$dossier/tokens"
echo "directories.tokendir = $dossier/tokens" > "$dossier/softhsm2.conf"
export SOFTHSM2_CONF="$dossier/softhsm2.conf"

# carte LABEL : initialise une carte et écrit la configuration SunPKCS11 de son slot
carte() {
	slot=$(softhsm2-util --init-token --free --label "$1" --pin 1234 --so-pin 5678 | sed -n 's/.*reassigned to slot \([0-9]*\).*/\1/p')
	printf 'name=%s\nlibrary=/usr/lib/softhsm/libsofthsm2.so\nslot=%s\n' "$1" "$slot" > "$dossier/$1.cfg"
}
# certificat LABEL ALIAS EXTENSION [options keytool] : génère une clé et son certificat sur la carte
certificat() {
	keytool -genkeypair -alias "$2" -keyalg RSA -keysize 2048 -dname "CN=$2" -ext "$3" "${@:4}" \
		-keystore NONE -storetype PKCS11 -addprovider SunPKCS11 -providerArg "$dossier/$1.cfg" -storepass 1234
}
carte CARTE-VALIDE
certificat CARTE-VALIDE authent KeyUsage=digitalSignature
carte CARTE-EXPIREE
certificat CARTE-EXPIREE expire KeyUsage=digitalSignature -startdate -2y -validity 30
certificat CARTE-EXPIREE chiffrement KeyUsage=keyEncipherment
certificat CARTE-EXPIREE sansusage ExtendedKeyUsage=clientAuth

gcc -shared -fPIC -Wall $(pkg-config --cflags p11-kit-1) -o "$dossier/libancien_middleware.so" "$(dirname "$0")/ancien_middleware.c" -ldl
