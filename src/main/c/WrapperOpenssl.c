/*
 * Librairie native WrapperOpenssl : signature SHA1withRSA (PKCS#1 v1.5) par la libcrypto d'OpenSSL,
 * appelee par svc.common.crypto.WrapperOpenssl (JNI).
 * Les entiers arrivent comme BigInteger.toByteArray() les donne (big-endian, complement a deux).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/crypto.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/bn.h>
#include <openssl/core_names.h>
#include <openssl/param_build.h>

/* Copie d'un tableau Java ; NULL si le tableau est null ou vide (len recoit la longueur). */
static unsigned char *copyArray(JNIEnv *env, jbyteArray a, jsize *len)
{
    unsigned char *buf;
    if (a == NULL)
        return NULL;
    *len = (*env)->GetArrayLength(env, a);
    if (*len <= 0)
        return NULL;
    buf = malloc((size_t)*len);
    if (buf != NULL)
        (*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *)buf);
    return buf;
}

/* Entier positif d'un tableau Java ; NULL si absent ou negatif. */
static BIGNUM *toBN(JNIEnv *env, jbyteArray a)
{
    jsize len = 0;
    BIGNUM *bn = NULL;
    unsigned char *buf = copyArray(env, a, &len);
    if (buf == NULL)
        return NULL;
    if ((buf[0] & 0x80) == 0)
        bn = BN_bin2bn(buf, len, NULL);
    free(buf);
    return bn;
}

/* Cle RSA depuis ses composantes (names/values, count entrees) ; NULL en cas d'echec. */
static EVP_PKEY *makeKey(JNIEnv *env, const char **names, jbyteArray *values, int count, int selection)
{
    BIGNUM *bn[8] = { NULL };
    OSSL_PARAM_BLD *bld = OSSL_PARAM_BLD_new();
    OSSL_PARAM *params = NULL;
    EVP_PKEY_CTX *ctx = NULL;
    EVP_PKEY *pkey = NULL;
    int i, ok = bld != NULL;

    for (i = 0; ok && i < count; i++) {
        bn[i] = toBN(env, values[i]);
        ok = bn[i] != NULL && OSSL_PARAM_BLD_push_BN(bld, names[i], bn[i]);
    }
    if (ok)
        params = OSSL_PARAM_BLD_to_param(bld);
    if (params != NULL)
        ctx = EVP_PKEY_CTX_new_from_name(NULL, "RSA", NULL);
    if (ctx == NULL || EVP_PKEY_fromdata_init(ctx) <= 0
        || EVP_PKEY_fromdata(ctx, &pkey, selection, params) <= 0)
        pkey = NULL;

    EVP_PKEY_CTX_free(ctx);
    OSSL_PARAM_free(params);
    OSSL_PARAM_BLD_free(bld);
    for (i = 0; i < count; i++)
        BN_free(bn[i]);
    return pkey;
}

JNIEXPORT jstring JNICALL Java_svc_common_crypto_WrapperOpenssl_printTest(JNIEnv *env, jclass cls)
{
    char line[256];
    snprintf(line, sizeof(line), "WrapperOpenssl: librairie native chargee (%s)",
             OpenSSL_version(OPENSSL_VERSION));
    return (*env)->NewStringUTF(env, line);
}

/* Arguments dans l'ordre de SignatureSha1WithRsa : n, e, d, p, q, dmp1, dmq1, iqmp, data, signature.
 * Retourne la longueur de la signature ecrite dans le tableau signature, 0 en cas d'echec. */
