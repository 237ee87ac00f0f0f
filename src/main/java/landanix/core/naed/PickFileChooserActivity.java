/*
 * Runs the local file browser as a picker that hands a chosen file or folder back to the calling
 * activity instead of opening it. loadUI reads the launching intent's type, data and extras,
 * writes the start folder and the filters back into that intent under the keys initfolder,
 * typefilter, extensionfilterwl and extensionfilterbl, and then calls the parent's loadUI. After
 * that it recolors the title and list, shows the OK/Cancel bar and wires both buttons. OK returns
 * a path typed into the bottom text line, or the first selected file, or the current folder for a
 * directory request, while Cancel returns no data.
 */
package landanix.core.naed;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import landanix.core.naed.client.filechooser.FileChooserHelper;
import landanix.core.naed.client.filechooser.TFile;
import landanix.core.naed.client.util.Conf;
import landanix.core.naed.client.util.LogHelper;

/**  
 Description: File chooser for picking files or folders.
 <br>File list display on {@link LocalFileChooserActivity} (external storage).
 */
public class PickFileChooserActivity extends LocalFileChooserActivity{
	
	/**
	 * Used as the log tag when a color extra fails to parse as hex.
	 */
	private static final String TAG = PickFileChooserActivity.class.getName();
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    public void onDestroy(){
    	super.onDestroy();
    	// The selection list is fetched from the FileChooserHelper singleton for the current
    	// filesystem and emptied in place, so entries picked here do not outlive the activity.
    	List<TFile> selection = FileChooserHelper.getInstance().getSelectedFiles(CURRENTFS);
        if(selection!=null){
            selection.clear();
        }
    }

