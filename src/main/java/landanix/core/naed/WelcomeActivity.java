/*
 * Runs a first-launch setup flow that steps a ViewFlipper from sign-in to home-directory choice
 * and then hands off to SettingsActivity. One AndroidS3Conf, read from the "landanix" shared
 * preferences in loadSettings during onCreate, is read and changed by the click handlers and
 * written back through saveSettings. Authentication runs on a worker thread, and its result is
 * posted back to the UI thread through a Handler created before the thread starts. Directory picks
 * return through onActivityResult under two request codes and are shown by loadLocalHomeDir.
 * Storage write permission is requested once the layout is loaded.
 */
package landanix.core.naed;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.net.URI;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import landanix.core.naed.client.filechooser.TFile;
import landanix.core.naed.client.s3design.AndroidS3Conf;
import landanix.core.naed.client.s3design.AuthStatus;
import landanix.core.naed.client.scanner.MediaScannerConnectionWrapper;
import landanix.core.naed.client.util.API19;
import landanix.core.naed.client.util.Conf;
import landanix.core.naed.client.util.LogHelper;

/**
 * Welcome activity
 */
public class WelcomeActivity extends Activity {

	/** Tag for logging */
	private static final String TAG = WelcomeActivity.class.getName();
	
	/** Language selection */
	private ArrayAdapter<CharSequence> languagesAdapter = null;
	/**
	 * Filled only by detectLanguage; saveLanguage does nothing while languagesAdapter is still
	 * null.
	 */
	private Spinner languages = null;

	/**
	 * Created by loadSettings inside loadUI, so every click handler and the sign-in thread rely on
	 * it being non-null by the time they run.
	 */
	private AndroidS3Conf s3Conf = null;
	
	/** Android call ids */
	public static final int PICK_HOMEDIR_REQUEST_CODE = 13;
	/**
	 * The two codes tell the pickers apart in onActivityResult: code 13 returns a file path or URI
	 * from PickFileChooserActivity, and code 14 returns a document tree URI.
	 */
	public static final int PICK_HOMEDIR_EXTERNAL_REQUEST_CODE = 14;

	/** Request code */
	public static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 999;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogHelper.d(TAG, "onCreate");
		loadUI();
		
