/* Stand-in for JNISign, the native library of ValriNix.Signer (Windows certificate stores, and signing with the
 * eID card), which can't be had here. The card's keys: $EID_CARD/<type>.pem holds the certificate and the private
 * key of that type (NR, AUTH). The certificate store named N is the folder $EID_STORES/N. Signatures are PKCS#7
 * SignedData, made by OpenSSL's CMS, answered in base64; a failure answers a text that holds ERROR. */
#include <jni.h>
#include <dirent.h>
#include <dlfcn.h>
#include <errno.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include <openssl/cms.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/sha.h>

#define STORES 16

static const char *card_types[] = {"NR", "AUTH"};

/* Open stores by handle; stores[0].error is the error of the last open that failed. */
static struct { DIR *dir; char path[PATH_MAX]; char error[2 * PATH_MAX]; } stores[STORES];

static jbyteArray bytes(JNIEnv *env, const void *data, int length)
{
    jbyteArray array = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, array, 0, length, data);
    return array;
}

static jbyteArray error_text(JNIEnv *env, const char *reason)
{
    char text[512];
    snprintf(text, sizeof text, "ERROR: %s", reason);
    return bytes(env, text, strlen(text));
}

static jbyteArray openssl_error(JNIEnv *env)
{
    char reason[256];
    ERR_error_string_n(ERR_get_error(), reason, sizeof reason);
    return error_text(env, reason);
}

/* The card's certificate of a type, and its private key where key isn't NULL; NULL where there is none. */
static X509 *card_cert(const char *type, EVP_PKEY **key)
{
    char path[PATH_MAX];
    const char *card = getenv("EID_CARD");
    if (card == NULL)
        return NULL;
    snprintf(path, sizeof path, "%s/%s.pem", card, type);
    FILE *file = fopen(path, "r");
    if (file == NULL)
        return NULL;
    X509 *cert = PEM_read_X509(file, NULL, NULL, NULL);
    if (key != NULL) {
        rewind(file);
        *key = PEM_read_PrivateKey(file, NULL, NULL, NULL);
    }
    fclose(file);
    return cert;
}

static X509 *card_cert_named(JNIEnv *env, jstring type, EVP_PKEY **key)
{
    if (type == NULL)
        return NULL;
    const char *name = (*env)->GetStringUTFChars(env, type, NULL);
    X509 *cert = card_cert(name, key);
    (*env)->ReleaseStringUTFChars(env, type, name);
    return cert;
}

/* The DER of a certificate, which it frees. */
static jbyteArray cert_der(JNIEnv *env, X509 *cert)
{
    unsigned char *der = NULL;
    jbyteArray result = bytes(env, der, i2d_X509(cert, &der));
    OPENSSL_free(der);
    X509_free(cert);
    return result;
}

/* The card's certificate equal to the DER given, with its private key; NULL where the card has none. */
static X509 *card_cert_of(JNIEnv *env, jbyteArray der, EVP_PKEY **key)
{
    X509 *found = NULL;
    if (der == NULL)
        return NULL;
    jsize length = (*env)->GetArrayLength(env, der);
    jbyte *given = (*env)->GetByteArrayElements(env, der, NULL);
    for (size_t i = 0; i < sizeof card_types / sizeof *card_types && found == NULL; i++) {
        X509 *cert = card_cert(card_types[i], key);
        unsigned char *own = NULL;
        if (cert != NULL && i2d_X509(cert, &own) == length && memcmp(own, given, length) == 0)
            found = cert;
        else {
            X509_free(cert);
            EVP_PKEY_free(*key);
            *key = NULL;
        }
        OPENSSL_free(own);
    }
    (*env)->ReleaseByteArrayElements(env, der, given, JNI_ABORT);
    return found;
}

static jbyteArray base64(JNIEnv *env, CMS_ContentInfo *cms)
{
    unsigned char *der = NULL;
    int length = i2d_CMS_ContentInfo(cms, &der);
    unsigned char *text = malloc(4 * ((length + 2) / 3) + 1);
    jbyteArray result = bytes(env, text, EVP_EncodeBlock(text, der, length));
    free(text);
    OPENSSL_free(der);
    return result;
}

/* A PKCS#7 SignedData of msg, content included, by cert and key, which it frees. The message's bytes are its
 * ISO-8859-1 encoding, the one that the applet's XML declares. */
