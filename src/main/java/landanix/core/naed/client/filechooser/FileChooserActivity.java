/*
 * Provides the shared list screen that subclasses turn into a browser by supplying the file system
 * and the start-folder lookup. onCreate runs loadUI, which takes the selection and clipboard for
 * CURRENTFS from the shared helper, builds the file system, wires the list, then browses the start
 * folder. browse lists the folder on a worker thread and hands the filtered rows back to the UI
 * thread, where current, the title and the adapter change together. Taps on folders and the up row
 * browse again; taps on files toggle them in the shared selection, which the check marks mirror.
 */
package landanix.core.naed.client.filechooser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import landanix.core.naed.R;
import landanix.core.naed.client.core.TransferFileFilter;
import landanix.core.naed.client.filechooser.s3.S3RemoteTFileSystem;

/**
 * Browser of a file system: lists a folder off the UI thread, enters folders, goes up, and keeps
 * the files clicked in the shared selection.
 */
public abstract class FileChooserActivity extends Activity {

	protected boolean useWaitSpinner = true;
	protected boolean openOnClick = true;
	protected boolean intentOnly = false;
	protected boolean displayAds = true;
	protected boolean largeProgressRequest = false;
	protected boolean lineTextField = false;
	protected EditText lineTextFieldView = null;
	/** The folder shown */
	protected TFile current = null;
	/**
	 * This is the same list object the helper holds for CURRENTFS, so toggles made here are seen
	 * by any other screen of that kind.
	 */
	protected List<TFile> selection = null;
	protected List<TFile> clipboard = null;
	/**
	 * Key into the helper's maps; subclasses set it in their constructors, before onCreate reads
	 * it.
	 */
	protected int CURRENTFS = FileChooserHelper.FILESYSTEMIMPL_LOCAL;

	protected TFileSystem fileSystem = null;
	private ArrayAdapter<TFile> adapter = null;

	/**
	 * @return the file system browsed
	 */
	protected abstract TFileSystem createFileSystem();

	/**
	 * @return the folder named by the "initfolder" extra
	 */
	protected abstract TFile getFolder(String path);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadUI();
	}

	public void loadUI() {
		setContentView(R.layout.browser);
		selection = FileChooserHelper.getInstance().getSelectedFiles(CURRENTFS);
		// The guard keeps a clipboard this instance already holds when loadUI runs again; the
		// selection, by contrast, is fetched anew each time.
		if (clipboard == null) {
			clipboard = FileChooserHelper.getInstance().getClipBoard(CURRENTFS);
		}
		lineTextFieldView = (EditText) findViewById(R.id.browser_line_value);
		// Built before the handlers and the first browse below, which all use fileSystem.
		fileSystem = createFileSystem();
		if (fileSystem instanceof S3RemoteTFileSystem) {
			((S3RemoteTFileSystem) fileSystem).setListener(new Consumer<TFileSystemEvent>() {
				public void accept(final TFileSystemEvent event) {
					// Only failures are shown, such as a failed LISTCOMPLETED. The event can
					// arrive on the listing thread, hence runOnUiThread for the toast.
					if (!event.getStatus()) {
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(FileChooserActivity.this, event.getMessage(), Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			});
		}

		findViewById(R.id.toolbar_exit_label_id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				closeUI();
			}
		});

		adapter = new ArrayAdapter<TFile>(this, android.R.layout.simple_list_item_checked, new ArrayList<TFile>()) {
			public View getView(int position, View convertView, ViewGroup parent) {
				CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
				TFile tfile = getItem(position);
				// Type 3 is the up row, shown with a label instead of a name. Type 0 gets the file
				// icon; folders and the up row get the folder icon.
				row.setText(tfile.getType() == 3 ? getString(R.string.browser_up_label) : tfile.getName());
				row.setCompoundDrawablesWithIntrinsicBounds(tfile.getType() == 0 ? R.drawable.file32 : R.drawable.folder32, 0, 0, 0);
				// The check mark comes from the shared selection through TFile equals, so an entry
				// listed again stays checked.
				row.setChecked(selection.contains(tfile));
				return row;
			}
		};
		ListView list = (ListView) findViewById(R.id.browser_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TFile tfile = adapter.getItem(position);
				// Folders open and the up row opens the parent of the path it carries. Any other
				// row toggles: remove returns false when the row was absent, and then it is added.
				if (tfile.getType() == 1) {
					browse(tfile);
				} else if (tfile.getType() == 3) {
					browse(fileSystem.getParent(tfile));
				} else if (!selection.remove(tfile)) {
					selection.add(tfile);
				}
				adapter.notifyDataSetChanged();
			}
		});

		String initFolder = getIntent().getStringExtra("initfolder");
		// Without an "initfolder" extra, the file system's home folder is shown first.
		browse(initFolder != null ? getFolder(initFolder) : fileSystem.getHomeDirectory());
	}

	/**
	 * Lists the folder off the UI thread, then shows it with the extras' filters applied.
	 */
	protected void browse(final TFile folder) {
		// The dialog is created on the UI thread before the worker starts and is dismissed on the
		// UI thread once the rows are ready.
		final ProgressDialog spinner = useWaitSpinner ? ProgressDialog.show(this, null, getString(R.string.browser_menu_loading)) : null;
		final boolean foldersOnly = "folders_only".equals(getIntent().getStringExtra("typefilter"));
		final TransferFileFilter filter = new TransferFileFilter(getIntent().getStringExtra("extensionfilterbl"),
				getIntent().getStringExtra("extensionfilterwl"), -1, -1, null);
		new Thread() {
			public void run() {
				List<TFile> files = fileSystem.listFiles(folder);
				final List<TFile> shown = new ArrayList<TFile>();
				if (!fileSystem.isTopDirectory(folder)) {
					shown.add(fileSystem.getUpDirectory(folder));
				}
				// A folder that cannot be read gives null here and shows only the up row, if any.
				if (files != null) {
					for (TFile tfile : files) {
						// Folders always pass. Files pass unless "folders_only" is set; they must
						// match the white list when one is given and must miss the black list.
						// With white list "jpg,png", "a.JPG" shows and "a.txt" does not.
						if (tfile.getType() == 1 || (!foldersOnly && filter.checkWhitelist(tfile) && !filter.checkBlacklist(tfile))) {
							shown.add(tfile);
						}
					}
				}
				runOnUiThread(new Runnable() {
					public void run() {
						if (spinner != null) {
							spinner.dismiss();
						}
						// current is set together with the rows it lists, not when browsing
						// starts.
						current = folder;
						((TextView) findViewById(R.id.browser_title)).setText(folder.getAbsolutePath());
						adapter.clear();
						adapter.addAll(shown);
					}
				});
			}
		}.start();
	}

	public void closeUI() {
		finish();
	}

	/**
	 * @param shares the list a file system's share gives
	 * @return its links, one per line; null when there is none
	 */
	public static String serializeShare(Object shares) {
		// Anything but a non-empty List, null included, yields null.
		if (!(shares instanceof List) || ((List<?>) shares).isEmpty()) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		for (Object link : (List<?>) shares) {
			// A separator goes before every link but the first, so ["a","b"] gives "a\nb".
			if (result.length() > 0) {
				result.append("\n");
			}
			result.append(link);
		}
		return result.toString();
	}
}
