/*
 * Exposes the configured Java keystore file as a stream, with one configured password returned for
 * both the certificate and the keystore.
 */
package pridaNia;

import core.ConfigurationConstants;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public final class SSLKeyStore {
	private static final String filePath = ConfigurationConstants.jks_filename;
	private static final String password = ConfigurationConstants.jks_pw;

	private SSLKeyStore() {
	}

	/**
	 * Opens a new stream on every call and returns null when the file is missing, so callers must
	 * check for null and close the stream.
	 */
	public static InputStream asInputStream() {
		InputStream is = null;
		try {
			is = new FileInputStream(filePath);
		} catch (FileNotFoundException ex) {
			is = null;
		}

		return is;
	}

	public static char[] getCertificatePassword() {
		return password.toCharArray();
	}

	public static char[] getKeyStorePassword() {
		return password.toCharArray();
	}
}