JNIEXPORT jint JNICALL Java_svc_common_crypto_WrapperOpenssl_signSHA1withRSA(JNIEnv *env, jclass cls,
    jbyteArray n, jbyteArray e, jbyteArray d, jbyteArray p, jbyteArray q,
    jbyteArray dmp1, jbyteArray dmq1, jbyteArray iqmp, jbyteArray data, jbyteArray signature)
{
    const char *names[8] = { OSSL_PKEY_PARAM_RSA_N, OSSL_PKEY_PARAM_RSA_E, OSSL_PKEY_PARAM_RSA_D,
        OSSL_PKEY_PARAM_RSA_FACTOR1, OSSL_PKEY_PARAM_RSA_FACTOR2, OSSL_PKEY_PARAM_RSA_EXPONENT1,
        OSSL_PKEY_PARAM_RSA_EXPONENT2, OSSL_PKEY_PARAM_RSA_COEFFICIENT1 };
    jbyteArray values[8] = { n, e, d, p, q, dmp1, dmq1, iqmp };
    EVP_PKEY *pkey;
    EVP_MD_CTX *md = NULL;
    unsigned char *msg = NULL, *sig = NULL;
    jsize msgLen = 0, bufLen;
    size_t sigLen = 0;
    jint result = 0;

    if (data == NULL || signature == NULL)
        return 0;
    bufLen = (*env)->GetArrayLength(env, signature);
    pkey = makeKey(env, names, values, 8, EVP_PKEY_KEYPAIR);
    if (pkey == NULL)
        goto end;
    /* la signature RSA a la taille du module : elle doit tenir dans le tableau Java */
    if (EVP_PKEY_get_size(pkey) <= 0 || EVP_PKEY_get_size(pkey) > bufLen)
        goto end;
    msgLen = (*env)->GetArrayLength(env, data);
    msg = malloc(msgLen > 0 ? (size_t)msgLen : 1);
    sigLen = (size_t)EVP_PKEY_get_size(pkey);
    sig = malloc(sigLen);
    md = EVP_MD_CTX_new();
    if (msg == NULL || sig == NULL || md == NULL)
        goto end;
    (*env)->GetByteArrayRegion(env, data, 0, msgLen, (jbyte *)msg);
    if (EVP_DigestSignInit(md, NULL, EVP_sha1(), NULL, pkey) == 1
        && EVP_DigestSign(md, sig, &sigLen, msg, (size_t)msgLen) == 1
        && sigLen <= (size_t)bufLen) {
        (*env)->SetByteArrayRegion(env, signature, 0, (jsize)sigLen, (jbyte *)sig);
        result = (jint)sigLen;
    }
end:
    EVP_MD_CTX_free(md);
    EVP_PKEY_free(pkey);
    free(msg);
    free(sig);
    ERR_clear_error();
    return result;
}

/* Arguments : n, e, data, signature. Retourne 1 signature valide, 0 invalide, negatif en erreur. */
JNIEXPORT jint JNICALL Java_svc_common_crypto_WrapperOpenssl_verifySHA1withRSA(JNIEnv *env, jclass cls,
    jbyteArray n, jbyteArray e, jbyteArray data, jbyteArray signature)
{
    const char *names[2] = { OSSL_PKEY_PARAM_RSA_N, OSSL_PKEY_PARAM_RSA_E };
    jbyteArray values[2] = { n, e };
    EVP_PKEY *pkey;
    EVP_MD_CTX *md = NULL;
    unsigned char *msg = NULL, *sig = NULL;
    jsize msgLen = 0, sigLen = 0;
    jint result = -1;

    if (data == NULL || signature == NULL)
        return -1;
    pkey = makeKey(env, names, values, 2, EVP_PKEY_PUBLIC_KEY);
    if (pkey == NULL)
        goto end;
    msgLen = (*env)->GetArrayLength(env, data);
    msg = malloc(msgLen > 0 ? (size_t)msgLen : 1);
    md = EVP_MD_CTX_new();
    if (msg == NULL || md == NULL || EVP_DigestVerifyInit(md, NULL, EVP_sha1(), NULL, pkey) != 1)
        goto end;
    (*env)->GetByteArrayRegion(env, data, 0, msgLen, (jbyte *)msg);
    sig = copyArray(env, signature, &sigLen);
    if (sig == NULL) {
        result = 0;
        goto end;
    }
    result = EVP_DigestVerify(md, sig, (size_t)sigLen, msg, (size_t)msgLen) == 1 ? 1 : 0;
end:
    EVP_MD_CTX_free(md);
    EVP_PKEY_free(pkey);
    free(msg);
    free(sig);
    ERR_clear_error();
    return result;
}
