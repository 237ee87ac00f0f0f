/*
 * Holds one remote setting as a mutable bean: each field is read and written only through one-line
 * getters and setters, with no checks and no derived values, so a reader gets exactly what the
 * last setter stored. Nothing here loads, saves or compares settings, and no setter depends on
 * another having run first, so the code that fills an instance decides which fields are set and in
 * what order.
 */
package landanix.core.naed.remotesettings;

/**
 * A settings link or settings file received from outside: its identity, where its settings file
 * lies and the account values that come with it.
 */
public class RemoteSetting {

	/**
	 * Each of these strings stays null until its setter runs, and the setters accept null or empty
	 * values unchanged, so a getter on a field never set returns null.
	 */
	private String uid, name, location, membership, settingsLocalLocation, authurl, login, password,
			categories, appCategoryOnInstall, overrideRWKeyId, overrideRWAccessKey;
	/**
	 * Both ints are 0 until set, and their setters store any int, negative or large, with no range
	 * check; what each number means is left to the code reading it.
	 */
	private int securityLevel, deliveryPolicy;
	/**
	 * All four flags start false, so an instance never given these values reads as not authorized
	 * and not managed.
	 */
	private boolean authenticated, external, authorizationStatus, manageStatus;

	public String getUid() {return uid;}
	public void setUid(String uid) {this.uid = uid;}
	public void setName(String name) {this.name = name;}
	public String getLocation() {return location;}
	public void setLocation(String location) {this.location = location;}
	public String getMembership() {return membership;}
	public void setMembership(String membership) {this.membership = membership;}
	public void setAuthenticated(boolean authenticated) {this.authenticated = authenticated;}
	public void setExternal(boolean external) {this.external = external;}
	public String getSettingsLocalLocation() {return settingsLocalLocation;}
	public void setSettingsLocalLocation(String settingsLocalLocation) {this.settingsLocalLocation = settingsLocalLocation;}
	public String getAuthurl() {return authurl;}
	public void setAuthurl(String authurl) {this.authurl = authurl;}
	public String getLogin() {return login;}
	public void setLogin(String login) {this.login = login;}
	public String getPassword() {return password;}
	public void setPassword(String password) {this.password = password;}
	public int getSecurityLevel() {return securityLevel;}
	public void setSecurityLevel(int securityLevel) {this.securityLevel = securityLevel;}
	public String getCategories() {return categories;}
	public void setCategories(String categories) {this.categories = categories;}
	public boolean isAuthorizationStatus() {return authorizationStatus;}
	public void setAuthorizationStatus(boolean authorizationStatus) {this.authorizationStatus = authorizationStatus;}
	public boolean isManageStatus() {return manageStatus;}
	public void setManageStatus(boolean manageStatus) {this.manageStatus = manageStatus;}
	public int getDeliveryPolicy() {return deliveryPolicy;}
	public void setDeliveryPolicy(int deliveryPolicy) {this.deliveryPolicy = deliveryPolicy;}
	public String getAppCategoryOnInstall() {return appCategoryOnInstall;}
	public void setAppCategoryOnInstall(String appCategoryOnInstall) {this.appCategoryOnInstall = appCategoryOnInstall;}
	public String getOverrideRWKeyId() {return overrideRWKeyId;}
	public void setOverrideRWKeyId(String overrideRWKeyId) {this.overrideRWKeyId = overrideRWKeyId;}
	public String getOverrideRWAccessKey() {return overrideRWAccessKey;}
	public void setOverrideRWAccessKey(String overrideRWAccessKey) {this.overrideRWAccessKey = overrideRWAccessKey;}
}
