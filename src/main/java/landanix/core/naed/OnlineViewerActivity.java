/*
 * Previews one file out of a list handed over in the launching Intent, showing documents and
 * images in a WebView and video or audio in a VideoView, and hands the user's chosen action back
 * to the caller as the activity result. onCreate calls loadUI, which reads the file system, the
 * file list and the current file from the Intent extras, wires the previous and next buttons,
 * fling gestures, the WebView client and the VideoView, then calls displayFile. displayFile asks
 * the file system for a one-hour share link on a worker thread and posts back to the UI thread to
 * choose a viewer by mime type. currentFile, allFiles, currentFs and reloadAttempt are shared by
 * the buttons, the gesture listener, the WebView client and the menu handlers, and every
 * navigation resets reloadAttempt before showing the new file. wDlg holds at most one progress
 * dialog, which page and media callbacks show and hide.
 */
package landanix.core.naed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import landanix.core.naed.client.filechooser.FileChooserActivity;
import landanix.core.naed.client.filechooser.TFile;
import landanix.core.naed.client.filechooser.TFileSystem;
import landanix.core.naed.client.filechooser.TFileUIUtil;
import landanix.core.naed.client.filechooser.local.LocalTFileSystem;
import landanix.core.naed.client.filechooser.s3.S3RemoteTFileSystem;
import landanix.core.naed.client.filechooser.unified.UnifiedTFileSystem;
import landanix.core.naed.client.s3design.AndroidS3Conf;
import landanix.core.naed.client.util.Conf;
import landanix.core.naed.client.util.LogHelper;

/**
 * The online viewer activity to preview supported mime-type (jpg, png, pdf,...)
 *
 */
public class OnlineViewerActivity extends Activity {

    private static final  String TAG = OnlineViewerActivity.class.getName();
    /**
     * The single loading dialog, or null when none is showing; only enableLoadingProgress creates
     * and clears it.
     */
    private ProgressDialog wDlg = null;

    // Google Docs online viewer
    private static final String GOOGLEDOCS_ONLINE_SERVICE                  = "https://docs.google.com/viewer";
    /**
     * Query parameter names for the document viewer URL; the embed parameter is always sent with
     * the value "true".
     */
    private static final String GOOGLEDOCS_ONLINE_SERVICE_PARAM            = "url";
    private static final String GOOGLEDOCS_ONLINE_SERVICE_EMBED_PARAMVALUE = "embedded";
    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes. In displayFile an application/ file strictly below this
     * goes to the document viewer; at or above it goes to the Office viewer, unless it is a PDF.
     */
    public  static final long   GOOGLEDOCS_ONLINE_MAXSIZE = 20 * 1024 * 1024;

    // Office365 online viewer: https://view.officeapps.live.com/op/embed.aspx?src=https://downloadlink_for_xls_or_ppt_or_doc
    // e.g: https://view.officeapps.live.com/op/embed.aspx?src=https://s3.amazon.com/download/file.docx
    private static final String OFFICE_ONLINE_SERVICE = "https://view.officeapps.live.com/op/embed.aspx";
    /**
     * Query parameter that carries the share link in the Office viewer URL.
     */
    private static final String OFFICE_ONLINE_SERVICE_PARAM = "src";

    /* OnlineViewer actions */
    public static final String OV_ACTION_OPEN_WITH = "onlineviewer_action_openwith";
    public static final String OV_ACTION_DOWNLOAD  = "onlineviewer_action_download";
    /**
     * Extra key for the TFile that the returned action applies to; it always goes alongside
     * OV_ACTION in the result Intent.
     */
    public static final String OV_ACTION_FILE      = "onlineviewer_action_file";
    /**
     * Extra key in the result Intent whose value is one of the OV_ACTION_* strings, so the caller
     * knows what to do with the file after this activity finishes.
     */
    public static final String OV_ACTION           = "onlineviewer_action";
    public static final String OV_ACTION_SHARE     = "onlineviewer_action_share";
    public static final String OV_ACTION_ADDTOMYFILES = "onlineviewer_action_addtomyfiles";
    public static final String OV_ACTION_REFRESH = "onlineviewer_action_refresh";
    /**
     * Extra keys that loadUI reads from the launching Intent: OV_FILE is the file shown first,
     * OV_FILES is the list that navigation walks, and OV_FS is the file system that shares and
     * deletes files.
     */
    public static final String OV_FILE = "onlineviewer_file";
    public static final String OV_FILES = "onlineviewer_files";
    public static final String OV_FS = "onlineviewer_fs";

