// Stand-in for the native library JPKIAuth_JNI64 and the IC card, on OpenSSL. Handles are pointers.
#include <jni.h>
#include <stdlib.h>
#include <openssl/x509.h>

#define F(r, n, ...) JNIEXPORT r JNICALL Java_jp_go_pelvevo_appli_JPKICryptAuthJNI_##n(JNIEnv *e, jobject o, __VA_ARGS__)

typedef struct { EVP_MD_CTX *c; const EVP_MD *md; unsigned char v[EVP_MAX_MD_SIZE]; unsigned int n; } HASH;
// カードの鍵と証明書
static EVP_PKEY *cardKey;
static X509 *rootCert, *userCert;

static jlong err(JNIEnv *e, const char *m) {
	jclass c = (*e)->FindClass(e, "jp/go/pelvevo/appli/JPKICryptAuthJNIException");
	(*e)->Throw(e, (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "(IILjava/lang/String;)V"), 1, 0, (*e)->NewStringUTF(e, m)));
	return 0;
}
static jbyteArray out(JNIEnv *e, const unsigned char *p, int n) {
	jbyteArray a = (*e)->NewByteArray(e, n);
	(*e)->SetByteArrayRegion(e, a, 0, n, (const jbyte *)p);
	return a;
}
static unsigned char *in(JNIEnv *e, jbyteArray a, long *n) {
	*n = (*e)->GetArrayLength(e, a);
	unsigned char *p = malloc(*n + 1);
	(*e)->GetByteArrayRegion(e, a, 0, *n, (jbyte *)p);
	return p;
}
// 証明書か公開鍵の DER
static jbyteArray der(JNIEnv *e, X509 *x, int pub) {
	unsigned char b[8192], *p = b;
	return out(e, b, pub ? i2d_PUBKEY(X509_get0_pubkey(x), &p) : i2d_X509(x, &p));
}
static void *parse(JNIEnv *e, jbyteArray a, int cert, const char *m) {
	long n;
	unsigned char *p = in(e, a, &n);
	const unsigned char *q = p;
	void *r = cert ? (void *)d2i_X509(NULL, &q, n) : (void *)d2i_PUBKEY(NULL, &q, n);
	free(p);
	return r ? r : (void *)err(e, m);
}
static HASH *value(HASH *h) {
	if (!h->n) EVP_DigestFinal_ex(h->c, h->v, &h->n);
	return h;
}
static X509 *mkcert(EVP_PKEY *pub, X509 *issuer, EVP_PKEY *signer) {
	X509 *x = X509_new();
	X509_gmtime_adj(X509_getm_notBefore(x), 0);
	X509_gmtime_adj(X509_getm_notAfter(x), 365L * 86400);
	X509_set_pubkey(x, pub);
	X509_NAME_add_entry_by_txt(X509_get_subject_name(x), "CN", MBSTRING_ASC, (const unsigned char *)(issuer ? "User" : "Root"), -1, -1, 0);
	X509_set_issuer_name(x, X509_get_subject_name(issuer ? issuer : x));
	X509_sign(x, signer, EVP_sha256());
	return x;
}
static void card(void) {
	if (cardKey) return;
	EVP_PKEY *rootKey = EVP_RSA_gen(2048);
	rootCert = mkcert(rootKey, NULL, rootKey);
	cardKey = EVP_RSA_gen(2048);
	userCert = mkcert(cardKey, rootCert, rootKey);
	EVP_PKEY_free(rootKey);
}
// PKCS#1 v1.5 の署名（n あり）・検証
static int pk(EVP_PKEY *k, HASH *h, unsigned char *s, size_t *n, long len) {
	EVP_PKEY_CTX *c = EVP_PKEY_CTX_new(k, NULL);
	value(h);
	int ok = c && (n ? EVP_PKEY_sign_init(c) : EVP_PKEY_verify_init(c)) > 0
			&& EVP_PKEY_CTX_set_signature_md(c, h->md) > 0
			&& (n ? EVP_PKEY_sign(c, s, n, h->v, h->n) : EVP_PKEY_verify(c, s, len, h->v, h->n)) == 1;
	EVP_PKEY_CTX_free(c);
	return ok;
}

