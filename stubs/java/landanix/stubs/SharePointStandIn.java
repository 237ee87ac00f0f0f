/*
 * serve routes each request as follows: the download path is looked up in SHARES, _vti_bin answers
 * a 401 challenge, and other _api calls need a token from TOKENS. After that, a web/folders POST,
 * or a file or folder call by server-relative URL, acts on the tree under root. The X-HTTP-Method
 * header overrides the request method, so a POST can act as DELETE or MERGE.
 */
package landanix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for a SharePoint site, not the real service: the REST calls SharePointClient makes,
 * on a tree kept in a folder (a server-relative path /sites/x/a is the folder's sites/x/a).
 * Every call but the client.svc challenge and the pre-authorized download needs a bearer token
 * issued by the ACS stand-in.
 */
public class SharePointStandIn implements HttpHandler {

	public static final String REALM = "standin-realm";
	public static final String RESOURCE_ID = "standin-sharepoint";
	/** The app registered with the site */
	public static final String APP_ID = "naed-app";
	public static final String APP_SECRET = "naed-app-secret";

	/**
	 * Tokens are only ever added and never expire here, whereas SharePoint access tokens stop
	 * working after their lifetime.
	 */
	static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
	private static final Map<String, File> SHARES = new ConcurrentHashMap<String, File>();
	private static final String DOWNLOAD = "/_layouts/15/download.aspx";
	private static final Pattern API = Pattern.compile("(?i)^(.*?/)(_api|_vti_bin)/(.*)$");
	private static final Pattern CALL = Pattern.compile("(?i)^web/get(file|folder)byserverrelativeurl\\('((?:[^']|'')*)'\\)(?:/(.*))?$");

	private static File root = new File("target/sharepoint-site");

	/**
	 * @param folder the folder that holds the site's tree
	 */
	public static void setRoot(File folder) {
		root = folder;
	}

	private static File file(String serverRelativePath) {
		return new File(root, serverRelativePath);
	}

	/**
	 * @return the text of a quoted API literal, where an apostrophe is written twice
	 */
	private static String literal(String quoted) {
		return quoted.replace("''", "'");
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			serve(exchange);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private void serve(HttpExchange exchange) throws IOException, JSONException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method");
		method = (method != null) ? method.toUpperCase(Locale.US) : exchange.getRequestMethod();
		if (path.equals(DOWNLOAD)) {
			File shared = SHARES.get(String.valueOf(exchange.getRequestURI().getQuery()).replace("share=", ""));
			sendFile(exchange, shared);
			return;
		}
		Matcher api = API.matcher(path);
		if (!api.matches()) {
			StandInServer.send(exchange, 404, "text/plain", "not found");
			return;
		}
		if (api.group(2).equalsIgnoreCase("_vti_bin")) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"" + REALM + "\",client_id=\"" + RESOURCE_ID + "\"");
			StandInServer.send(exchange, 401, "text/plain", "");
			return;
		}
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || !TOKENS.contains(auth.substring(7))) {
			StandInServer.send(exchange, 401, "application/json", "{\"error\":\"access denied\"}");
			return;
		}
		String call = api.group(3);
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (call.equalsIgnoreCase("web/folders") && method.equals("POST")) {
			String folder = new JSONObject(new String(body, "UTF-8")).getString("ServerRelativeUrl");
			boolean made = file(folder).mkdirs();
			StandInServer.send(exchange, made ? 201 : file(folder).isDirectory() ? 200 : 409, "application/json", "{}");
			return;
		}
		Matcher m = CALL.matcher(call);
		if (!m.matches()) {
			StandInServer.send(exchange, 400, "text/plain", "unknown call " + call);
			return;
		}
		boolean isFolder = m.group(1).equalsIgnoreCase("folder");
		File target = file(literal(m.group(2)));
		String op = (m.group(3) != null) ? m.group(3) : "";
		String lower = op.toLowerCase(Locale.US);
		if (!target.exists()) {
			StandInServer.send(exchange, 404, "application/json", "{\"error\":\"not found\"}");
		} else if (op.isEmpty() && method.equals("DELETE") && target.isDirectory() == isFolder) {
			delete(target);
			StandInServer.send(exchange, 200, "application/json", "");
		} else if (isFolder && (lower.equals("folders") || lower.equals("files"))) {
			StandInServer.send(exchange, 200, "application/json", list(target, lower.equals("folders")));
		} else if (isFolder && lower.startsWith("files/add(url='")) {
			String name = literal(op.substring("files/add(url='".length(), op.lastIndexOf("',")));
			// Writes the file whatever overwrite value follows the name, whereas SharePoint
			// refuses to replace an existing file when overwrite is false.
			Files.write(new File(target, name).toPath(), body);
			StandInServer.send(exchange, 200, "application/json", "{\"d\":{\"Name\":\"" + name + "\"}}");
		} else if (isFolder && lower.equals("listitemallfields") && method.equals("GET")) {
			// The metadata type is fixed here for every folder, whereas SharePoint gives the type
			// of the list that holds the item.
			StandInServer.send(exchange, 200, "application/json", "{\"d\":{\"__metadata\":{\"type\":\"SP.Data.Shared_x0020_DocumentsItem\"}}}");
		} else if (isFolder && lower.equals("listitemallfields") && method.equals("MERGE")) {
			String name = new JSONObject(new String(body, "UTF-8")).getString("FileLeafRef");
			boolean renamed = target.renameTo(new File(target.getParentFile(), name));
			StandInServer.send(exchange, renamed ? 204 : 409, "application/json", "");
		} else if (!isFolder && lower.equals("$value")) {
			sendFile(exchange, target);
		} else if (!isFolder && lower.startsWith("copyto('")) {
			File copy = file(literal(op.substring("copyto('".length(), op.length() - 2)));
			Files.copy(target.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			StandInServer.send(exchange, 200, "application/json", "{}");
		} else if (!isFolder && lower.startsWith("getpreauthorizedaccessurl(")) {
			String share = UUID.randomUUID().toString();
			SHARES.put(share, target);
			String link = "https://" + StandInServer.SHAREPOINT_HOST + DOWNLOAD + "?share=" + share;
			StandInServer.send(exchange, 200, "application/json", new JSONObject().put("d", new JSONObject().put("GetPreAuthorizedAccessUrl", link)).toString());
		} else {
			StandInServer.send(exchange, 400, "text/plain", "unknown call " + call);
		}
	}

	/**
	 * @return the verbose OData listing of the folder's sub-folders or files
	 */
	private static String list(File folder, boolean folders) throws JSONException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		JSONArray results = new JSONArray();
		File[] children = folder.listFiles();
		for (File child : children != null ? children : new File[0]) {
			if (child.isDirectory() == folders) {
				results.put(new JSONObject().put("Name", child.getName())
						.put("TimeLastModified", format.format(new Date(child.lastModified())))
						.put("Length", folders ? JSONObject.NULL : String.valueOf(child.length())));
			}
		}
		return new JSONObject().put("d", new JSONObject().put("results", results)).toString();
	}

	private static void sendFile(HttpExchange exchange, File file) throws IOException {
		if (file == null || !file.isFile()) {
			StandInServer.send(exchange, 404, "text/plain", "not found");
		} else {
			StandInServer.send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
