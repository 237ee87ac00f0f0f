package landanix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the ACS token server, not the real one: POST /{realm}/tokens/OAuth/2 with the
 * client-credentials form gives a fresh access token when client id and secret are those of the
 * app registered with the SharePoint stand-in, 401 otherwise.
 */
public class AcsStandIn implements HttpHandler {

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = StandInServer.form(StandInServer.body(exchange));
		boolean known = ("/" + SharePointStandIn.REALM + "/tokens/OAuth/2").equals(path)
				&& "client_credentials".equals(form.get("grant_type"))
				&& (SharePointStandIn.APP_ID + "@" + SharePointStandIn.REALM).equals(form.get("client_id"))
				&& SharePointStandIn.APP_SECRET.equals(form.get("client_secret"));
		if (!known) {
			StandInServer.send(exchange, 401, "application/json", "{\"error\":\"invalid_client\"}");
			return;
		}
		String token = UUID.randomUUID().toString();
		SharePointStandIn.TOKENS.add(token);
		StandInServer.send(exchange, 200, "application/json", "{\"token_type\":\"Bearer\",\"access_token\":\"" + token + "\"}");
	}
}