	public void loadUI() {
		// Picker settings: no wait spinner, a tap selects rather than opens, results go back
		// through an intent, and no ads. They are set before super.loadUI() runs further down in
		// this method.
		useWaitSpinner = false;
		
		openOnClick = false;
		intentOnly = true;
		displayAds = false;
		
		if(Conf.FLAG_BLUR_BEHIND_ENABLED){
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        }

        // The MIME type of the launching intent decides whether the chooser opens at all and
        // whether only folders are listed; the intent data gives the start folder.
        Intent int_extra = this.getIntent();
        String reference_type = int_extra.getType();
        Uri initial_folder = int_extra.getData();

        // With no data in the intent, the default external storage is used, and the root "/" is
        // used if none is reported, so initial_folder is a file URI from here on.
        if(initial_folder==null){
            File ext = Conf.getDefaultExternalStorage(this);
            if(ext==null){
                ext = new File("/");
            }
            initial_folder = Uri.fromFile(ext);
        }
        
        // A caller must set a MIME type on the intent; without one the else branch closes the
        // chooser at once.
        if(initial_folder!=null && reference_type!=null){

            String title = int_extra.getStringExtra("explorer_title");
            int_extra.getIntExtra("explorer_icon", Conf.ICON32);

            if(title!=null){
                setTitle(title);
            }

            int_extra.putExtra("initfolder", initial_folder.toString());

            // A type ending in the directory suffix limits the listing to folders. The OK handler
            // checks the same suffix to return the current folder when nothing is selected.
            if(reference_type!=null && reference_type.endsWith("lysesoft.andexplorer.directory")){
                int_extra.putExtra("typefilter", "folders_only");
            }


            // Null or empty whitelist and blacklist strings are skipped, so no filter extra is
            // written for them.
            String extension_whitelist_filter = int_extra.getStringExtra("browser_filter_extension_whitelist");
            if(extension_whitelist_filter!=null && extension_whitelist_filter.length()>0){
                int_extra.putExtra("extensionfilterwl", extension_whitelist_filter);
            }
            String extension_blacklist_filter = int_extra.getStringExtra("browser_filter_extension_blacklist");
            if(extension_blacklist_filter!=null && extension_blacklist_filter.length()>0){
                int_extra.putExtra("extensionfilterbl", extension_blacklist_filter);
            }
            
            // This runs only after every extra above has been added to the same Intent object, so
            // getIntent() inside the parent already carries them. The view lookups below come
            // after this call.
            super.loadUI();

            //Setup UI

            String title_bg_color = int_extra.getStringExtra("browser_title_background_color");
            // Colors arrive as hex strings that include the alpha byte; "ff000000" parses to
            // 4278190080, and the int cast gives 0xFF000000, which is opaque black.
            if(title_bg_color!=null){
                ((TextView)findViewById(R.id.browser_title))
                .setBackgroundColor((int) getLong(title_bg_color));
            }
            String title_fg_color = int_extra.getStringExtra("browser_title_foreground_color");
            if(title_fg_color!=null){
                ((TextView)findViewById(R.id.browser_title))
                .setTextColor((int) getLong(title_fg_color));
            }
            String browser_bg_color = int_extra.getStringExtra("browser_list_background_color");
            if(browser_bg_color!=null){
                ((ListView)findViewById(R.id.browser_list))
                .setBackgroundColor((int) getLong(browser_bg_color));
            }

            ((TableLayout) findViewById(R.id.browser_toolbar)).setVisibility(View.GONE);

            //Prepare TextField if needed.
            String booleanflag = int_extra.getStringExtra("browser_line");
            // Any non-null value turns on the text line; the string's content is not checked.
            if(booleanflag!=null){
                lineTextField = true;

                String default_value = int_extra.getStringExtra("browser_line_textfield");
                // When the view exists, the optional default value pre-fills the typed name.
                if(default_value!=null && lineTextFieldView!=null){
                    lineTextFieldView.setText(default_value);
                }
                ((TableLayout) findViewById(R.id.browser_bottomlinebar)).setVisibility(View.VISIBLE);
            }

            ((TableLayout) findViewById(R.id.browser_bottombar)).setVisibility(View.VISIBLE);

            // The open button is reused as the OK button, and its click handler builds the result
            // intent.
            Button open_button = (Button)findViewById(R.id.bottombar_open_button_id);
            open_button.setText(R.string.browser_menu_ok);
            open_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {   
                    int resultCode = RESULT_OK;
                    Intent data = new Intent();

                    // Text-line mode: the result is the current folder joined with the typed name,
                    // and the selection is ignored.
                    if(lineTextField && lineTextFieldView!=null){
                        TFile parentDirectory = current;
                        String fullPath = null;

                        String value = lineTextFieldView.getText().toString();

                        if(value!=null && parentDirectory!=null && value.length()>0){
                            Uri dataContent = null;
                            if(parentDirectory.isExternalForm()){
                                fullPath = parentDirectory.getAbsolutePath() + "/" + value;
                                dataContent = Uri.parse(fullPath);
                            }else{
                                fullPath = parentDirectory.getAbsolutePath() + File.separator + value;
                                File sel = new File(fullPath);
                                dataContent = Uri.fromFile(sel);
                            }

                            if(dataContent!=null){
                                data.setData(dataContent);
                            }
                        }
                    }else{

                        // Only the first selected entry is returned, even when several are
                        // selected.
                        if(selection!=null && selection.size()>=1){
                            TFile sel_data = selection.get(0);
                            String dataType = sel_data.getMimeType();

                            Uri dataContent = Uri.parse(sel_data.toURI());
                            if(dataContent!=null){
                                data.setData(dataContent);
                            }
                            // setDataAndType sets the same URI together with the MIME type,
                            // because setData alone clears the type.
                            if(dataContent!=null && dataType!=null){
                                data.setDataAndType(dataContent, dataType);
                            }
                        }else{
                            // With no selection, only a directory request returns the current
                            // folder; any other request ends with an empty result intent.
                            String reference_type = PickFileChooserActivity.this.getIntent().getType();
                            if(current!=null && reference_type!=null && reference_type.endsWith("lysesoft.andexplorer.directory")){
                                Uri dataContent = Uri.parse(current.toURI());
                                if(dataContent!=null){
                                    data.setData(dataContent);
                                }
                            }
                        }
                    }
                    // RESULT_OK is sent even when no data URI was set, so the caller must check
                    // getData() for null.
                    PickFileChooserActivity.this.setResult(resultCode, data);
                    closeUI();
                }
            });  

            Button cancel_button = (Button)findViewById(R.id.bottombar_cancel_button_id);
            cancel_button.setText(R.string.browser_menu_cancel);
            cancel_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {   
                    int resultCode = RESULT_CANCELED;

                    PickFileChooserActivity.this.setResult(resultCode);
                    closeUI();
                }
            });

            // Stretches the window to full width and height of the screen.
            WindowManager.LayoutParams winParams = getWindow().getAttributes();
            winParams.height = WindowManager.LayoutParams.FILL_PARENT;
            winParams.width = WindowManager.LayoutParams.FILL_PARENT;
            getWindow().setAttributes(winParams);

        }else{
            // Closing without calling setResult leaves Android's default result, RESULT_CANCELED.
            closeUI();
        }
    }

    /**
     * Parses a hex color string with no "#" or "0x" prefix. A null or malformed value is logged
     * and gives -1, which casts to 0xFFFFFFFF, opaque white.
     */
    protected long getLong(String color){
        long result = -1;
        if(color!=null){
            try{
                result = Long.parseLong(color, 16);
            }catch(NumberFormatException e){
                LogHelper.e(TAG, e.getMessage(), e);
            }
        }
        return result;
    }
    
    /**
     * The OK and Cancel paths both close through this method after setting their result.
     */
    public void closeUI(){
        finish();
    }
    
}
