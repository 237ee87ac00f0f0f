/*
 * Talks to a SharePoint site over its REST API so the file chooser can list, download, upload,
 * create, rename, copy, delete and share remote files. Each request method fills one of the URL
 * templates with the site URL and an encoded server-relative path (site path plus remote path,
 * normalized), then calls applyHeaders. applyHeaders goes through initialize, which fetches a
 * bearer token with getAccessToken when none is cached and stores it in accessToken for later
 * requests. getAccessToken first sends an empty bearer request to read the realm and client id
 * from the challenge, then posts client credentials to the OAuth endpoint. Mutating methods return
 * an HTTP status with their success codes mapped to 200, while listFolder turns the JSON results
 * into SPRemoteTFile entries.
 */
package landanix.core.naed.client.filechooser.sharepoint;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import landanix.core.naed.client.core.TriggeredInputStream;
import landanix.core.naed.client.filechooser.TFile;
import landanix.core.naed.client.http.OptimizedHttpClientFactory;
import landanix.core.naed.client.util.Conf;
import landanix.core.naed.client.util.LogHelper;

public class SharePointClient {
	private static final String TAG = SharePointClient.class.getName();

	/**
	 * Java accepts "UTF8" as a charset alias; it is used for the OAuth form and for decoding
	 * responses, while encodePath and the JSON payloads use "UTF-8".
	 */
	public static final String ENCODING = "UTF8";
	/**
	 * {0} is always the site URL ending in "/", so templates append "_vti_bin/..." or "_api/..."
	 * directly; this endpoint is only probed to get the authentication challenge.
	 */
	public static final String TENANT = "{0}_vti_bin/client.svc/";
	public static final String OAUTH = "https://accounts.accesscontrol.windows.net/{0}/tokens/OAuth/2";
	/**
	 * In MessageFormat a doubled apostrophe yields one literal quote, so ''{1}'' puts the encoded
	 * path inside the single-quoted literal the API expects.
	 */
	public static final String LIST_FOLDER_API = "{0}_api/web/GetFolderByServerRelativeUrl(''{1}'')/Folders";
	public static final String LIST_FILES_API = "{0}_api/web/GetFolderByServerRelativeUrl(''{1}'')/Files";
	public static final String MKDIR_API = "{0}_api/web/folders";
	/**
	 * Quoted braces '{' and '}' become literal JSON braces; with "/sites/a/Docs/New" this gives
	 * {"__metadata": {"type": "SP.Folder" }, "ServerRelativeUrl": "/sites/a/Docs/New"}.
	 */
	public static final String MKDIR_PAYLOAD_API = "'{'\"__metadata\": '{'\"type\": \"SP.Folder\" '}', \"ServerRelativeUrl\": \"{0}\"'}'";
	public static final String RENAME_FOLDER_API = "{0}_api/web/GetFolderByServerRelativeUrl(''{1}'')/ListItemAllFields";
	/**
	 * {0} is the item type read from the server and {1} the new name, written to both Title and
	 * FileLeafRef.
	 */
	public static final String RENAME_PAYLOAD_API = "'{'\"__metadata\": '{'\"type\": \"{0}\" '}', \"Title\": \"{1}\", \"FileLeafRef\": \"{1}\"'}'";
	public static final String DELETE_FILE_API = "{0}_api/web/GetFileByServerRelativeUrl(''{1}'')";
	public static final String DELETE_FOLDER_API = "{0}_api/web/GetFOlderByServerRelativeUrl(''{1}'')";
	public static final String COPY_FILE_API = "{0}_api/web/GetFileByServerRelativeUrl(''{1}'')/copyTo(''{2}'')";
	public static final String DOWNLOAD_FILE_API = "{0}_api/Web/GetFileByServerRelativeUrl(''{1}'')/$value";
	/**
	 * overwrite=true makes the upload replace an existing file of the same name.
	 */
	public static final String UPLOAD_FILE_API = "{0}_api/web/GetFolderByServerRelativeUrl(''{1}'')/Files/Add(url=''{2}'',overwrite=true)";
	public static final String SHARE_FILE_API = "{0}_api/Web/GetFileByServerRelativeUrl(''{1}'')/GetPreAuthorizedAccessUrl(24)";
	
	private String clientId = null;
	private String clientSecret = null;
	private String site = null;
	/**
	 * Cached bearer token; initialize fetches it again only while it is null or empty.
	 */
	private String accessToken = null;
	/**
	 * While this is null, getHttpClient hands out the factory's client instead.
	 */
	private DefaultHttpClient httpClient = null;
	
