/*
 * Remplaçant de l'ancien middleware de la carte, dont le lecteur a son propre clavier : module PKCS#11
 * qui passe chaque appel à SoftHSM2, sauf :
 * - C_GetTokenInfo ajoute CKF_PROTECTED_AUTHENTICATION_PATH aux drapeaux du jeton (le PIN est tapé sur
 *   le clavier du lecteur), si bien que SunPKCS11 se connecte avec un PIN NULL ;
 * - C_Login sans PIN se connecte avec le PIN tapé sur le lecteur, lu dans la variable d'environnement
 *   PIN_LECTEUR.
 * Construit par stubs/cartes.sh (gcc, en-tête PKCS#11 de libp11-kit-dev).
 */
#include <dlfcn.h>
#include <stdlib.h>
#include <string.h>
#include <p11-kit/pkcs11.h>

static CK_FUNCTION_LIST fonctions;
static CK_FUNCTION_LIST_PTR softhsm = NULL;

static CK_RV getTokenInfo(CK_SLOT_ID slot, CK_TOKEN_INFO_PTR info)
{
	CK_RV rv = softhsm->C_GetTokenInfo(slot, info);
	if (rv == CKR_OK)
		info->flags |= CKF_PROTECTED_AUTHENTICATION_PATH;
	return rv;
}

static CK_RV login(CK_SESSION_HANDLE session, CK_USER_TYPE type, CK_UTF8CHAR_PTR pin, CK_ULONG longueur)
{
	if (pin == NULL) {
		const char *pinLecteur = getenv("PIN_LECTEUR");
		if (pinLecteur == NULL)
			return CKR_PIN_INCORRECT;
		pin = (CK_UTF8CHAR_PTR) pinLecteur;
		longueur = strlen(pinLecteur);
	}
	return softhsm->C_Login(session, type, pin, longueur);
}

CK_RV C_GetFunctionList(CK_FUNCTION_LIST_PTR_PTR liste)
{
	if (softhsm == NULL) {
		void *module = dlopen("/usr/lib/softhsm/libsofthsm2.so", RTLD_NOW);
		CK_C_GetFunctionList getFunctionList = module ? (CK_C_GetFunctionList) dlsym(module, "C_GetFunctionList") : NULL;
		if (getFunctionList == NULL || getFunctionList(&softhsm) != CKR_OK)
			return CKR_GENERAL_ERROR;
		fonctions = *softhsm;
		fonctions.C_GetTokenInfo = getTokenInfo;
		fonctions.C_Login = login;
	}
	*liste = &fonctions;
	return CKR_OK;
}
