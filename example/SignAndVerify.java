// Signs a file on the card and checks the signature.
import java.nio.file.*;
import jp.go.pelvevo.appli.JPKICryptAuthJNI;

/**
 * Signs a hash with the card's user key and checks the signature with the certificate's key.
 * Handles are freed in reverse order of creation.
 */
public class SignAndVerify {
	public static void main(String[] args) throws Exception {
		JPKICryptAuthJNI jni = new JPKICryptAuthJNI();
		long hProv = jni.cryptAcquireContext(0);
		long hKey = jni.cryptGetUserKey(hProv);
		// The user key's certificate becomes a context, and its public key info is imported as a
		// verification key.
		long hCert = jni.certCreateCertificateContext(jni.cryptGetCertificateValue(hKey));
		long hPubKey = jni.cryptImportPublicKey(hProv, jni.certGetPublicKeyInfo(hCert));
		long hHash = jni.cryptCreateHash(hProv, JPKICryptAuthJNI.JPKI_CALG_SHA_256);
		jni.cryptHashData(hHash, Files.readAllBytes(Paths.get(args[0])));
		// The signature over the hash is checked against that same hash using the certificate's
		// key.
		System.out.println(jni.cryptVerifySignature(hHash, jni.cryptSignHash(hHash), hPubKey) ? "signature checks" : "signature does not check");
		jni.cryptDestroyHash(hHash);
		jni.cryptDestroyKey(hPubKey);
		jni.certFreeCertificateContext(hCert);
		jni.cryptDestroyKey(hKey);
		jni.cryptReleaseContext(hProv);
	}
}
