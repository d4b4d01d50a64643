/*
 * Wraps a native library's cryptographic provider, certificate, key, hash and signature operations
 * as Java methods, passing native handles around as long values. Creating an instance loads that
 * library, so this must happen before any native method is called. Certificate handles made by
 * certCreateCertificateContext are recorded in a per-instance table. certFreeCertificateContext
 * and certGetPublicKeyInfo reject any handle missing from that table, and freeing removes the
 * handle. Provider, key and hash handles go straight to native code with no such check.
 */
package jp.go.pelvevo.appli;

import java.util.Hashtable;

public class JPKICryptAuthJNI {
	/**
	 * 4 << 13 is 32768, so this value is 4 | 32768 = 32772.
	 */
	public final static int JPKI_CALG_SHA1      = (4 | (4 << 13));
	/**
	 * Same high part as the SHA1 constant: 12 | 32768 = 32780.
	 */
	public final static int JPKI_CALG_SHA_256   = (12 | (4 << 13));
	/**
	 * Doesn't fit a positive int, so its value is -268435456.
	 */
	public final static int JPKI_VERIFYCONTEXT  = 0xF0000000;
	// 証明書ハンドルの種別を記録する
	Hashtable<Long, String> m_hashTable;
	/**
	 * If the library is not on java.library.path, loadLibrary throws UnsatisfiedLinkError and no
	 * instance is created.
	 */
	public JPKICryptAuthJNI() {
		//DLL JPKIAuth_JNI64 をロードする。
		System.loadLibrary("JPKIAuth_JNI64");
		// The table is per instance, so a certificate handle is only accepted by the object that
		// created it.
		m_hashTable = new Hashtable<Long, String>();
	}

	//JPKIAuth_JNI64 で定義されているnativeメソッド
	//	HCRYPTPROV cryptAcquireContext(DWORD dwFlags)
	public native long cryptAcquireContext(int dwFlags) throws JPKICryptAuthJNIException;
	//	void cryptReleaseContext(HCRYPTPROV hProv)
	public native void cryptReleaseContext(long hProv) throws JPKICryptAuthJNIException;
	//  HCERTIFICATE certCreateCertificateContext(byte[] bCert)
	public long certCreateCertificateContext(byte[] bCert) throws JPKICryptAuthJNIException {
		long hCert = certCreateCertificateContextNative(bCert);
		// Recording the handle is what lets the free and public-key methods accept it later.
		this.m_hashTable.put(new Long(hCert), "hCert");
		return hCert;
	}
	private native long certCreateCertificateContextNative(byte[] bCert) throws JPKICryptAuthJNIException;
	//  void certFreeCertificateContext(HCERTIFICATE hCert)
	public void certFreeCertificateContext(long hCert) throws JPKICryptAuthJNIException {
		String hCertType = this.m_hashTable.get(new Long(hCert));
		// Only handles still recorded as "hCert" pass; an unknown or already freed handle gets
		// error code 1 without reaching native code.
		if(hCertType == null || hCertType != "hCert") {
			throw new JPKICryptAuthJNIException(1, 0, "certFreeCertificateContext:引数<hCert>が不正です。");
		}
		certFreeCertificateContextNative(hCert);
		// The entry is removed only after the native free returns, so if that call throws, the
		// handle stays recorded.
		this.m_hashTable.remove(new Long(hCert));
	}
	private native void certFreeCertificateContextNative(long hCert) throws JPKICryptAuthJNIException;
	//  byte[] certGetPublicKeyInfo(HCERTIFICATE hCert)
	public byte[] certGetPublicKeyInfo(long hCert) throws JPKICryptAuthJNIException {
		String hCertType = this.m_hashTable.get(new Long(hCert));
		// Same check as the free method; the handle stays recorded after this call.
		if(hCertType == null || hCertType != "hCert") {
			throw new JPKICryptAuthJNIException(1, 0, "certFreeCertificateContext:引数<hCert>が不正です。");
		}
		return certGetPublicKeyInfoNative(hCert);
	}
	private native byte[] certGetPublicKeyInfoNative(long hCert) throws JPKICryptAuthJNIException;
	//  HCRYPTKEY cryptImportPublicKey(HCRYPTPROV hProv, byte[] bPubKey)
	public native long cryptImportPublicKey(long hProv, byte[] bPubKey) throws JPKICryptAuthJNIException;
	//  HCRYPTKEY cryptGetUserKey(HCRYPTPROV hProv)
	public native long cryptGetUserKey(long hProv) throws JPKICryptAuthJNIException;
	//  void cryptDestroyKey(HKEY hKey)
	public native void cryptDestroyKey(long hKey) throws JPKICryptAuthJNIException;
	//  byte[] cryptGetCertificateValue(HKEY hKey)
	public native byte[] cryptGetCertificateValue(long hKey) throws JPKICryptAuthJNIException;
	//  byte[] cryptGetRootCertificateValue(HKEY hKey)
	public native byte[] cryptGetRootCertificateValue(long hKey) throws JPKICryptAuthJNIException;
	//  HCRYPTHASH cryptCreateHash(HCRYPTPROV hProv)
	public long cryptCreateHash(long hProv) throws JPKICryptAuthJNIException {
		// Uses the SHA1 constant (32772) when no algorithm is given.
		return cryptCreateHash(hProv, JPKICryptAuthJNI.JPKI_CALG_SHA1);
	}
	//  HCRYPTHASH cryptCreateHash(HCRYPTPROV hProv, int HashAlg)
	public native long cryptCreateHash(long hProv, int HashAlg) throws JPKICryptAuthJNIException;
	//  void cryptHashData(HCRYPTHASH hHash, byte[] data)
	public native void cryptHashData(long hHash, byte[] data) throws JPKICryptAuthJNIException;
	//  byte[] cryptGetHashValue(HCRYPTHASH hHash)
	public native byte[] cryptGetHashValue(long hHash) throws JPKICryptAuthJNIException;
	//  void cryptSetHashValue(HCRYPTHASH hHash, byte[] byte_hashValue)
	public native void cryptSetHashValue(long hHash, byte[] byte_hashValue) throws JPKICryptAuthJNIException;
	//  byte[] cryptSignHash(HCRYPTHASH hHash)
	public native byte[] cryptSignHash(long hHash) throws JPKICryptAuthJNIException;
	//  void cryptDestroyHash(HCRYPTHASH hHash)
	public native void cryptDestroyHash(long hHash) throws JPKICryptAuthJNIException;
	//	boolean cryptVerifySignature(HCRYPTHASH hHash, byte[] bSig, HCRYPTKEY hPubKey)
	public native boolean cryptVerifySignature(long hHash, byte[] bSig, long hPubKey) throws JPKICryptAuthJNIException;
}