static jbyteArray sign(JNIEnv *env, jstring msg, X509 *cert, EVP_PKEY *key)
{
    jbyteArray result;
    if (msg == NULL || cert == NULL || key == NULL)
        result = error_text(env, "no message, or no card with that certificate and its key");
    else {
        jsize length = (*env)->GetStringLength(env, msg);
        const jchar *chars = (*env)->GetStringChars(env, msg, NULL);
        char *latin1 = malloc(length + 1);
        for (jsize i = 0; i < length; i++)
            latin1[i] = chars[i] < 256 ? chars[i] : '?';
        (*env)->ReleaseStringChars(env, msg, chars);
        BIO *content = BIO_new_mem_buf(latin1, length);
        CMS_ContentInfo *cms = CMS_sign(cert, key, NULL, content, CMS_BINARY);
        result = cms != NULL ? base64(env, cms) : openssl_error(env);
        CMS_ContentInfo_free(cms);
        BIO_free(content);
        free(latin1);
    }
    X509_free(cert);
    EVP_PKEY_free(key);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_ValriNix_Signer_nativeSignPKCS7(JNIEnv *env, jclass cls, jint handle, jstring msg,
        jbyteArray certificate)
{
    EVP_PKEY *key = NULL;
    X509 *cert = card_cert_of(env, certificate, &key);
    return sign(env, msg, cert, key);
}

JNIEXPORT jbyteArray JNICALL Java_ValriNix_Signer_nativeSignPKCS72(JNIEnv *env, jclass cls, jint handle, jstring msg,
        jstring type)
{
    EVP_PKEY *key = NULL;
    X509 *cert = card_cert_named(env, type, &key);
    return sign(env, msg, cert, key);
}

JNIEXPORT jbyteArray JNICALL Java_ValriNix_Signer_nativeCoSignPKCS7(JNIEnv *env, jclass cls, jint handle, jstring msg,
        jbyteArray certificate)
{
    EVP_PKEY *key = NULL;
    X509 *cert = card_cert_of(env, certificate, &key);
    CMS_ContentInfo *cms = NULL;
    if (msg != NULL) {
        const char *text = (*env)->GetStringUTFChars(env, msg, NULL);
        unsigned char *der = malloc(strlen(text) + 1);
        const unsigned char *next = der;
        int length = EVP_DecodeBlock(der, (const unsigned char *)text, strlen(text));
        if (length > 0)
            cms = d2i_CMS_ContentInfo(NULL, &next, length);
        free(der);
        (*env)->ReleaseStringUTFChars(env, msg, text);
    }
    jbyteArray result;
    if (cert == NULL || key == NULL)
        result = error_text(env, "no card with that certificate and its key");
    else if (cms == NULL)
        result = error_text(env, "the message is no PKCS#7 in base64");
    else if (CMS_add1_signer(cms, cert, key, NULL, CMS_BINARY | CMS_REUSE_DIGEST) == NULL)
        result = openssl_error(env);
    else
        result = base64(env, cms);
    CMS_ContentInfo_free(cms);
    X509_free(cert);
    EVP_PKEY_free(key);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_ValriNix_Signer_nativeGetCertificate(JNIEnv *env, jclass cls, jstring type)
{
    X509 *cert = card_cert_named(env, type, NULL);
    return cert != NULL ? cert_der(env, cert) : NULL;
}

/* The folder of the store named name, in path; 0 where EID_STORES isn't set. */
static int store_path(JNIEnv *env, jstring name, char *path)
{
    const char *root = getenv("EID_STORES");
    if (root == NULL || name == NULL)
        return 0;
    const char *store = (*env)->GetStringUTFChars(env, name, NULL);
    snprintf(path, PATH_MAX, "%s/%s", root, store);
    (*env)->ReleaseStringUTFChars(env, name, store);
    return 1;
}

JNIEXPORT jint JNICALL Java_ValriNix_Signer_nativeOpenCertificateStore(JNIEnv *env, jclass cls, jstring name)
{
    int handle = 1;
    while (handle < STORES && stores[handle].dir != NULL)
        handle++;
    if (handle == STORES)
        strcpy(stores[0].error, "too many open stores");
    else if (!store_path(env, name, stores[handle].path))
        strcpy(stores[0].error, "no store name, or EID_STORES is not set");
    else if ((stores[handle].dir = opendir(stores[handle].path)) == NULL)
        snprintf(stores[0].error, sizeof stores[0].error, "%s: %s", stores[handle].path, strerror(errno));
    else {
        stores[handle].error[0] = '\0';
        return handle;
    }
    return 0;
}

static int is_open(jint handle)
{
    return handle > 0 && handle < STORES && stores[handle].dir != NULL;
}

JNIEXPORT jint JNICALL Java_ValriNix_Signer_nativeCloseCertificateStore(JNIEnv *env, jclass cls, jint handle)
{
    if (!is_open(handle))
        return 1;
    closedir(stores[handle].dir);
    stores[handle].dir = NULL;
    return 0;
}

JNIEXPORT jbyteArray JNICALL Java_ValriNix_Signer_nativeGetNextCertificate(JNIEnv *env, jclass cls, jint handle)
{
    struct dirent *entry;
    if (!is_open(handle))
        return NULL;
    while ((entry = readdir(stores[handle].dir)) != NULL) {
        char path[PATH_MAX + NAME_MAX + 2];
        if (entry->d_name[0] == '.')
            continue;
        snprintf(path, sizeof path, "%s/%s", stores[handle].path, entry->d_name);
        FILE *file = fopen(path, "rb");
        X509 *cert = file != NULL ? d2i_X509_fp(file, NULL) : NULL;
        if (file != NULL)
            fclose(file);
        if (cert == NULL) {
            snprintf(stores[handle].error, sizeof stores[handle].error, "%s: no certificate", path);
            continue;
        }
        return cert_der(env, cert);
    }
    return NULL;
}

JNIEXPORT jstring JNICALL Java_ValriNix_Signer_nativeGetLastError(JNIEnv *env, jclass cls, jint handle)
{
    return (*env)->NewStringUTF(env, handle >= 0 && handle < STORES ? stores[handle].error : "");
}

/* Appends to a store's path the file under which a card certificate is filed: <card serial>-<SHA-1 of the
 * certificate>.der, in hex; 0 where either is missing. */
static int filed_path(JNIEnv *env, char *path, jbyteArray serial, jbyteArray certificate)
{
    unsigned char digest[SHA_DIGEST_LENGTH];
    if (serial == NULL || certificate == NULL)
        return 0;
    jsize length = (*env)->GetArrayLength(env, certificate);
    jbyte *der = (*env)->GetByteArrayElements(env, certificate, NULL);
    SHA1((unsigned char *)der, length, digest);
    (*env)->ReleaseByteArrayElements(env, certificate, der, JNI_ABORT);
    jsize serial_length = (*env)->GetArrayLength(env, serial);
    jbyte *serial_bytes = (*env)->GetByteArrayElements(env, serial, NULL);
    size_t end = strlen(path);
    end += snprintf(path + end, PATH_MAX - end, "/");
    for (jsize i = 0; i < serial_length && end < PATH_MAX - 64; i++)
        end += sprintf(path + end, "%02x", serial_bytes[i] & 0xff);
    (*env)->ReleaseByteArrayElements(env, serial, serial_bytes, JNI_ABORT);
    end += sprintf(path + end, "-");
    for (int i = 0; i < SHA_DIGEST_LENGTH; i++)
        end += sprintf(path + end, "%02x", digest[i]);
    strcpy(path + end, ".der");
    return 1;
}

JNIEXPORT jint JNICALL Java_ValriNix_Signer_nativeImportEidCertsFromCard(JNIEnv *env, jclass cls, jstring name,
        jbyteArray serial, jbyteArray certificate)
{
    char path[PATH_MAX];
    if (!store_path(env, name, path))
        return 1;
    mkdir(getenv("EID_STORES"), 0755);
    mkdir(path, 0755);
    if (!filed_path(env, path, serial, certificate))
        return 1;
    FILE *file = fopen(path, "wb");
    if (file == NULL)
        return 1;
    jsize length = (*env)->GetArrayLength(env, certificate);
    jbyte *der = (*env)->GetByteArrayElements(env, certificate, NULL);
    int written = fwrite(der, 1, length, file) == (size_t)length;
    (*env)->ReleaseByteArrayElements(env, certificate, der, JNI_ABORT);
    return fclose(file) == 0 && written ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_ValriNix_Signer_nativeRemoveImportedEidCerts(JNIEnv *env, jclass cls, jstring name,
        jbyteArray serial, jbyteArray certificate)
{
    char path[PATH_MAX];
    return store_path(env, name, path) && filed_path(env, path, serial, certificate) && unlink(path) == 0 ? 0 : 1;
}

JNIEXPORT jstring JNICALL Java_ValriNix_Signer_nativeGetMWVersion(JNIEnv *env, jclass cls, jstring path)
{
    void *library = NULL;
    if (path != NULL) {
        const char *file = (*env)->GetStringUTFChars(env, path, NULL);
        library = dlopen(file, RTLD_NOW | RTLD_LOCAL);
        (*env)->ReleaseStringUTFChars(env, path, file);
    }
    const char *version = library != NULL ? dlsym(library, "eidlib_version") : NULL;
    jstring result = (*env)->NewStringUTF(env, version != NULL ? version : "");
    if (library != NULL)
        dlclose(library);
    return result;
}
