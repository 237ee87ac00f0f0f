package landanix.core.naed.client.core;

/**
 * Transfer error, with an optional detail such as the file concerned.
 */
public class ClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public ClientException(String message) {
		super(message);
	}

	public ClientException(String message, String detail) {
		super(message + ": " + detail);
	}

	public ClientException(Exception cause) {
		super(cause.getMessage(), cause);
	}
}