	public SharePointClient(String clientId, String clientSecret, String site) {
		super();
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.site = site;
		if (!this.site.endsWith("/"))
			this.site = this.site + "/";
	}

	public DefaultHttpClient getHttpClient() {
		if (httpClient == null) {
			// The factory client is returned on each call without being stored in the field.
			return OptimizedHttpClientFactory.getInstance().getClient();
		}
		return httpClient;
	}
	
	/**
	 * Returns null when the challenge lacks a realm or client id, or when the token request is not
	 * 200 or has no access_token; network and JSON errors propagate.
	 */
	private String getAccessToken() throws Exception {
		DefaultHttpClient httpClient = getHttpClient();
		
		// get realm
		String url = MessageFormat.format(TENANT, site);
		URL u = new URL(url);
		LogHelper.d(TAG, "Get SharePoint token: " + url);
		HttpGet method = new HttpGet(url);
		// An empty bearer token makes the server answer with a challenge whose www-authenticate
		// header carries the realm and client_id.
		method.setHeader("Authorization", "Bearer ");
		HttpResponse resp = httpClient.execute(method);

		// get tenantId, client id
		Header header = resp.getFirstHeader("www-authenticate");
		String headerStr = (header != null ? header.getValue() : null);
		// The probe body is drained so the connection can be reused for the OAuth request.
		EntityUtils.consumeQuietly(resp.getEntity());
		String tenantId = null;
		// This local shadows the field: it holds the client id from the challenge, while
		// this.clientId is the app's own id.
		String clientId = null;
		if (headerStr != null && headerStr.length() > 0) {
			// Challenge parts are comma-separated; each is trimmed and matched by prefix.
			String[] headerList = headerStr.split(",", -1);
			for (String tokenPair : headerList) {
				tokenPair = tokenPair.trim();
				if (tokenPair.startsWith("Bearer realm=")) {
					// The extra +1 skips the opening quote and length - 1 drops the closing one,
					// so `Bearer realm="abc"` yields abc.
					tenantId = tokenPair.substring("Bearer realm=".length() + 1, tokenPair.length() - 1);
				} else if (tokenPair.startsWith("client_id=")) {
					clientId = tokenPair.substring("client_id=".length() + 1, tokenPair.length() - 1);
				}
			}
		}
		LogHelper.d(TAG, "Loading TenantId: " + tenantId);
		String token = null;
		if (tenantId != null && tenantId.length() > 0
				&& clientId != null && clientId.length() > 0) {
			url = MessageFormat.format(OAUTH, tenantId);
			List<org.apache.http.message.BasicNameValuePair> nameValuePairs = new ArrayList<org.apache.http.message.BasicNameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("grant_type", "client_credentials"));
			// The app id is qualified by the realm, giving "appId@realm".
			nameValuePairs.add(new BasicNameValuePair("client_id", MessageFormat.format("{0}@{1}", this.clientId, tenantId)));
			nameValuePairs.add(new BasicNameValuePair("client_secret", clientSecret));
			// The resource uses the challenge's client id, the site host and the realm, e.g.
			// "cid/host.example@realm".
			nameValuePairs.add(new BasicNameValuePair("resource", MessageFormat.format("{0}/{1}@{2}", clientId, u.getHost(), tenantId)));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, ENCODING);
			HttpPost oauthMethod = new HttpPost(url);
			oauthMethod.setEntity(entity);
			HttpResponse resp2 = httpClient.execute(oauthMethod);
			int status = resp2.getStatusLine().getStatusCode();
			LogHelper.d(TAG, "OAuth: " + status);
			if (status == HttpURLConnection.HTTP_OK) {
				HttpEntity entity2 = resp2.getEntity();
				if (entity2 != null) {
					String body = Conf.getResponseBodyAsString(entity2, ENCODING);
					if (body != null && body.length() > 0) {
						JSONObject jsonObj = new JSONObject(body);
						// A missing or JSON-null access_token leaves token null, so initialize
						// reports failure.
						token = (!jsonObj.isNull("access_token") ? jsonObj.getString("access_token") : null);
					}
				}
			}
			EntityUtils.consumeQuietly(resp2.getEntity());
		}
		
		return token;
	}
	
	/**
	 * Example: "/sites/a/O'Neil docs" becomes "/sites/a/O%27%27Neil%20docs"; a literal "+" is
	 * first encoded to %2B, so the "+" replacement only touches spaces.
	 */
	public String encodePath(String path) throws Exception {
		// An apostrophe is doubled so it stays inside the quoted API literal, then every character
		// but letters, digits, ".-*_" and the "/" separators is percent-encoded.
		return URLEncoder.encode(path.replace("'", "''"), "UTF-8").replace("+", "%20").replace("%2F", "/");
	}
	
	/**
	 * Only builds the authorized download request for the file's $value; the caller executes it
	 * and reads the raw content. applyHeaders may fetch a token first.
	 */
	public HttpGet getObject(String remotePath) throws Exception {
		URL u = new URL(site);
		String url = MessageFormat.format(DOWNLOAD_FILE_API, site, encodePath(Conf.normalizeRemotePath(u.getPath() + remotePath)));
		HttpGet method = new HttpGet(url);
		applyHeaders(method);
		return method;
	}
	
	public HttpResponse uploadObject(TFile f, TriggeredInputStream is, String remotePath) throws Exception {
		DefaultHttpClient httpClient = getHttpClient();
		URL u = new URL(site);
		// The parent keeps its trailing slash, e.g. "/Docs/a.txt" gives "/Docs/"; with no slash
		// lastIndexOf returns -1 and the parent is empty. The uploaded name comes from f, not from
		// remotePath.
		String parent = remotePath.substring(0, remotePath.lastIndexOf("/") + 1);
		String url = MessageFormat.format(UPLOAD_FILE_API, site, encodePath(Conf.normalizeRemotePath(u.getPath() + parent)), encodePath(f.getName()));
		long length = f.getSize();
		HttpPost method = new HttpPost(url);
		method.addHeader("ContentLength", String.valueOf(length));
		applyHeaders(method);
		
		// The caller's stream is sent with f's size as its length; the response is returned
		// unconsumed, so the caller must read or release it.
		InputStreamEntity reqEntity = new InputStreamEntity(is, length);
		method.setEntity(reqEntity);
		HttpResponse out = httpClient.execute(method);
        int status = out.getStatusLine().getStatusCode();
        LogHelper.d(TAG, "UploadObject: " + status);
		return out;
	}
	
	public String getShareObject(String remotePath, Date expiredTime) throws Exception {
		DefaultHttpClient httpClient = getHttpClient();
		
		URL siteU = new URL(site);
		String url = MessageFormat.format(SHARE_FILE_API, site, encodePath(Conf.normalizeRemotePath(siteU.getPath() + remotePath)));
		LogHelper.d(TAG, "GetShareObject API: " + url);
		HttpGet method = new HttpGet(url);
		applyHeaders(method);
		HttpResponse resp = httpClient.execute(method);
		int status = resp.getStatusLine().getStatusCode();
		LogHelper.d(TAG, "GetShareObject: " + status);
        // On 200 the pre-authorized URL is read from d.GetPreAuthorizedAccessUrl; any other status
        // gives null, and missing JSON keys throw.
        if (status == HttpURLConnection.HTTP_OK) {
        	HttpEntity entity = resp.getEntity();
        	if (entity != null) {
               String body = Conf.getResponseBodyAsString(entity, ENCODING);
                if (body != null && body.length() > 0) {
                	JSONObject jsonObj = new JSONObject(body);
                    JSONObject dObj = jsonObj.getJSONObject("d"); 
                    return dObj.getString("GetPreAuthorizedAccessUrl");
                }

        	}
        }
        EntityUtils.consumeQuietly(resp.getEntity());
        return null;
	}
	
	public int makeDir(String remotePath) throws Exception {
		DefaultHttpClient httpClient = getHttpClient();
		URL u = new URL(site);
		String url = MessageFormat.format(MKDIR_API, site);
		// The path goes in the JSON body, so it is normalized but not percent-encoded.
		String payload = MessageFormat.format(MKDIR_PAYLOAD_API, Conf.normalizeRemotePath(u.getPath() + remotePath));
		StringEntity reqEntity = new StringEntity(payload, "UTF-8");
		// StringEntity reports the UTF-8 byte count; the character count is only a fallback when
		// that length is not positive.
		long length = payload.length();
		if (reqEntity.getContentLength() > 0)
			length = reqEntity.getContentLength();
		
		HttpPost method = new HttpPost(url);
		method.addHeader("ContentLength", "" + length);
		method.setHeader("Content-type", "application/json;odata=verbose");
		LogHelper.d(TAG, "MakeDirAsync: " + url);
		applyHeaders(method);
		method.setEntity(reqEntity);
		HttpResponse out = httpClient.execute(method);
        int status = out.getStatusLine().getStatusCode();
        LogHelper.d(TAG, "MakeDirAsync: " + status);
        EntityUtils.consumeQuietly(out.getEntity());
		// Both 201 Created and 200 are reported as 200; other statuses pass through.
		return (status == HttpStatus.SC_CREATED || status == HttpURLConnection.HTTP_OK ? HttpURLConnection.HTTP_OK : status);
	}

	/**
	 * Renames in two requests: a GET on the item's list fields to learn its __metadata.type, then
	 * a MERGE carrying that type and the new name. Returns 502 when the lookup is not 200, its
	 * body is empty or the type is empty.
	 */
	public int renameDir(TFile f, TFile nf) throws Exception {
		DefaultHttpClient httpClient = getHttpClient();
		URL u = new URL(site);
		
		/**
		 * Dummy request to get type of item
		 */
		String url = MessageFormat.format(RENAME_FOLDER_API, site, encodePath(Conf.normalizeRemotePath(u.getPath() + f.getAbsolutePath())));
		LogHelper.d(TAG, "RenameDirAsync#1: " + u);
		HttpGet method = new HttpGet(url);
		applyHeaders(method);
		HttpResponse out = httpClient.execute(method);
        int status = out.getStatusLine().getStatusCode();
        LogHelper.d(TAG, "RenameDirAsync#1: " + status);
        if (status == HttpURLConnection.HTTP_OK) {
        	// parse and get the type of item
        	HttpEntity entity2 = out.getEntity();
        	if (entity2 != null) {
        		String body = Conf.getResponseBodyAsString(entity2, ENCODING);
        		if (body != null && body.length() > 0) {
                	JSONObject jsonObj = new JSONObject(body);
                    JSONObject dObj = jsonObj.getJSONObject("d");
                    JSONObject metadata = dObj.getJSONObject("__metadata");
                    String type = metadata.getString("type");
                    if (type != null && type.length() > 0) {
                    	String payload = MessageFormat.format(RENAME_PAYLOAD_API, type, nf.getName());
                    	StringEntity reqEntity = new StringEntity(payload, "UTF-8");
                    	long length = payload.length();
                    	if (reqEntity.getContentLength() > 0)
                    		length = reqEntity.getContentLength();
                    	LogHelper.d(TAG, "RenameDirAsync#2: " + url);
                    	HttpPost method2 = new HttpPost(url);
                    	method2.addHeader("ContentLength", "" + length);
                    	// POST with X-HTTP-Method MERGE performs a partial update, and If-Match
                    	// "*" applies it whatever the item's current etag.
                    	method2.addHeader("X-HTTP-Method", "MERGE");
                    	method2.addHeader("If-Match", "*");
                    	method2.setHeader("Content-type", "application/json;odata=verbose");
                    	applyHeaders(method2);
                    	method2.setEntity(reqEntity);
                    	HttpResponse out2 = httpClient.execute(method2);
                        int status2 = out2.getStatusLine().getStatusCode();
                        LogHelper.d(TAG, "RenameDirAsync#2: " + status2);
                    	// Both 204 and 200 count as success and map to 200.
                    	return (status2 == HttpURLConnection.HTTP_NO_CONTENT || status2 == HttpURLConnection.HTTP_OK ? HttpURLConnection.HTTP_OK : status2);
                    }
                }
        	}
        }
        EntityUtils.consumeQuietly(out.getEntity());
		return HttpURLConnection.HTTP_BAD_GATEWAY;
	}

	public int delete(TFile f) throws Exception {
		DefaultHttpClient httpClient = getHttpClient();
		URL u = new URL(site);
		String parent = f.getAbsolutePath();
		String url = MessageFormat.format(DELETE_FILE_API, site, encodePath(Conf.normalizeRemotePath(u.getPath() + parent)));
		// type 1 is a folder
		if (f.getType() == 1) {
			url = MessageFormat.format(DELETE_FOLDER_API, site, encodePath(Conf.normalizeRemotePath(u.getPath() + parent)));
		}
		
		LogHelper.d(TAG, "DeleteAsync: " + url);
		HttpPost method = new HttpPost(url);
		// The delete is sent as a POST tunnelled through X-HTTP-Method.
		method.addHeader("X-HTTP-Method", "DELETE");
		applyHeaders(method);
		HttpResponse out = httpClient.execute(method);
        int status = out.getStatusLine().getStatusCode();
        LogHelper.d(TAG, "DeleteAsync: " + status);
        EntityUtils.consumeQuietly(out.getEntity());
		return (status == HttpURLConnection.HTTP_OK ? HttpURLConnection.HTTP_OK : status);
	}

	public int copy(String remotePath, String newRemotePath) throws Exception {
		DefaultHttpClient httpClient = getHttpClient();
		URL u = new URL(site);
		// Source and destination are both encoded server-relative paths; the destination lands
		// inside copyTo's quoted literal.
		String source = encodePath(Conf.normalizeRemotePath(u.getPath() + remotePath));
		String dest   = encodePath(Conf.normalizeRemotePath(u.getPath() + newRemotePath));
		String url = MessageFormat.format(COPY_FILE_API, site, source, dest);
		LogHelper.d(TAG, "CopyAsync: " + url);
		HttpPost method = new HttpPost(url);
		applyHeaders(method);
		HttpResponse out = httpClient.execute(method);
        int status = out.getStatusLine().getStatusCode();
        LogHelper.d(TAG, "CopyAsync: " + status);
        EntityUtils.consumeQuietly(out.getEntity());
		return (status == HttpURLConnection.HTTP_OK ? HttpURLConnection.HTTP_OK : status);
	}
	
	/**
	 * Makes two requests, folders first and then files, so folders come first in the combined
	 * list; an exception from either aborts the listing.
	 */
	public List<TFile> listObjects(String remotePath) throws Exception {
		List<TFile> list = new ArrayList<TFile>();
		// type 1 lists folders, type 0 lists files
		List<TFile> dirs = listFolder(remotePath, LIST_FOLDER_API, 1);
		List<TFile> files = listFolder(remotePath, LIST_FILES_API, 0);
		list.addAll(dirs);
		list.addAll(files);
		return list;
	}

	/**
	 * Returns the entries of one kind under remotePath, each tagged with fType; a non-200 status
	 * throws with the status line.
	 */
	public List<TFile> listFolder(String remotePath, String listFileTpl, int fType) throws Exception {
		List<TFile> list = new ArrayList<TFile>();
		DefaultHttpClient httpClient = getHttpClient();
		URL u = new URL(site);
		String url = MessageFormat.format(listFileTpl, site, encodePath(Conf.normalizeRemotePath(u.getPath() + remotePath)));
		LogHelper.d(TAG, "List API: " + url);
		HttpGet method = new HttpGet(url);
		applyHeaders(method);
		HttpResponse resp = httpClient.execute(method);
		int status = resp.getStatusLine().getStatusCode();
        LogHelper.d(TAG, "List API: " + status);
        if (status == HttpURLConnection.HTTP_OK) {
        	HttpEntity entity = resp.getEntity();
        	if (entity != null) {
               String body = Conf.getResponseBodyAsString(entity, ENCODING);
                if (body != null && body.length() > 0) {
                	JSONObject jsonObj = new JSONObject(body);
                    JSONObject dObj = jsonObj.getJSONObject("d"); 
                	JSONArray array = dObj.getJSONArray("results");
                	// TimeLastModified is parsed as UTC with a literal Z; a value not matching
                	// this pattern throws ParseException and aborts the whole listing.
                	SimpleDateFormat sdfr = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                	sdfr.setTimeZone(TimeZone.getTimeZone("UTC"));
    				for (int i = 0; i < array.length(); i++) {
    					JSONObject fileJSON = (JSONObject) array.get(i);
    					String name = fileJSON.getString("Name");
    					long lastModified = -1;
    					Date d = sdfr.parse(fileJSON.getString("TimeLastModified"));
    					if (d != null) 
    						lastModified = d.getTime();
    					long fsize = -1;
    					// Size stays -1 when Length is absent or JSON-null.
    					if (!fileJSON.isNull("Length"))
    						fsize = Conf.getLong(fileJSON.getString("Length"));
    					// Entries named "forms" in any letter case are skipped; the rest get
    					// remotePath + "/" + name normalized, e.g. "/Docs" and "a.txt" give
    					// "/Docs/a.txt".
    					if (name != null && !"forms".equals(name.toLowerCase()))
    						list.add(new SPRemoteTFile(Conf.normalizeRemotePath((remotePath + "/" + name)), name, lastModified, fsize, fType));
    				}
                }

        	}
        } else {
        	EntityUtils.consumeQuietly(resp.getEntity());
        	throw new Exception("List API: " + resp.getStatusLine());
        }
		return list;
	}

	/**
	 * When no token can be obtained neither header is set and the request goes out without
	 * authorization. The verbose Accept type makes responses wrap their data in "d", which the
	 * parsers rely on.
	 */
	public void applyHeaders(HttpRequest method) throws Exception {
		if (initialize()) {
			method.setHeader("Authorization", "Bearer " + accessToken);
			method.setHeader("Accept", "application/json;odata=verbose");
		}
	}

	/**
	 * A token that came back as an empty string still returns true here, but is fetched again on
	 * the next call.
	 */
	public boolean initialize() throws Exception {
		if (this.accessToken == null || this.accessToken.length() == 0)
			this.accessToken = getAccessToken();
		return (this.accessToken != null);
	}

}
