package landanix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the membership (sign-in) server, not the real one: answers the form POST of
 * AndroidS3Conf.processAuthentication with {"code":N} from the users of stubs/users.properties:
 * 1 known login with its password, 3 wrong password, 4 unknown login.
 */
public class SignInStandIn implements HttpHandler {

	public static final String PATH = "/Home/Membership/Authenticate";

	public void handle(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
			StandInServer.send(exchange, 404, "text/plain", "not found");
			return;
		}
		Map<String, String> form = StandInServer.form(StandInServer.body(exchange));
		Properties users = new Properties();
		try (InputStream in = new FileInputStream("stubs/users.properties")) {
			users.load(in);
		}
		String password = users.getProperty(String.valueOf(form.get("login")));
		int code = (password == null) ? 4 : password.equals(form.get("password")) ? 1 : 3;
		StandInServer.send(exchange, 200, "application/json", "{\"code\":" + code + "}");
	}
}
