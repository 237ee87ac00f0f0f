package landanix.core.naed.client.s3design;

/**
 * Answer of the membership server: 1 signed in, 3 wrong password, 4 unknown login, other codes
 * errors.
 */
public class AuthStatus {

	private int authCode;

	public AuthStatus(int authCode) {
		this.authCode = authCode;
	}

	public int getAuthCode() {
		return authCode;
	}
}