    /* Menu ids */
    private static final int INITID = 1;
    /**
     * Menu ids resolve to 2, 3, 4, 6 and 5, so each one is distinct for the switch in
     * onOptionsItemSelected.
     */
    public static final int TRANSFER_ID = INITID + 1;
    public static final int SHARE_ID    = INITID + 2;
    public static final int ADDTOMYFILES_ID = INITID + 3;
    public static final int OPEN_WITH_ID = INITID + 5;
    public static final int RELOAD_ID = INITID + 4;

    /* Supported mime-types */
    public static final String[] SUPPORTED_MIME_TYPES = new String[] {
        "application/pdf", "image/",
        "video/",
        "application/vnd.ms-powerpoint", "application/vnd.ms-excel",
        "application/msword", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    };

    /**
     * The file on screen. Navigation, the title, the menu actions and the reload retries all read
     * it, and only navigation replaces it.
     */
    private TFile currentFile = null;
    /**
     * The list navigation walks in order; both nextFile and previousFile need it to be non-null.
     */
    private List<TFile> allFiles = null;
    /**
     * Used to create share links, delete local copies and look up the S3 configuration.
     */
    private TFileSystem currentFs = null;

    // Reload
    private int reloadAttempt = 0;
    /**
     * Null until onCreateOptionsMenu runs; updateTitle swaps its icon only once it exists.
     */
    private MenuItem downloadItem = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.d(TAG, "onCreate");

