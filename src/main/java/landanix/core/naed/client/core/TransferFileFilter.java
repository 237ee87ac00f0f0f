package landanix.core.naed.client.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import landanix.core.naed.client.filechooser.TFile;

/**
 * File rules of a transfer. Lists hold extensions ("txt", ".txt" or "*.txt") separated by
 * commas, semicolons or spaces; sizes below 0 are not set; hidden "false" refuses hidden files.
 */
public class TransferFileFilter {

	private List<String> blacklist, whitelist;
	private long maxsize, minsize;
	private String hidden;

	public TransferFileFilter(String blacklist, String whitelist, long maxsize, long minsize, String hidden) {
		this.blacklist = parse(blacklist);
		this.whitelist = parse(whitelist);
		this.maxsize = maxsize;
		this.minsize = minsize;
		this.hidden = hidden;
	}

	private static List<String> parse(String list) {
		List<String> result = new ArrayList<String>();
		if (list != null) {
			for (String ext : list.split("[,; ]+")) {
				ext = ext.replaceFirst("^\\*?\\.", "").toLowerCase(Locale.US);
				if (ext.length() > 0) {
					result.add(ext);
				}
			}
		}
		return result;
	}

	private static String extension(String name) {
		int dot = name.lastIndexOf('.');
		return dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
	}

	public boolean checkSize(TFile file) {
		return maxsize < 0 || file.getSize() <= maxsize;
	}

	public boolean checkMinSize(TFile file) {
		return minsize < 0 || file.getSize() >= minsize;
	}

	/**
	 * @return true when no white list is set or the extension is in it
	 */
	public boolean checkWhitelist(TFile file) {
		return whitelist.isEmpty() || whitelist.contains(extension(file.getName()));
	}

	/**
	 * @return true when the extension is black listed
	 */
	public boolean checkBlacklist(TFile file) {
		return checkBlacklist(file.getName());
	}

	public boolean checkBlacklist(String name) {
		return blacklist.contains(extension(name));
	}

	/**
	 * @return false for a hidden file when hidden files are refused
	 */
	public boolean checkHidden(TFile file) {
		return !("false".equalsIgnoreCase(hidden) && file.getName().startsWith("."));
	}
}
