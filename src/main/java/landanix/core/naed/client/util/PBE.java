package landanix.core.naed.client.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password based encryption of settings values, written as hex: a 12-byte IV followed by the
 * AES/GCM cipher text. A value that was not ciphered with the same password deciphers to null.
 */
public class PBE {

	private static final String TAG = PBE.class.getName();

	private static final String DEFAULT_PASSWORD = "landanix.core.naed.settings";
	private static final byte[] SALT = "naed-pbe-salt".getBytes(StandardCharsets.UTF_8);
	private static final int ITERATIONS = 1000;
	private static final int IV_LENGTH = 12;

	private final String password;

	/**
	 * @param password the password, or null for the default one
	 */
	public PBE(String password) {
		this.password = (password != null) ? password : DEFAULT_PASSWORD;
	}

	private Cipher cipher(int mode, byte[] iv) throws Exception {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		byte[] key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), SALT, ITERATIONS, 128)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}

	/**
	 * @return the text ciphered as hex
	 */
	public String cipherHexString(String text) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			byte[] out = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : iv) hex.append(String.format("%02X", b));
			for (byte b : out) hex.append(String.format("%02X", b));
			return hex.toString();
		} catch (Exception e) {
			LogHelper.e(TAG, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * @return the deciphered text, or null when the value cannot be deciphered
	 */
	public String decipherHexString(String hex) {
		try {
			byte[] data = new byte[hex.length() / 2];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			if (data.length <= IV_LENGTH) {
				return null;
			}
			byte[] iv = java.util.Arrays.copyOf(data, IV_LENGTH);
			byte[] plain = cipher(Cipher.DECRYPT_MODE, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (Exception e) {
			LogHelper.d(TAG, "Cannot decipher: " + e.getMessage());
			return null;
		}
	}
}