		// Check permissions
		checkPermissions();
	}
	
	/**
	 * Check permissions
	 */
	public void checkPermissions(){
		// shouldShowRequestPermissionRationale is false both before the first request and after
		// the user chose not to be asked again; in the second case the system denies without a
		// dialog and onRequestPermissionsResult reports the denial. When it is true, nothing is
		// requested here.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

	    	// Permission is not granted
			LogHelper.e(TAG, "WRITE_EXTERNAL_STORAGE permission denied");
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// No explanation, directly request the permission.
				ActivityCompat.requestPermissions(this,
				                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				        		PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
	        }
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    // Only this activity's own request code is handled; the result arrives asynchronously
	    // after the system dialog closes.
	    switch (requestCode) {
	        case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                // A cancelled request gives empty arrays, so it falls into the denied branch
	                // and shows the toast.
	                LogHelper.i(TAG, "WRITE_EXTERNAL_STORAGE permission allowed");
	            } else {
					LogHelper.i(TAG, "WRITE_EXTERNAL_STORAGE permission still denied");
					Toast.makeText(this, getString(R.string.permissions_write_required), Toast.LENGTH_LONG).show();
	            }
	        }
	    }
	}

	/**
	 * The lifecycle overrides below only log; all setup happens in onCreate.
	 */
	@Override
	public void onStart() {
		super.onStart();	
		LogHelper.d(TAG, "onStart");
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		LogHelper.d(TAG, "onRestart");
	}

	@Override
	public void onResume() {
		super.onResume();
		LogHelper.d(TAG, "onResume");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		LogHelper.d(TAG, "onPause");
	}
	
	@Override
	public void onStop() {
		super.onStop();		
		LogHelper.d(TAG, "onStop");
	}
	
	@Override
	public void onDestroy() { 
		super.onDestroy();
		LogHelper.d(TAG, "onDestroy");		
	}
	
	/** 
	 * Load UI 
	 */
	public void loadUI(){
		// Content
		setContentView(R.layout.welcome);

		// Hide action bar
		if (this.getActionBar() != null) {
			// getActionBar is called again here, after the null check on the first call.
			this.getActionBar().hide();
		}
	
		// Check auth status
		Intent startIntent = getIntent();
		if(startIntent!=null){
			// The extra must equal "true" ignoring case. resetGuestSettings runs before
			// loadSettings, so the guest alias is already removed when s3Conf is read. The
			// register page gets an empty language because s3Conf is not loaded yet at this point.
			String signinOption = startIntent.getStringExtra("open_register");
			if(signinOption!=null && signinOption.equalsIgnoreCase("true")){
                // Reset guest settings
                resetGuestSettings();

				// Open web popup
				Conf.displayWebPopup(Conf.getRegisterPage(""), this.getString(R.string.options_signin_overall_title_register), getString(R.string.tip_exit_label), this);
			}
		}
		
		// Load settings
		loadSettings();
		
		// Initialize style
		displaySignIn();
		
		// Connect button
		Button connectButton = (Button)findViewById(R.id.welcome_signin_overall_button_id);
		// Signs in with the typed credentials rather than the guest ones.
		connectButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						doSignIn(false);
					}
			    }
		);	
		
		// Next button
		View nextButton = findViewById(R.id.welcome_next_overall_button_id);
		nextButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// The language is stored in s3Conf before the sign-in view is rebuilt, so
						// the register link that displaySignIn builds uses the newly chosen
						// language.
						saveLanguage();
						displaySignIn();
					}
			    }
		);			
		
		// Skip sign in
		Button skipButton = (Button)findViewById(R.id.welcome_skip_overall_button_id);
		skipButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						displayLocation();
					}					
			    }
		);	
		// Hidden from the start, and displaySignIn sets only its text, so this listener runs only
		// if something makes the button visible again.
		skipButton.setVisibility(View.GONE);

		// Guest sign in
		View guestButton = findViewById(R.id.welcome_signin_guest_button_id);
		guestButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {

						// Dialog
						AlertDialog.Builder builder = new AlertDialog.Builder(WelcomeActivity.this);
						// The negative button opens registration in the current s3Conf language,
						// and the positive button signs in with the guest credentials.
						builder.setMessage(getString(R.string.options_signin_welcome_guest_message));
						builder.setNegativeButton(R.string.options_signin_welcome_guest_register, new DialogInterface.OnClickListener() {
							 public void onClick(DialogInterface dialog, int id) {
								 Conf.displayWebPopup(Conf.getRegisterPage(s3Conf.getLanguage()), getString(R.string.options_signin_overall_title_register), getString(R.string.tip_exit_label), WelcomeActivity.this);
							 }
						});
						builder.setPositiveButton(R.string.options_signin_welcome_guest_proceed, new DialogInterface.OnClickListener() {
							 public void onClick(DialogInterface dialog, int id) {
								 doSignIn(true);
							 }
						});
						builder.show();
					}					
		        }
		);
		
		// Home dir button
		View browseButton = findViewById(R.id.welcome_home_browserinternal_button_id);
		browseButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// Directory picker
						Intent pickFolderIntent = new Intent();
						pickFolderIntent.setAction(Intent.ACTION_PICK);
						// On API 30 (R) and later no picker opens: the default external storage
						// directory is loaded directly, or nothing happens when it is null. Below
						// R, PickFileChooserActivity is started at /mnt, and its answer comes back
						// under PICK_HOMEDIR_REQUEST_CODE.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
							File defaultDir = Conf.getDefaultExternalStorage(WelcomeActivity.this);
							if (defaultDir != null) {
								loadLocalHomeDir(defaultDir.getAbsolutePath());
							}
						} else {
							pickFolderIntent.setDataAndType(Uri.fromFile(new File("/mnt")), "vnd.android.cursor.dir/lysesoft.andexplorer.directory");
							pickFolderIntent.putExtra("explorer_title", getString(R.string.options_homedir_title));
							pickFolderIntent.putExtra("browser_list_background_color", "99000000");
							pickFolderIntent.setClassName(WelcomeActivity.this, PickFileChooserActivity.class.getName());
							WelcomeActivity.this.startActivityForResult(pickFolderIntent, PICK_HOMEDIR_REQUEST_CODE);
						}
					}					
			    }
		);

		// home dir external button
		View browseExternalButton = findViewById(R.id.welcome_home_browserexternal_button_id);
		
		browseExternalButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// Directory picker
						Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
						// Opens the system document-tree picker; the chosen tree URI comes back
						// under PICK_HOMEDIR_EXTERNAL_REQUEST_CODE.
						WelcomeActivity.this.startActivityForResult(intent, PICK_HOMEDIR_EXTERNAL_REQUEST_CODE);
					}					
			    }
		);
		
		// External disabled
		browseExternalButton.setVisibility(View.GONE);
		
		// External root supported
		if(Conf.isExternalRootSupported(this)){
			// The external picker appears only when Conf reports external root support, and the
			// internal button is relabelled so the user can tell the two apart.
			browseExternalButton.setVisibility(View.VISIBLE);

			// Update wording
			((Button)browseButton).setText(R.string.options_homedir_browseinternal_button);
		}		
		
		// Clean home dir
		View cleanButton = findViewById(R.id.welcome_home_clean_button_id);
		cleanButton.setClickable(true);
		cleanButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// Loads an empty path into the home-dir views; what is then shown depends
						// on Conf.loadLocalDirForBrowse.
						loadLocalHomeDir("");
					}
				}
		);
		
		// Apply home dir button
		Button applyButton = (Button)findViewById(R.id.welcome_home_apply_button_id);
		applyButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// The path is read from the EditText that loadLocalHomeDir fills, and it
						// is applied to s3Conf before saveSettings so the choice is stored before
						// the activity closes.
						Conf.applyHomeDir(((EditText)findViewById(R.id.welcome_home_value_id)).getText().toString(), s3Conf);
						saveSettings();
						closeUI();
					}
			    }
		);
		
		// Home dir skip button
		Button skipHomeButton = (Button)findViewById(R.id.welcome_skip_overall_home_button_id);
		skipHomeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// Add default home dir
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
							File defaultDir = Conf.getDefaultExternalStorage(WelcomeActivity.this);
							if (defaultDir != null) {
								loadLocalHomeDir(defaultDir.getAbsolutePath());
								Conf.applyHomeDir(((EditText) findViewById(R.id.welcome_home_value_id)).getText().toString(), s3Conf);
								saveSettings();
							}
						}
						closeUI();
					}					
			    }
		);	       
	}//loadUI

    /**
     * Reset guest settings
     */
    private void resetGuestSettings(){

        // load settings
        AndroidS3Conf tempS3Conf = new AndroidS3Conf();
        // A separate AndroidS3Conf is used, so the activity's s3Conf is untouched.
        tempS3Conf.load(this.getSharedPreferences("landanix", Context.MODE_PRIVATE));
        List<String> aliases = tempS3Conf.getAliases();
        // Removes only the first alias that contains "guest" ignoring case, then stops; an empty
        // alias list removes nothing. Locale.US keeps the lower-casing the same whatever the
        // device locale is.
        for (int i=0; i<aliases.size(); i++) {

            String alias = aliases.get(i);
            if (alias.toLowerCase(Locale.US).indexOf("guest")!=-1) {

                // Apply config
                tempS3Conf.load(getSharedPreferences("landanix", Context.MODE_PRIVATE), alias);
                tempS3Conf.remove(getSharedPreferences("landanix", Context.MODE_PRIVATE), false, this);
                break;
            }
        }
    }

	/**
	 * Sign in
	 * @param guest if true sign in as guest
	 */
	private void doSignIn(boolean guest){
		// Created here, on the UI thread the click handlers run on, so the posted Runnable later
		// runs on that thread as well.
		final Handler handler = new Handler();
		final TextView signInTextView = (TextView)findViewById(R.id.options_signin_overall_info_id);
		signInTextView.setText("");

		// Get login and password
		String floginOverallStr = ((EditText)findViewById(R.id.welcome_login_overall_value_id)).getText().toString();
		String fpwdOverallStr = ((EditText)findViewById(R.id.welcome_password_overall_value_id)).getText().toString();

		// Guest values
		if(guest){
			// Guest sign-in swaps in fixed credentials, so the typed fields are ignored.
			floginOverallStr = "guest@sharedfiles.example";
			fpwdOverallStr = "GUEST_PASSWORD_PLACEHOLDER";
		}
		
		// Both values must be non-empty; otherwise no thread starts, and the mandatory-fields
		// message is shown instead.
		if(floginOverallStr!=null && floginOverallStr.length()>0 && fpwdOverallStr!=null && fpwdOverallStr.length()>0){
			// Display wait dialog
	        final ProgressDialog waitDialog = new ProgressDialog(WelcomeActivity.this);
	        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        waitDialog.setMessage(this.getString(R.string.options_signin_overall_progress));
	        waitDialog.show();
	        
	        // Final copies let the anonymous thread capture the credentials.
	        final String flogin = floginOverallStr;
	        final String fpwd = fpwdOverallStr;

			// Thread
			Thread background = new Thread() {
				public void run() {
					// Parameters
					HashMap<String,String> authConfig = new HashMap<String,String>();
					// The request goes to the "CUSTOM" membership URL with action "authvalidate"
					// and an empty uid.
					authConfig.put("authurl", s3Conf.getMembershipUrl("CUSTOM").toString());
					authConfig.put("loginaction", "authvalidate");
					authConfig.put("login", flogin);
					authConfig.put("password", fpwd);
					authConfig.put("uid", "");

					// Process auth
					final AuthStatus ret = s3Conf.processAuthentication(authConfig, false);
					
					// Process return code
					String message = "";
					// Codes 3 and 4 give the short failure text with an empty placeholder, code 1
					// is success, and any other code gives the generic error. For example, code 4
					// shows the failure text and stays on the sign-in view.
					if(ret.getAuthCode()==3 || ret.getAuthCode()==4){
						message = MessageFormat.format(getString(R.string.options_signin_overall_failure_short), "");
						
					} else if(ret.getAuthCode()==1){
						// Success
						message = getString(R.string.options_signin_overall_success_short);
						// On success the credentials are saved from this worker thread before the
						// UI post. The registration sync and topic subscription also run on this
						// thread.
						s3Conf.setAuthLoginOverall(flogin);
						s3Conf.setAuthPwdOverall(fpwd);
						saveSettings();

						// Synchronize registration with server
						Conf.synchronizeRegistrationWithServer(WelcomeActivity.this);

						// Subscribe to push topic
						Conf.subscribeTopic(null, true, WelcomeActivity.this);
					} else {
						// Error
						message = getString(R.string.options_signin_overall_error);
					}

					// Set message
					final String authMsg = message;
						
					// Stop wait dialog and display message
					handler.post(new Runnable() {
						// Runs on the UI thread: dismisses the spinner and shows the message as
						// HTML with clickable links. Only code 1 moves the flow on; any other
						// result leaves the user on sign-in.
						public void run() {
				        	waitDialog.dismiss();
				        	// Display message
				        	signInTextView.setText(Html.fromHtml(authMsg));
				        	signInTextView.setMovementMethod(LinkMovementMethod.getInstance());
				        	
				        	// Success, router
				        	if(ret.getAuthCode()==1){
				        		// With external root support the user picks a location next.
				        		// Otherwise, on R and later, the default directory is applied and
				        		// saved, and the activity closes directly.
				        		if(Conf.isExternalRootSupported(WelcomeActivity.this)){
				        			// Next screen
				        			displayLocation();
				        		} else {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
										File defaultDir = Conf.getDefaultExternalStorage(WelcomeActivity.this);
										if (defaultDir != null) {
											Conf.applyHomeDir(defaultDir.getAbsolutePath(), s3Conf);
											saveSettings();
										}
									}
				        			closeUI();
				        		}
				        	}
						}
			        });			
		        }//run
			};
			// Start thread
			background.start();
		} else {
			// Shown when either credential is empty; no network call is made.
			signInTextView.setText(getString(R.string.options_signin_overall_mandatory));
		}				
	}//doSignIn

	/**
	 * Detect language
	 */
	private void detectLanguage() {
		// Initialize select
		languages = (Spinner)findViewById(R.id.welcome_languages_support);
		// Supported languages
		languagesAdapter = ArrayAdapter.createFromResource(this, R.array.languages_supported, android.R.layout.simple_spinner_item);
		// The device language is matched against the values of AndroidS3Conf.LANGUAGES, and the
		// matching key is used as the spinner position. The map's keys must therefore line up with
		// the order of the languages_supported array. If key 2 maps to the device language, item 2
		// is selected; with no match, position 0 is selected.
		languagesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		languages.setAdapter(languagesAdapter);

		// Detect current language
		String currentLanguage = Locale.getDefault().getLanguage();
		if(currentLanguage!=null){
			boolean found = false;
			Iterator<Integer> keys = AndroidS3Conf.LANGUAGES.keySet().iterator();
			while(keys.hasNext()){
				Integer i = keys.next();
				String val = AndroidS3Conf.LANGUAGES.get(i);
				if(val.equals(currentLanguage)){
					languages.setSelection(i);
					found = true;
					break;
				}
			}
			if(!found){
				languages.setSelection(0);
			}
		}
	}

	/**
	 * Save language from select
	 */
	private void saveLanguage() {
		if(languagesAdapter!=null){
			// The spinner position is looked up in LANGUAGES; a position with no entry gives null,
			// and the stored language is left unchanged.
			int selPos = languages.getSelectedItemPosition();
			String selLanguage = AndroidS3Conf.LANGUAGES.get(selPos);
			if(selLanguage!=null){
				s3Conf.setLanguage(selLanguage);
				// Conf.updateAppLocale receives the value just set in s3Conf.
				Conf.updateAppLocale(this, s3Conf.getLanguage());
			}
		}
	}

	/**
	 * Display language
	 */
	@SuppressWarnings("unused")
	private void displayLanguage(){
		// Initialize style
		ViewFlipper flipper = (ViewFlipper)findViewById(R.id.welcome_viewflipper_id);
		// Each display method finds its child's index with indexOfChild, so the order of children
		// in the flipper layout does not matter.
		View viewToDisplay = findViewById(R.id.welcome_viewflipper_language_id);
		int pos = flipper.indexOfChild(viewToDisplay);
		flipper.setDisplayedChild(pos);
	}

	/**
	 * Display sign in
	 */
	private void displaySignIn(){
		// Reset password link
		TextView resetPasswordView = (TextView)findViewById(R.id.welcome_signin_resetpassword_id);
		// The reset-password link is wired only if the view exists in the layout; exceptions from
		// opening the popup are logged rather than thrown.
		if(resetPasswordView!=null){
			resetPasswordView.setVisibility(View.VISIBLE);
			resetPasswordView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							try {
								Conf.displayWebPopup("https://www.sharedfiles.example/Home/AccountLogin/tabid/199/ctl/SendPassword/Default.aspx?returnurl=%2f", getString(R.string.options_signin_overall_popup_title_resetpassword), getString(R.string.tip_exit_label), WelcomeActivity.this);
							} catch (Exception e) {
								LogHelper.e(TAG, e.getMessage(), e);
							}
				    	}
					}
			);
		}
				
		// Initialize sign in title
		TextView title = (TextView)findViewById(R.id.welcome_title_textview_id);
		// The link text is put into the title template, and Conf then makes that text open the
		// register page in the current language.
		String plainLink = getString(R.string.options_signin_overall_title_plain_link);			
		Conf.displayPopupFromLink(title, MessageFormat.format(getString(R.string.options_signin_overall_title_plain), plainLink), plainLink, Conf.getRegisterPage(s3Conf.getLanguage()), getString(R.string.options_signin_overall_title_register), getString(R.string.tip_exit_label), this);
		// Initialize labels
		((TextView)findViewById(R.id.welcome_email_label_id)).setText(R.string.options_login_overall_label);
		((TextView)findViewById(R.id.welcome_password_label_id)).setText(R.string.options_password_overall_label);
		
		// Initialize hints
		((EditText)findViewById(R.id.welcome_login_overall_value_id)).setHint(R.string.options_login_overall_value_hint);
		((EditText)findViewById(R.id.welcome_password_overall_value_id)).setHint(R.string.options_password_overall_value_hint);
		
		// Initialize button text
		Button connectButton = (Button)findViewById(R.id.welcome_signin_overall_button_id);
		// Button texts and the labels above are reset from resources on each call, so they follow
		// any locale change made before this method runs.
		connectButton.setText(R.string.options_signin_overall_button);
		
		Button skipButton = (Button)findViewById(R.id.welcome_skip_overall_button_id);
		skipButton.setText(R.string.options_signin_overall_skip_button);
		
		// Initialize style
		ViewFlipper flipper = (ViewFlipper)findViewById(R.id.welcome_viewflipper_id);
		View viewToDisplay = findViewById(R.id.welcome_viewflipper_signin_id);
		// Switches the flipper to the sign-in step.
		int pos = flipper.indexOfChild(viewToDisplay);
		flipper.setDisplayedChild(pos);	
	}
	
	/**
	 * Display location
	 */
	private void displayLocation(){
		// Title
		TextView title = (TextView)findViewById(R.id.welcome_title_textview_location_id);
		// The title template receives the fixed name "NAED" as its argument.
		title.setText(MessageFormat.format(getString(R.string.options_homedir_welcome_label), "NAED"));
		
		// Home dir languages
		((TextView)findViewById(R.id.welcome_home_label_id)).setText(R.string.options_homedir_label);
		Button browseButtonExternal = (Button)findViewById(R.id.welcome_home_browserexternal_button_id);
		browseButtonExternal.setText(R.string.options_homedir_browseexternal_button);

		// Home dir languages
		Button browseButtonInternal = (Button)findViewById(R.id.welcome_home_browserinternal_button_id);
		// The label depends on API level because on R and later this button loads the default
		// directory instead of opening a picker.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			browseButtonInternal.setText(R.string.options_homedir_browseinternal_button);
		} else {
			browseButtonInternal.setText(R.string.sync_settings_localdir_browse_button);
		}
		((Button)findViewById(R.id.welcome_home_apply_button_id)).setText(R.string.options_apply_button);
		Button skipHomeButton = (Button)findViewById(R.id.welcome_skip_overall_home_button_id);
		skipHomeButton.setText(R.string.options_signin_overall_skip_button);
		
		// Initialize style
		ViewFlipper flipper = (ViewFlipper)findViewById(R.id.welcome_viewflipper_id);
		View viewToDisplay = findViewById(R.id.welcome_viewflipper_location_id);
		int pos = flipper.indexOfChild(viewToDisplay);
		// Switches the flipper to the home-directory step.
		flipper.setDisplayedChild(pos);	
	}
	
	/**
	 * Is default folder
	 * @param homeFolder home folder
	 * @return true if default
	 */
	private boolean isDefaultFolder(String homeFolder){
		// Returns true only when both paths are non-null and equal ignoring case, compared with
		// the absolute path of Conf's default external storage.
		boolean isDefaultFolder = false;
		String defaultHomeStorage = null;
		
		// Compute default folder
		File defaultHomeDir = Conf.getDefaultExternalStorage(WelcomeActivity.this);
		if(defaultHomeDir!=null){
			defaultHomeStorage = defaultHomeDir.getAbsolutePath();
		}
		
		// Compare
		if(defaultHomeStorage!=null && homeFolder!=null){
			if(defaultHomeStorage.equalsIgnoreCase(homeFolder)){
				isDefaultFolder = true;
			}		
		}
		
		return isDefaultFolder;
	}
	
	/**
	 * Load local directory for browse
	 * @return loaded file
	 */
	private TFile loadLocalHomeDir(String dir){
		// Load file object from dir
		TFile tfile = Conf.loadLocalDirForBrowse(dir, this, findViewById(R.id.welcome_home_value_id), findViewById(R.id.welcome_home_value_label_id), false);
		// Conf.loadLocalDirForBrowse is given the home-dir EditText and its label. The handlers
		// ignore the returned TFile and read the EditText instead.
		return tfile;
	}
		
	
	/**
	 * Load S3 config entries
	 */
	protected void loadSettings(){
		// A fresh AndroidS3Conf replaces any earlier one on each call, and the stored home dir is
		// then shown.
		s3Conf = new AndroidS3Conf();
		s3Conf.load(getSharedPreferences("landanix", Context.MODE_PRIVATE));
		
		// Display home dir with checks
		loadLocalHomeDir(s3Conf.getHomeDir());
	}

	/**
	 * Save S3 config entries
	 */
	protected void saveSettings(){
		// Does nothing before loadSettings has created s3Conf.
		if(s3Conf!=null){
			// Persistence call
			s3Conf.save(getSharedPreferences("landanix", Context.MODE_PRIVATE));
		}
	}
	
	/**
	 * Close UI
	 */
	public void closeUI(){
		// Settings mobile
		Intent intent = new Intent();
		// action_id gets the current time appended, for example "none-12345", so every launch
		// carries a distinct value. finish then takes this activity off the back stack.
		intent.setClass(WelcomeActivity.this,  SettingsActivity.class);
		// Send action for refresh
		intent.putExtra("action_id", "none" + "-" + System.currentTimeMillis());
		
		// Start activity
		startActivity(intent);
		// Destroy
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results of both pickers arrive here; on a cancelled result only a log line is written.
		LogHelper.d(TAG, "onActivityResult: " + requestCode + ":" + resultCode);
		switch (requestCode) {
			case PICK_HOMEDIR_REQUEST_CODE:
				// Local browser
				if (resultCode == Activity.RESULT_OK) {
					Uri fileUri = intent.getData();
					String mimeType = intent.getType();
					LogHelper.i(TAG, "Local pick completed: " + fileUri + " " + mimeType);

					if (fileUri != null) {
						String filePath = fileUri.toString();
						if (filePath.toLowerCase().startsWith("file://")) {
							filePath = new File(URI.create(filePath)).getAbsolutePath();
						}
						// Load dir
						loadLocalHomeDir(filePath);
					}
				} else {
					// Local browser with cancel
					LogHelper.i(TAG, "Back from localdir pick with cancel status");
				}
				break;
			case PICK_HOMEDIR_EXTERNAL_REQUEST_CODE:
				// External SD browser
				if (resultCode == Activity.RESULT_OK) {
					// Read/write permission on the tree URI is saved only when
					// MediaScannerConnectionWrapper.APILEVEL is at least LOLLIPOP (21). The URI
					// string is then loaded as the home dir either way.
					Uri treeUri = intent.getData();
					LogHelper.i(TAG, "External pick completed: " + treeUri);
					if (MediaScannerConnectionWrapper.APILEVEL >= Build.VERSION_CODES.LOLLIPOP) {
						API19.saveRWPermission(this, treeUri);
					}
					// Load content
					loadLocalHomeDir(treeUri.toString());
				} else {
					// End external with cancel
					LogHelper.i(TAG, "Back from externaldir pick with cancel status");
				}
				break;
			// Any other request code is ignored.
			default:
				break;
		}
	}
}
