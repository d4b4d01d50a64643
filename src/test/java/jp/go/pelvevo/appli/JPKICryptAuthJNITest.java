/*
 * Exercises the signing, hashing and certificate calls of JPKICryptAuthJNI and checks the results
 * against the JDK's digest, signature and certificate code. Each test instance opens a provider
 * context and fetches the user key in its field initializers. Helpers build on these to parse
 * certificates, make SHA-256 hash handles and assert that a call fails with error code 1.
 */
package jp.go.pelvevo.appli;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.security.*;
import java.security.cert.*;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class JPKICryptAuthJNITest {
	JPKICryptAuthJNI jni = new JPKICryptAuthJNI();
	long hProv = jni.cryptAcquireContext(0);
	long hKey = jni.cryptGetUserKey(hProv);
	byte[] msg = "message".getBytes();

	/**
	 * Declares Exception because the field initializers call methods that may throw checked
	 * exceptions.
	 */
	public JPKICryptAuthJNITest() throws Exception { }

	X509Certificate x509(byte[] der) throws Exception {
		return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}
	long sha256(byte[] data) throws Exception {
		long hHash = jni.cryptCreateHash(hProv, JPKICryptAuthJNI.JPKI_CALG_SHA_256);
		jni.cryptHashData(hHash, data);
		return hHash;
	}
	// 例外のコードが 1 であること
	void refused(ThrowingRunnable c) {
		// assertThrows returns the thrown exception so its code can be checked at once; another
		// exception type, or none, fails.
		assertEquals(1, assertThrows(JPKICryptAuthJNIException.class, c).getErrorCode());
	}

	@Test
	public void signThenVerify() throws Exception {
		long hCert = jni.certCreateCertificateContext(jni.cryptGetCertificateValue(hKey));
		long hPub = jni.cryptImportPublicKey(hProv, jni.certGetPublicKeyInfo(hCert));
		byte[] sig = jni.cryptSignHash(sha256(msg));
		assertTrue(jni.cryptVerifySignature(sha256(msg), sig, hPub));
		assertFalse(jni.cryptVerifySignature(sha256("massage".getBytes()), sig, hPub));
	}

	@Test
	public void userCertificateChecksAgainstRoot() throws Exception {
		// verify throws if the user certificate was not signed by the root's key, so no assert is
		// needed.
		x509(jni.cryptGetCertificateValue(hKey)).verify(x509(jni.cryptGetRootCertificateValue(hKey)).getPublicKey());
	}

	@Test
	public void hashValuesMatchTheJdk() throws Exception {
		// Without an algorithm argument the hash is expected to be SHA-1, as the comparison below
		// asserts.
		long hHash = jni.cryptCreateHash(hProv);
		jni.cryptHashData(hHash, msg);
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(msg), jni.cryptGetHashValue(hHash));
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(msg), jni.cryptGetHashValue(sha256(msg)));
	}

	@Test
	public void setHashValueIsSigned() throws Exception {
		long hHash = jni.cryptCreateHash(hProv);
		jni.cryptSetHashValue(hHash, MessageDigest.getInstance("SHA-1").digest(msg));
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initVerify(x509(jni.cryptGetCertificateValue(hKey)));
		s.update(msg);
		// The JDK hashes the raw message itself, so the test expects the card to sign the set
		// value as a SHA-1 digest.
		assertTrue(s.verify(jni.cryptSignHash(hHash)));
	}

	@Test
	public void certificateHandleRules() throws Exception {
		long hCert = jni.certCreateCertificateContext(jni.cryptGetCertificateValue(hKey));
		// A second JPKICryptAuthJNI instance must not free a handle created by this one.
		refused(() -> new JPKICryptAuthJNI().certFreeCertificateContext(hCert));
		jni.certFreeCertificateContext(hCert);
		refused(() -> jni.certFreeCertificateContext(hCert));
		refused(() -> jni.certGetPublicKeyInfo(hCert));
	}

	@Test
	public void badInputRejected() throws Exception {
		refused(() -> jni.certCreateCertificateContext(msg));
		refused(() -> jni.cryptCreateHash(hProv, 0));
	}
}
