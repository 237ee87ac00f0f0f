package landanix.core.naed.client.filechooser.local;

import java.util.regex.Pattern;

import landanix.core.naed.client.filechooser.TFile;

/**
 * Search filter: folders when directories are included, files whose name the expression finds
 * (all files when no expression is set).
 */
public class LocalFileFilter {

	private boolean includeDirectories = false;
	private Pattern regExp = null;
	private String mimeType = null;

	public void setIncludeDirectories(boolean includeDirectories) {this.includeDirectories = includeDirectories;}

	public void setRegExp(String regExp) {
		this.regExp = (regExp != null && regExp.length() > 0) ? Pattern.compile(regExp) : null;
	}

	public void setMimeType(String mimeType) {this.mimeType = mimeType;}

	public String getMimeType() {return mimeType;}

	public boolean accept(TFile file) {
		if (file.getType() == 1) {
			return includeDirectories;
		}
		return regExp == null || regExp.matcher(file.getName()).find();
	}
}
