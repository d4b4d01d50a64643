// Thrown by JPKICryptAuthJNI and its native library.
package jp.go.pelvevo.appli;

/**
 * Carries an error code and a detail code beside the message. The tests expect error code 1 when a
 * call is refused.
 */
public class JPKICryptAuthJNIException extends Exception {
	private final int m_errorCode;
	private final int m_detailCode;

	public JPKICryptAuthJNIException(int errorCode, int detailCode, String message) {
		super(message);
		m_errorCode = errorCode;
		m_detailCode = detailCode;
	}

	public int getErrorCode() {
		return m_errorCode;
	}

	public int getDetailCode() {
		return m_detailCode;
	}
}
