/*
 * Carries one file system notification: which step it reports as one of the type codes, whether
 * that step succeeded, a message, and the folder or file concerned. The chooser's listener turns a
 * false status into a toast of the message.
 */
package landanix.core.naed.client.filechooser;

import java.util.EventObject;

/**
 * What a file system did, and whether it succeeded.
 */
public class TFileSystemEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Step codes; S3RemoteTFileSystem sends LISTSTARTED and LISTCOMPLETED.
	 */
	public static final int LISTSTARTED = 1;
	public static final int LISTCOMPLETED = 2;
	public static final int SEARCHSTARTED = 3;
	public static final int SEARCHCOMPLETED = 4;
	public static final int MKDIR = 5;
	public static final int DELETE = 6;
	public static final int COPY = 7;

	private int type;
	private boolean status;
	private String message;
	private TFile file;

	public TFileSystemEvent(Object source, int type, boolean status, String message, TFile file) {
		super(source);
		this.type = type;
		this.status = status;
		this.message = message;
		this.file = file;
	}

	public int getType() {return type;}
	public boolean getStatus() {return status;}
	public String getMessage() {return message;}
	public TFile getFile() {return file;}
}
