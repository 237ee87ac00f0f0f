/*
 * Runs the S3 browser either as a picker or as a plain browser, opened with an S3 address as the
 * intent data. Before calling super.onCreate it copies the data URI and remote folder into extras,
 * resets the shared FileChooserHelper, and switches the filesystem and clipboard when the bucket
 * extra is an https address. Once the parent has built the views, it recolors them and hides the
 * switch and transfer buttons. For ACTION_PICK it also shows an OK/Cancel bar, and OK returns the
 * first selected entry's path or, for a folders-only request, the current folder. Without intent
 * data the activity finishes right away.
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

import landanix.core.naed.client.filechooser.FileChooserHelper;
import landanix.core.naed.client.filechooser.TFile;
import landanix.core.naed.client.util.Conf;

/**  
 Description: File chooser for picking S3 files or folders.
 <br>File list display on {@link S3FileChooserActivity} (S3 storage).
 */
public class PickS3FileChooserActivity extends S3FileChooserActivity{

	public void onCreate(Bundle savedInstanceState) {
		Intent int_extra = this.getIntent();
		Uri data = int_extra.getData();
		String action = int_extra.getAction();
		// Intent data is required; the else branch still calls super.onCreate, as Android
		// requires, and then finishes.
		if(data!=null){
			int_extra.putExtra("s3_url",data.toString());

        	String folder = int_extra.getStringExtra("remote_folder");
    		if(folder!=null && folder.length()>0){
    			int_extra.putExtra("initfolder",folder);
    		}
    		
        	// Clears the shared helper state before a filesystem is chosen, so selections and
        	// clipboard from an earlier session do not carry over.
        	FileChooserHelper.getInstance().hardReset();
        	String bucket = int_extra.getStringExtra("s3_bucket");
        	// A bucket given as an https address switches CURRENTFS to the remote filesystem
        	// implementation, and the clipboard is re-fetched for that filesystem.
        	if(bucket!=null && bucket.startsWith("https://")){
        		CURRENTFS = FileChooserHelper.FILESYSTEMIMPL_REMOTE_SP;
        		clipboard = FileChooserHelper.getInstance().getClipBoard(CURRENTFS);
        	}
        	
        	// Pick mode swaps the wait spinner for the large progress request. Both flags are set
        	// before super.onCreate runs.
        	if(action!=null && action.equalsIgnoreCase(Intent.ACTION_PICK)){
        		useWaitSpinner = false;
    			largeProgressRequest = true;
        	}
        	displayAds = false;
    		// The title, colors and buttons below are set after this call, once the parent has set
    		// up the views.
    		super.onCreate(savedInstanceState);
    		
    		String title = int_extra.getStringExtra("explorer_title");
    		if(title!=null){
    			setTitle(title);
    		}
    		// getLong parses hex including alpha, e.g. "ff0000ff" becomes 4278190335, which casts
    		// to 0xFF0000FF, opaque blue.
    		int_extra.getIntExtra("explorer_icon",Conf.ICON32);
    		
    		String title_bg_color = int_extra.getStringExtra("browser_title_background_color");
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
			
			((Button)findViewById(R.id.toolbar_switch_label_id)).setVisibility(View.GONE);//Cannot switch
			((Button)findViewById(R.id.toolbar_transfer_label_id)).setVisibility(View.GONE);//Cannot upload
			
			// Only ACTION_PICK shows the OK/Cancel bar and hides the exit button; any other action
			// leaves a plain browser.
			if(action!=null && action.equalsIgnoreCase(Intent.ACTION_PICK)){
				
	            ((TableLayout) findViewById(R.id.browser_bottombar)).setVisibility(View.VISIBLE);
	            
	            Button open_button = (Button)findViewById(R.id.bottombar_open_button_id);
	            open_button.setText(R.string.browser_menu_ok);
	            open_button.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View view) {   
	                	int resultCode = RESULT_OK;
	                    Intent data = new Intent();
	                	
                		// Only the first selected entry is returned; its absolute path is parsed
                		// as the data URI, with its MIME type attached when known.
                		if(selection!=null && selection.size()>=1){
                			TFile sel_data = selection.get(0);
                			String dataType = sel_data.getMimeType();
                			
                			Uri dataContent = null;
                			if(sel_data.isExternalForm()){
                				
                				dataContent = Uri.parse(sel_data.getAbsolutePath());
                			}else{
                				
                				dataContent = Uri.parse(sel_data.getAbsolutePath());
                			}
                			if(dataContent!=null){
            					data.setData(dataContent);
            				}
                			if(dataContent!=null && dataType!=null){
            					data.setDataAndType(dataContent, dataType);
            				}
                		}else{
                        	// Unlike the local picker, folder mode here is read from the
                        	// typefilter extra, and the current folder is returned only when that
                        	// extra ends with "folders_only".
                        	String reference_type = PickS3FileChooserActivity.this.getIntent().getStringExtra("typefilter");
                        	if(current!=null && reference_type!=null && reference_type.endsWith("folders_only")){
                        		Uri dataContent = Uri.parse(current.getAbsolutePath());
    		                	if(dataContent!=null){
    		                		data.setData(dataContent);
    		                	}
                        	}
                        }
	                	// RESULT_OK is sent even with no data URI, so callers must check getData()
	                	// for null.
	                	PickS3FileChooserActivity.this.setResult(resultCode, data);
	                    finish();
	                }
	            });  
	    		
	            Button cancel_button = (Button)findViewById(R.id.bottombar_cancel_button_id);
	            cancel_button.setText(R.string.browser_menu_cancel);
	            cancel_button.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View view) {   
	                	int resultCode = RESULT_CANCELED;
	                	PickS3FileChooserActivity.this.setResult(resultCode);
	                    finish();
	                }
	            });
	            
				((Button)findViewById(R.id.toolbar_exit_label_id)).setVisibility(View.GONE);
	            
	            // Stretches the picker window to full width and height of the screen.
	            WindowManager.LayoutParams winParams = getWindow().getAttributes();
				winParams.height = WindowManager.LayoutParams.FILL_PARENT;
		        winParams.width = WindowManager.LayoutParams.FILL_PARENT;
				getWindow().setAttributes(winParams);
			}
		}else{
			super.onCreate(savedInstanceState);
			finish();
		}
	}
	
	/**
	 * Same hex parse as the local picker, but a parse error is swallowed without logging and -1 is
	 * returned.
	 */
	protected long getLong(String colorVal){
    	long result = -1;
    	if(colorVal!=null){
    		try{
    			result = Long.parseLong(colorVal, 16);
    		}catch(NumberFormatException e){
    		}
    	}
    	return result;
    }
	
}