F(jlong, cryptAcquireContext, jint dwFlags) {
	card();
	return (jlong)calloc(1, 1);
}
F(void, cryptReleaseContext, jlong hProv) {
	free((void *)hProv);
}
F(jlong, certCreateCertificateContextNative, jbyteArray bCert) {
	return (jlong)parse(e, bCert, 1, "certCreateCertificateContext:引数<bCert>が不正です。");
}
F(void, certFreeCertificateContextNative, jlong hCert) {
	X509_free((X509 *)hCert);
}
F(jbyteArray, certGetPublicKeyInfoNative, jlong hCert) {
	return der(e, (X509 *)hCert, 1);
}
F(jlong, cryptImportPublicKey, jlong hProv, jbyteArray bPubKey) {
	return (jlong)parse(e, bPubKey, 0, "cryptImportPublicKey:引数<bPubKey>が不正です。");
}
F(jlong, cryptGetUserKey, jlong hProv) {
	EVP_PKEY_up_ref(cardKey);
	return (jlong)cardKey;
}
F(void, cryptDestroyKey, jlong hKey) {
	EVP_PKEY_free((EVP_PKEY *)hKey);
}
F(jbyteArray, cryptGetCertificateValue, jlong hKey) {
	return der(e, userCert, 0);
}
F(jbyteArray, cryptGetRootCertificateValue, jlong hKey) {
	return der(e, rootCert, 0);
}
F(jlong, cryptCreateHash, jlong hProv, jint HashAlg) {
	const EVP_MD *md = HashAlg == (4 | (4 << 13)) ? EVP_sha1() : HashAlg == (12 | (4 << 13)) ? EVP_sha256() : NULL;
	if (!md) return err(e, "cryptCreateHash:引数<HashAlg>が不正です。");
	HASH *h = calloc(1, sizeof(HASH));
	h->md = md;
	h->c = EVP_MD_CTX_new();
	EVP_DigestInit_ex(h->c, md, NULL);
	return (jlong)h;
}
F(void, cryptHashData, jlong hHash, jbyteArray data) {
	long n;
	unsigned char *p = in(e, data, &n);
	EVP_DigestUpdate(((HASH *)hHash)->c, p, n);
	free(p);
}
F(jbyteArray, cryptGetHashValue, jlong hHash) {
	HASH *h = value((HASH *)hHash);
	return out(e, h->v, h->n);
}
F(void, cryptSetHashValue, jlong hHash, jbyteArray byte_hashValue) {
	HASH *h = (HASH *)hHash;
	jsize n = (*e)->GetArrayLength(e, byte_hashValue);
	// 長さ違いは署名で拒まれる
	(*e)->GetByteArrayRegion(e, byte_hashValue, 0, h->n = n < EVP_MAX_MD_SIZE ? n : EVP_MAX_MD_SIZE, (jbyte *)h->v);
}
F(jbyteArray, cryptSignHash, jlong hHash) {
	unsigned char s[1024];
	size_t n = sizeof s;
	return pk(cardKey, (HASH *)hHash, s, &n, 0) ? out(e, s, n) : (err(e, "cryptSignHash:署名に失敗しました。"), NULL);
}
F(void, cryptDestroyHash, jlong hHash) {
	EVP_MD_CTX_free(((HASH *)hHash)->c);
	free((void *)hHash);
}
F(jboolean, cryptVerifySignature, jlong hHash, jbyteArray bSig, jlong hPubKey) {
	long n;
	unsigned char *s = in(e, bSig, &n);
	int ok = pk((EVP_PKEY *)hPubKey, (HASH *)hHash, s, NULL, n);
	free(s);
	return ok;
}