        // All set-up happens in loadUI, so the views and the state fields are ready before any
        // menu or lifecycle callback uses them.
        loadUI();
    }

    @Override
    public void onStart(){
        super.onStart();
        LogHelper.d(TAG, "onStart");
    }

    @Override
    public void onRestart(){
        super.onRestart();
        LogHelper.d(TAG, "onRestart");
    }

    @Override
    public void onResume(){
        super.onResume();
        LogHelper.d(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        LogHelper.d(TAG, "onPause");

        // Below API 24 playback is paused here; from API 24 on it keeps playing through onPause
        // and only stops in onStop.
        if (android.os.Build.VERSION.SDK_INT < 24) {
            // Pause!
            VideoView video = (VideoView)findViewById(R.id.online_viewer).findViewById(R.id.online_video);
            // Pausing applies only while the video view is visible, which means the current file
            // is video or audio.
            if (video != null) {
                if (video.getVisibility() == View.VISIBLE) {
                    video.pause();
                }
            }
        }

    }

    @Override
    public void onStop(){
        super.onStop();
        LogHelper.d(TAG, "onStop");

        // Stop!
        VideoView video = (VideoView)findViewById(R.id.online_viewer).findViewById(R.id.online_video);
        // stopPlayback runs only when a media file is showing; for documents the video view stays
        // GONE and is left alone.
        if (video != null) {
            if (video.getVisibility() == View.VISIBLE) {
                video.stopPlayback();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
        // Dismisses any open loading dialog so it is not left attached to a finished activity.
        enableLoadingProgress(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        LogHelper.d(TAG, "onCreateOptionsMenu: "+this);
        // Its icon later switches between download and cloud in updateTitle, following the file's
        // status.
        downloadItem = menu.add(0, TRANSFER_ID, 0, R.string.browser_menu_download);
        downloadItem.setIcon(R.drawable.download32);
        downloadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem shareMenuItem = menu.add(0,  SHARE_ID, 0, R.string.online_viewer_share_button);
        shareMenuItem.setIcon(R.drawable.baseline_share_24);
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // The map must contain both the "addToMyFiles" and "addToPlugin" keys, because each value
        // is unboxed directly.
        HashMap<String, Boolean> map = Conf.checkAddToPlugin(getS3ConfFromFS(currentFs), this);
        boolean addToMyFilesPlugin = map.get("addToMyFiles").booleanValue();
        boolean addToPlugin = map.get("addToPlugin").booleanValue();

        // addToPlugin wins when both flags are set; either way a single item is added under
        // ADDTOMYFILES_ID, and only its label differs.
        if (addToPlugin) {
            menu.add(0,  ADDTOMYFILES_ID, 0, R.string.browser_menu_addtoplugin)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        } else if (addToMyFilesPlugin) {
            menu.add(0,  ADDTOMYFILES_ID, 0, R.string.browser_menu_addtomyfiles)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        // Called here because downloadItem exists only from this point, so its icon now matches
        // the current file's status.
        updateTitle(currentFile);

         MenuItem openWithMenuItem = menu.add(0,  OPEN_WITH_ID, 0, R.string.browser_menu_open);
        openWithMenuItem.setIcon(R.drawable.open24);
        openWithMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each action except reload and delete puts OV_ACTION and OV_ACTION_FILE into this Intent
        // and closes through closeUI, leaving the caller to do the work.
        Intent result = new Intent();

        switch (item.getItemId()) {
            case SHARE_ID:
                result.putExtra(OV_ACTION, OV_ACTION_SHARE);
                result.putExtra(OV_ACTION_FILE, currentFile);
                closeUI(result);
                return true;
            case ADDTOMYFILES_ID:
                result.putExtra(OV_ACTION, OV_ACTION_ADDTOMYFILES);
                result.putExtra(OV_ACTION_FILE, currentFile);
                closeUI(result);
                return true;
            case OPEN_WITH_ID:
                result.putExtra(OV_ACTION, OV_ACTION_OPEN_WITH);
                result.putExtra(OV_ACTION_FILE, currentFile);
                closeUI(result);
                return true;
            case RELOAD_ID:
                displayFile(currentFile);
                return true;
            // The action bar's up arrow, enabled in loadUI, returns a refresh action rather than
            // just finishing.
            case android.R.id.home:
                result.putExtra(OV_ACTION, OV_ACTION_REFRESH);
                result.putExtra(OV_ACTION_FILE, currentFile);
                closeUI(result);
                return true;
            case TRANSFER_ID:
                // Status 1 or 2 is the same pair that makes updateTitle show the cloud icon; in
                // that case the button asks to delete the local copy, and any other status returns
                // a download action to the caller.
                if (currentFile.getUnifiedStatus() == 2 ||
                        currentFile.getUnifiedStatus() == 1) {
                    // Check if file is downloaded
                    final View dlgView = findViewById(R.id.online_viewer);
                    AlertDialog.Builder builder = new AlertDialog.Builder(OnlineViewerActivity.this);
                    builder.setTitle(getString(R.string.browser_menu_delete_local));
                    // The confirmation text is formatted with a count of 1, because only the
                    // current file is affected.
                    builder.setMessage(MessageFormat.format(getString(R.string.browser_menu_delete_local_confirm), String.valueOf(1)));
                    builder.setPositiveButton(R.string.browser_menu_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The delete runs on a worker thread, and every UI update goes back
                            // through dlgView.post, since toasts and views must be touched on the
                            // UI thread.
                            new Thread() {
                                public void run() {
                                    try {
                                        // On success the status is set to 0, so the refresh that
                                        // follows switches the menu icon back to download.
                                        if (currentFs.delete(currentFile, true, 1)) {
                                            currentFile.setUnifiedStatus(0);
                                            // Remove download icon
                                            dlgView.post(new Runnable(){
                                                @Override
                                                public void run() {
                                                    // Copies the new status into the matching entry of
                                                    // allFiles, so the list stays in step with
                                                    // currentFile.
                                                    updateFolderContent(allFiles);
                                                }});
                                        } else {
                                            // Toasts must be shown from the UI thread
                                            dlgView.post(new Runnable(){
                                                @Override
                                                public void run() {
                                                    Toast.makeText(OnlineViewerActivity.this,
                                                            MessageFormat.format(getString(R.string.browser_menu_delete_local_error), currentFile.getName()),
                                                            Toast.LENGTH_LONG).show();
                                                }});

                                        }
                                    } catch (Exception e){
                                        // Exceptions are only logged, so a failed delete that
                                        // throws shows no toast.
                                        LogHelper.e(TAG, "Cannot delete", e);
                                    }
                                }
                            }.start();
                        }
                    });
                    builder.setNegativeButton(R.string.browser_menu_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel leaves the file and its status unchanged.
                            return;
                        }
                    });
                    builder.show();
                } else { // Download
                    result.putExtra(OV_ACTION, OV_ACTION_DOWNLOAD);
                    result.putExtra(OV_ACTION_FILE, currentFile);
                    closeUI(result);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void updateFolderContent(List<TFile> folder) {
        // Entries are matched by name, not by absolute path as nextFile does. Only the first match
        // gets currentFile's status and refreshes the title; with no match nothing changes. The
        // folder must be non-null.
        for (TFile tfile : folder) {
            if (tfile.getName().equals(currentFile.getName())) {
                tfile.setUnifiedStatus(currentFile.getUnifiedStatus());
                updateTitle(currentFile);
                break;
            }
        }
    }

    /**
     * Retrieve the S3 Conf according to the TFileSystem type
     * @param currentFS
     * @return
     */
    public AndroidS3Conf getS3ConfFromFS(TFileSystem currentFS) {
        // Returns the configuration held by an S3RemoteTFileSystem, a LocalTFileSystem or a
        // UnifiedTFileSystem, and null for any other type or for null.
        AndroidS3Conf result = null;
        // Get the associated credentials
        // S3RemoteTFileSystem or LocalTFileSystem
        if (currentFS instanceof S3RemoteTFileSystem) {
            result = ((S3RemoteTFileSystem) currentFS).getS3Conf();
            // A file system that has no context gets this activity attached, so later calls made
            // through it have one.
            if (((S3RemoteTFileSystem)currentFS).getContext() == null) {
                // Creation context pb
                result.setKey(result.getKey());
                currentFS.setContext(this);
            }
        } else if (currentFS instanceof LocalTFileSystem) {
            result = ((LocalTFileSystem)currentFS).getS3Conf();
            if (((LocalTFileSystem)currentFS).getContext() == null) {
                // Creation context pb
                result.setKey(result.getKey());
                currentFS.setContext(this);
            }
        } else if (currentFS instanceof UnifiedTFileSystem) {
            result = ((UnifiedTFileSystem)currentFS).getS3Conf();
            if (((UnifiedTFileSystem)currentFS).getContext() == null) {
                // Creation context pb
                result.setKey(result.getKey());
                currentFS.setContext(this);
            }
        }

        return result;
    }

    /**
     * Check if the entry type is supported by the online viewer
     * @param tf the TFile to be checked
     * @return
     */
    public static boolean isSupported(TFile tf) {
        boolean result = false;

        // Matching is by prefix. "image/png" matches "image/", and a null file or a null mime type
        // gives false. "audio/" is not in the list, so navigation skips audio files.
        if ((tf != null) && (tf.getMimeType() != null)) {
            for (String entry : SUPPORTED_MIME_TYPES) {
                if (tf.getMimeType().startsWith(entry)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Find the next supported file in the TFile list
     * @param startFile the current startFile
     * @return the next TFile
     */
    private TFile nextFile(TFile startFile) {
        // Finds the first entry whose absolute path equals startFile's, then scans forward for a
        // supported file. With [a.pdf, b.txt, c.png] and start a.pdf, index 0 is found, b.txt is
        // skipped and c.png is returned. The result is null if startFile is not in the list or
        // nothing supported follows it.
        TFile result = null;

        // Find startFile index
        int indexStartFile = -1;
        for (int i = 0; i < allFiles.size(); i++) {
            if (allFiles.get(i).getAbsolutePath().equals(startFile.getAbsolutePath())) {
                indexStartFile = i;
                break;
            }
        }


        // If found, find the next supported file, or null if not found
        if (indexStartFile != -1) {
            for (int i = indexStartFile + 1; i < allFiles.size(); i++) {
                if (isSupported(allFiles.get(i))) {
                    result = allFiles.get(i);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Find the previous supported file in the TFile list
     * @param startFile the current startFile
     * @return the previous TFile
     */
    private TFile previousFile(TFile startFile) {
        // Mirrors nextFile but scans backward. With [a.pdf, b.txt, c.png] and start c.png, index 2
        // is found, b.txt is skipped and a.pdf is returned; it is null at the start of the list or
        // when the file is not found.
        TFile result = null;

        // Find startFile index
        int indexStartFile = -1;
        for (int i = 0 ; i < allFiles.size(); i++) {
            if (allFiles.get(i).getAbsolutePath().equals(startFile.getAbsolutePath())) {
                indexStartFile = i;
                break;
            }
        }


        // If found, find the previous supported file, or null if not found
        if (indexStartFile != -1) {
            for (int i = indexStartFile -1; i >= 0; i--) {
                if (isSupported(allFiles.get(i))) {
                    result = allFiles.get(i);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Load the UI
     */
    public void loadUI() {

        // retrieve parameters
        currentFs = (TFileSystem)getIntent().getSerializableExtra(OV_FS);
        // Unchecked cast of the list the caller put under OV_FILES; the three fields must be set
        // before displayFile and the menu code use them.
        allFiles = (List<TFile>)getIntent().getSerializableExtra(OV_FILES);
        currentFile = (TFile)getIntent().getSerializableExtra(OV_FILE);

        // The layout has to be inflated before any findViewById below returns the viewer's views.
        setContentView(R.layout.online_viewer);

        // Up navigation in actionBar
        if (getActionBar() != null) {
            // The up arrow shows up as android.R.id.home in onOptionsItemSelected; the action bar
            // title is hidden because the layout's own TextView shows the file name.
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(false);
        }

        final View mainView = findViewById(R.id.online_viewer);

        //  Bind Navigation buttons
        View nextButton = mainView.findViewById(R.id.online_viewer_next);
        // Does nothing at the end of the list; otherwise it switches file and starts a fresh retry
        // count.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TFile nextFile = nextFile(currentFile);
                if (nextFile != null) {
                    currentFile = nextFile;
                    reloadAttempt = 0;
                    displayFile(currentFile);
                }
            }
        });

        View previousButton = mainView.findViewById(R.id.online_viewer_previous);
        // Same as the next button, but moving backward through the list.
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TFile previousFile = previousFile(currentFile);
                if (previousFile != null) {
                    currentFile = previousFile;
                    reloadAttempt = 0;
                    displayFile(currentFile);
                }
            }
        });

        // Bind webview for preview
        final WebView browser = (WebView)mainView.findViewById(R.id.online_viewer_webview);
        // Transparent so the layout behind shows through until a page paints.
        browser.setBackgroundColor(Color.TRANSPARENT);

        WebSettings webSettings = browser.getSettings();
        // JavaScript is needed both by the viewer pages and by the script that onPageFinished
        // injects.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        // Wide viewport plus overview mode fits wide pages to the screen; zoom works by pinch,
        // with the on-screen controls hidden.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // Overlay scroll bars
        browser.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Bind the client
        browser.setWebViewClient(new AppWebViewClient());

        // detect left/right flings
        final GestureDetector gestureDetector = new GestureDetector(this, new CustomGestureDetector(browser));

        // When the detector reports a handled fling, true is returned and the WebView does not
        // process that event; other touches reach it for scrolling and zooming.
        browser.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        // Bind VideoView for audio and video
        final VideoView videoView = (VideoView) mainView.findViewById(R.id.online_video);
        // White until onPrepared turns it transparent, so nothing shows through while the media
        // buffers.
        videoView.setBackgroundColor(Color.WHITE);
        MediaController mCtlr = new MediaController(this);
        mCtlr.setMediaPlayer(videoView);
        videoView.setMediaController(mCtlr);
        // Hides the loading dialog that displayFile opened for the media branch.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.setBackgroundColor(Color.TRANSPARENT);
                enableLoadingProgress(false);
            }
        });

        // Display initial file
        displayFile(currentFile);
    }

    /**
     * Turns horizontal flings on the WebView into next and previous file navigation.
     */
    private class CustomGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private WebView webView = null;

        public CustomGestureDetector(WebView view) {
            webView = view;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            // Events with more than one pointer are ignored, so pinch zooming never changes the
            // file.
            if (event1 == null || event2 == null)
                return false;
            if (event1.getPointerCount() > 1 || event2.getPointerCount() > 1)
                return false;
            else {
                try {
                    // Needs more than 100 px of horizontal travel and a horizontal speed above 800
                    // px/s. A swipe from x=500 to x=350 at -1200 px/s gives 150 > 100 and 1200 >
                    // 800, so it moves to the next file.
                    if (event1.getX() - event2.getX() > 100 && Math.abs(velocityX) > 800) { // fling left
                        TFile handlefile = nextFile(currentFile);
                        if (handlefile != null) {
                            currentFile = handlefile;
                            reloadAttempt = 0;
                            displayFile(currentFile);
                        }

                        // Returns true even when no file is left, so the fling is still consumed
                        // at the end of the list.
                        return true;
                    } else if (event2.getX() - event1.getX() > 100 && Math.abs(velocityX) > 800) { // fling right
                        TFile handlefile = previousFile(currentFile);
                        if (handlefile != null) {
                            currentFile = handlefile;
                            reloadAttempt = 0;
                            displayFile(currentFile);
                        }

                        return true;
                    }
                } catch (Exception ignored) {
                }

                // Slow or short swipes, and any exception during navigation, fall through to here
                // and leave the event to the WebView.
                return false;
            }
        }
    }

    /**
     * WebViewClient for processing WebView events
     */
    public class AppWebViewClient extends WebViewClient {
        public AppWebViewClient() {
            super();
            LogHelper.i(TAG, "WebView instantied");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogHelper.i(TAG, "WebView shouldOverrideUrlLoading");
            view.loadUrl(url);
            enableLoadingProgress(true);
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LogHelper.i(TAG, "WebView onPageStarted");
            super.onPageStarted(view, url, favicon);
            // enableLoadingProgress creates a dialog only when none exists, so calling it here
            // after shouldOverrideUrlLoading still leaves a single dialog.
            view.setBackgroundColor(Color.TRANSPARENT);
            enableLoadingProgress(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LogHelper.i(TAG, "WebView onPageFinished");
            // The dialog is hidden before the script runs, so a retry started from the script's
            // result can show it again through displayFile's page load.
            enableLoadingProgress(false);
            super.onPageFinished(view, url);

            // Click remove
            try {
                // The script removes the first element with role="button" and returns 'ok'. If no
                // such element exists, querySelector gives null and the call throws, so the result
                // is not "ok" and injectJS treats it as a failed load.
                injectJS(view, "javascript:(function() { document.querySelector('[role=\"button\"]').remove();return 'ok';})()", url);
            } catch (Exception e) {
                LogHelper.e(TAG, "Cannot inject JavaScript on " + e.getMessage());
            }
        }

        public void injectJS(WebView view, String js, final String url) {
            // From KitKat on, the script's result comes back through a callback that can trigger
            // retries; older versions run it as a javascript: URL, where no result comes back and
            // no retry ever happens.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                view.evaluateJavascript(js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        LogHelper.i(TAG, "Value callback "+s);
                        // evaluateJavascript hands back the value JSON-encoded, so a string result
                        // arrives wrapped in quotes as "ok", and a failure arrives as null or
                        // something else.
                        if ((s == null) || (!(s.equalsIgnoreCase("\"ok\"")))) {
                            // Try to reload if the url is a google url
                            if ((url != null) && (url.startsWith(GOOGLEDOCS_ONLINE_SERVICE))) {
                                // Try to reload
                                reloadAttempt++;
                                // Only Google Docs viewer URLs are retried, at most 10 times per
                                // file and 750 ms apart. reloadAttempt is reset to 0 when the
                                // buttons or a fling show another file. After the limit, a toast
                                // shows the attempt count.
                                if (reloadAttempt <= 10) {
                                    // The reload waits on the UI thread's queue, not in a sleep
                                    // that would freeze the screen.
                                    view.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                LogHelper.i(TAG, "Try to reload (attempt " + reloadAttempt + ") " + url);
                                                // Reloads through displayFile rather than the failed
                                                // URL, so each attempt requests a new share link and
                                                // builds the viewer URL again.
                                                displayFile(currentFile);
                                            } catch (Exception e) {
                                                LogHelper.e(TAG, e.getMessage());
                                            }
                                        }
                                    }, 750);
                                } else {
                                    // Display error
                                    Toast.makeText(OnlineViewerActivity.this, MessageFormat.format(getString(R.string.browser_menu_remote_view_loading_error), reloadAttempt), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            LogHelper.i(TAG, "Page loaded successfully ");
                        }
                    }
                });
            } else {
                view.loadUrl(js);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            LogHelper.i(TAG, "WebView onReceivedError");
            // Hides the dialog and shows the error description in a toast; no retry is made for
            // this kind of failure.
            enableLoadingProgress(false);
            LogHelper.e(TAG, "Error("+errorCode+"): "+description);
            Toast.makeText(OnlineViewerActivity.this, MessageFormat.format(getString(R.string.browser_menu_remote_view_loading_error), description), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError e) {
            LogHelper.i(TAG, "WebView onReceivedSslError");
            // Leaves the choice to the user: the proceed button calls handler.proceed() and the
            // cancel button calls handler.cancel().
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    OnlineViewerActivity.this);
            builder.setMessage(R.string.online_viewer_notification_error_ssl_cert_invalid);
            builder.setPositiveButton(R.string.toolbar_download_prompt_proceed,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.proceed();
                        }
                    });
            builder.setNegativeButton(R.string.browser_menu_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Update the title of the current file
     * @param tfile the current tfile
     */
    private void updateTitle(TFile tfile) {
        // A resource of -1 means there is no sync icon, and the title then shows none.
        int syncIcon = 0;
        // Update title
        TextView title =
                (TextView) findViewById(R.id.online_viewer).findViewById(R.id.online_viewer_title);
        // The name always comes from the file passed in; callers pass currentFile.
        title.setText(tfile.getName());

        // The icon resource depends on the file's status and the S3 configuration of currentFs.
        syncIcon = TFileUIUtil.getUnifiedSyncResource(tfile, this, getS3ConfFromFS(currentFs));

        title.setCompoundDrawablesWithIntrinsicBounds(syncIcon != -1 ? syncIcon : 0, 0, 0, 0);

        // Update download icon
        if (downloadItem != null) {
            // Status 1 or 2 shows the cloud icon, matching the delete branch for TRANSFER_ID; any
            // other status shows the download icon.
            if ((tfile.getUnifiedStatus() == 2) ||
                    (tfile.getUnifiedStatus() == 1)) {
                downloadItem.setIcon(R.drawable.cloud32);
            } else {
                downloadItem.setIcon(R.drawable.download32);
            }
        }
    }

    /**
     * Display the file on preview
     * @param file
     */
    private void displayFile(TFile file) {

        // Display only if not null
        if (file == null) return;

        // Callers always pass currentFile, so the buttons and title below, which read currentFile,
        // describe the file being loaded.
        final View mainView = findViewById(R.id.online_viewer);
        final WebView browser = (WebView)mainView.findViewById(R.id.online_viewer_webview);
        final VideoView videoView = (VideoView) mainView.findViewById(R.id.online_video);

        // Disable Previous/Next if necessary
        View previousButton = mainView.findViewById(R.id.online_viewer_previous);
        View nextButton = mainView.findViewById(R.id.online_viewer_next);

        // Invisible videoView
        videoView.setVisibility(View.GONE);
        // Every call starts from the WebView; only the media branch later swaps in the VideoView.
        browser.setVisibility(View.VISIBLE);

        // Disable previous button
        if (previousFile(currentFile) == null) {
            // Buttons are disabled when no supported file lies in that direction, for example at
            // the first or last supported entry.
            previousButton.setEnabled(false);
        } else {
            previousButton.setEnabled(true);
        }

        // Disable next button
        if (nextFile(currentFile) == null) {
            nextButton.setEnabled(false);
        } else {
            nextButton.setEnabled(true);
        }

        // Update title
        updateTitle(currentFile);

        // Preview supported mime-type, and additionally SS, DOC, PRES files
        new Thread() {

            // The share call runs on a worker thread, and the view work is posted back through
            // mainView.post because views must be touched on the UI thread.
            public void run() {

                // Create temporary share link for 1 hour (in plain text)
                Calendar cal = Calendar.getInstance();
                // The link expires one hour from the time this runs.
                cal.add(Calendar.HOUR_OF_DAY, 1);
                Date expiration = cal.getTime();

                List<TFile> temp = new ArrayList<>();
                temp.add(file);
                // The file is wrapped in a one-element list because share takes a list; a null or
                // empty link leaves the viewer blank and shows no error.
                final String txt = FileChooserActivity.serializeShare(currentFs.share(temp, expiration));

                if ((txt != null) && (txt.length() > 0)) {
                    mainView.post(new Runnable() {
                        public void run() {
                            // Process the share link
                            LogHelper.i(TAG, "Shared link: " + txt);

                            String urlTarget = null;
                            // A 5 MB .docx goes to the document viewer and a 30 MB .xlsx to the
                            // Office viewer. A 30 MB PDF gets a static message page, leaving
                            // urlTarget null so the later loadUrl is skipped.
                            if (file.getMimeType().startsWith("application/")) {
                                // If size < 20MB
                                if (file.getSize() < GOOGLEDOCS_ONLINE_MAXSIZE) {
                                    // e.g: https://docs.google.com/viewer?url=LINK&embedded=true
                                    List<BasicNameValuePair> params = new ArrayList<>();
                                    params.add(new BasicNameValuePair(GOOGLEDOCS_ONLINE_SERVICE_PARAM, txt));
                                    params.add(new BasicNameValuePair(GOOGLEDOCS_ONLINE_SERVICE_EMBED_PARAMVALUE, "true"));
                                    // URLEncodedUtils percent-encodes the share link, so the
                                    // link's own ? and & do not break the outer query string.
                                    urlTarget = GOOGLEDOCS_ONLINE_SERVICE + "?" + URLEncodedUtils.format(params, "UTF8");
                                } else if (!(file.getMimeType().startsWith("application/pdf"))) {
                                    // If file >= 20MB, and doesn't start with pdf
                                    List<BasicNameValuePair> params = new ArrayList<>();
                                    params.add(new BasicNameValuePair(OFFICE_ONLINE_SERVICE_PARAM, txt));
                                    urlTarget = OFFICE_ONLINE_SERVICE + "?" + URLEncodedUtils.format(params, "UTF8");
                                } else {
                                    String content = "<html><head><meta name='viewport' content='width=device-width, user-scalable=yes'/></head><body bgcolor='#FFFFFF'><center><p>Document too large to be viewed online, please download it.</p></body></html>";
                                    browser.loadDataWithBaseURL("http://s3.amazonaws.com", content, "text/html", "UTF-8", "http://s3.amazonaws.com");
                                }

                                LogHelper.i(TAG, "Open link: " + urlTarget);

                                // The null check covers the large-PDF case, whose page was already
                                // loaded directly.
                                if ((urlTarget != null) && (urlTarget.length() > 0)) {
                                    browser.loadUrl(urlTarget);
                                }


                            } else if (file.getMimeType().startsWith("image/")) {
                                LogHelper.i(TAG, "Open link: " + txt);

                                // The image is wrapped in HTML with max-width 100%, so a wide
                                // image scales down to the screen width while pinch zoom still
                                // works.
                                String content = "<html><meta name='viewport' content='width=device-width, user-scalable=yes'/></head><body><center><img style='max-width: 100%;' src='"+txt+"'/></center></body></html>";
                                browser.loadDataWithBaseURL("http://s3.amazonaws.com", content, "text/html", "UTF-8", "http://s3.amazonaws.com");
                            } else if (file.getMimeType().startsWith("video/") || file.getMimeType().startsWith("audio/")) {
                                // Audio reaches this branch only when the caller passes it as
                                // OV_FILE, because navigation skips types that isSupported
                                // rejects.
                                urlTarget = txt;
                                LogHelper.i(TAG, "Open link: " + urlTarget);

                                // VideoView
                                videoView.setVisibility(View.VISIBLE);
                                browser.setVisibility(View.GONE);
                                // The dialog stays up until onPrepared in loadUI hides it.
                                enableLoadingProgress(true);
                                Uri uri = Uri.parse(urlTarget);
                                videoView.setVideoURI(uri);
                                // Calling start right after setting the URI is allowed; VideoView
                                // begins playing once the media is prepared.
                                videoView.start();
                            }
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Enable the loading process. Only one dialog per request.
     * @param enable if true, loading process is anabled
     */
    private void enableLoadingProgress(boolean enable) {
        // Enabling while a dialog is already showing does nothing, and disabling when none exists
        // does nothing, so repeated calls from page and media callbacks are harmless.
        if (enable) {
            if (wDlg == null) {
                wDlg = new ProgressDialog(this);
                wDlg.setMessage(getString(R.string.browser_menu_loading));
                wDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                wDlg.show();
            }
        } else {
            if (wDlg != null) {
                wDlg.dismiss();
                wDlg = null;
            }
        }
    }

    /**
     * Close the activity with the optional result
     * @param result
     */
    public void closeUI(Intent result) {
        // The result code is always RESULT_OK; a null Intent just sends no extras.
        if (result != null) {
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_OK);
        }

        // finish() returns control to the caller, which receives the result set just above.
        finish();
    }
}
