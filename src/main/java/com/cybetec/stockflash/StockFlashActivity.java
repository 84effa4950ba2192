/*
 * Presents a preference screen whose entries write a packaged recovery image to the device's
 * recovery partition through a root shell, reboot the device normally or into recovery, or open a
 * help web page. onCreate captures the device model and SDK level and makes a working folder on
 * external storage. It then loads the preferences and attaches click listeners. A flash click
 * first checks that the model contains a supported code and that external storage is mounted.
 * progressTask then copies the asset into the app's private files directory and runs dd through su
 * on a background thread, reporting the result in a dialog. The reboot entries go through
 * rebootTask and share execCommands for running commands as root.
 */
package com.cybetec.stockflash;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StockFlashActivity extends PreferenceActivity {
	
	/**
	 * Read once when the class loads; TARGET_BASE_PATH ends in a slash so callers append names
	 * directly.
	 */
	static String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
	static final String TARGET_BASE_PATH = extStorageDirectory + "/cybetec/StockFlash/";
    private int version;
	/**
	 * Holds the model string from init and stays empty until then; checkDevices matches against
	 * it.
	 */
	private String device = "";
	private Preference mBackupRecovery;
    private Preference mFlashRecovery;
    private Preference mReboot;
    private Preference mRebootRecovery;
    private Preference mHelp;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_layout);
        
        // Runs before the listeners are attached, so device is filled in before any flash click
        // can read it.
        init();
        
        addPreferencesFromResource(R.xml.stock_flash);
        // Must follow addPreferencesFromResource, because findPreference searches only the loaded
        // hierarchy; a key absent from the XML gives null and the listener call throws.
        setUpPreferences();
	}

	private void init() {
        device = Build.MODEL;
        version = Build.VERSION.SDK_INT;
        
        boolean success = true;
        File folder = new File(TARGET_BASE_PATH);
        // mkdirs runs only when the folder is missing; an existing folder leaves success true, so
        // the "created" toast also shows on later launches.
        if (!folder.exists()) {
            success = folder.mkdirs();
        }
        if (!success) {
        	Log.i("directory not created", "directory not created");
        	DisplayToast(getString(R.string.toast_generated_folder_error));
        } else {
            Log.i("directory created", "directory created");
            DisplayToast(getString(R.string.toast_generated_folder));
        }
	}

	private void setUpPreferences() {
        mFlashRecovery = findPreference("flash_kitkat_recovery");
        mFlashRecovery.setOnPreferenceClickListener(mFlashRecoveryClickListener);
        
        mReboot = findPreference("cybetec_reboot");
        mReboot.setOnPreferenceClickListener(mRebootClickListener);
        
        mRebootRecovery = findPreference("cybetec_reboot_recovery");
        mRebootRecovery.setOnPreferenceClickListener(mRebootRecoveryClickListener);
        
        mHelp  = findPreference("cybetec_help");
        mHelp.setOnPreferenceClickListener(mHelpClickListener);
        findViewById(R.id.copyright).setOnClickListener(mUrlClickListener);
	}
	
	/**
	 * Each preference listener returns true to mark the click as handled.
	 */
	private Preference.OnPreferenceClickListener mFlashRecoveryClickListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			flashRecovery();
			return true;
		}
	};
	
	private Preference.OnPreferenceClickListener mRebootClickListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			reboot();
			return true;
		}
	};

	private Preference.OnPreferenceClickListener mRebootRecoveryClickListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			rebootRecovery();
			return true;
		}
	};

	private Preference.OnPreferenceClickListener mHelpClickListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://forum.example/forums/"));
			startActivity(i);
			return true;
		}
	};
	
	
	public void rebootRecovery() {
		// The whole command line is one array element; execCommands writes it as one shell line,
		// so the shell splits it into program and argument.
		String command[] = { "/system/bin/reboot recovery" };
			// Runs on rebootTask so that waiting on su does not block the UI thread.
			new rebootTask().execute(command);
	}
	
	public void reboot() {
		String command[] = { "/system/bin/reboot" };
			new rebootTask().execute(command);
	}
	
	private void DisplayToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Model is checked before storage: an unsupported model gets the incompatible error even with
	 * a mounted card, and the copy starts only when both checks pass.
	 */
	public void flashRecovery() {
		if(checkDevices() == false) {
			alertMsg(getString(R.string.error_title), getString(R.string.error_not_compatible));
		} else if(isSDPresent() == false) {
			alertMsg(getString(R.string.error_title), getString(R.string.error_sdcard_unmounted));
		} else {
			copyRecovery();
		}
	}
	
	/**
	 * The copy goes to the app's private files directory, the path that recoveryImagePath also
	 * gives the dd command.
	 */
	public boolean doCopyRecovery() {
		return copyAsset("recovery.img", new File(recoveryImagePath()));
	}
	
	private String recoveryImagePath() {
		return new File(getFilesDir(), "recovery.img").getAbsolutePath();
	}
	
	/**
	 * Returns false when opening or writing throws IOException; a failure while closing is only
	 * logged and the result stays true. FileOutputStream truncates any earlier copy.
	 */
	private boolean copyAsset(String assetName, File target) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = getAssets().open(assetName);
			out = new FileOutputStream(target);
			copyFile(in, out);
			out.flush();
		} catch (IOException e) {
			Log.e("tag", "Exception in copyAsset() of " + target, e);
			return false;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				Log.e("tag", "Exception in copyAsset() " + e.toString());
			}
		}
		return true;
	}
	
	public void copyRecovery() {
		progressTask task =  new progressTask();
		// The single empty string is never read; doInBackground ignores its parameters.
		task.execute(new String[] {""});
	}
	
	private boolean isSDPresent() {
		// Only MEDIA_MOUNTED counts as present, so a read-only mount fails the check.
		return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		 
	}
	
	private boolean checkDevices () {
		boolean match = false;
		// supported models are separated by ';'
		String[] devices = supportDevices().split(";");
		// Empty entries are skipped, and a model passes when it contains any trimmed entry.
		// Example: "X; Y" splits into "X" and " Y", and a model "Y-2" matches "Y" by substring.
		for (String item : devices) {
			if("".equals(item.trim()) == false) {
				if (device.contains(item.trim())) {
					match = true;
					break;
				}
			}
		}
		return match;
	}

	
	/**
	 * Three model codes, separated by "; " and split by checkDevices.
	 */
	private String supportDevices() {
		return "IM-A910S; IM-A910K; IM-A910L";
	}
	
	public void alertMsg(String title, String msg) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(msg);
		// The OK listener is empty, so pressing it only dismisses the dialog.
		alertDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    }
		});
		alertDialog.show();
	}
	
	
	/**
	 * Copies each asset under subFolder into TARGET_BASE_PATH plus subFolder, creating that folder
	 * when needed; nothing happens unless storage is mounted writable.
	 */
	private void copyFolder(String subFolder) {
		AssetManager assetManager = this.getAssets();
		String[] files = null;
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
		    try {
		        files = assetManager.list(subFolder);
		    } catch (IOException e) {
		        Log.e("ERROR", "Failed to get asset file list.", e);
		    }
		    
		    for(String filename : files) {
			        InputStream in = null;
			        OutputStream out = null;
			        // Recomputed for every file, but mkdirs runs only while the folder is missing,
			        // in practice on the first file.
			        File folder = new File(TARGET_BASE_PATH + subFolder);

			        boolean success = true;
			        if (!folder.exists()) {
			            success = folder.mkdirs();
			        }
			        if (success) {
					        try {
					            in = assetManager.open(subFolder + "/" + filename);
					            out = new FileOutputStream(TARGET_BASE_PATH + subFolder + "/" + filename);
					            Log.i("WEBVIEW", TARGET_BASE_PATH + subFolder + "/" + filename);
					            copyFile(in, out);
					            in.close();
					            in = null;
					            out.flush();
					            out.close();
					            out = null;
					        } catch(IOException e) {
					            // A failed file is logged and the loop goes on with the next file.
					            Log.e("ERROR", "Failed to copy asset file: " + filename, e);
					        }
			        }
		    }
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {

		}
	}
    
    /**
     * Streams in 1024-byte chunks until read returns -1 and leaves both streams open for the
     * caller to close. Example: 2500 bytes are written as 1024, 1024 and then 452.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
          out.write(buffer, 0, read);
        }
    }

    /**
     * Copies one asset to the top of TARGET_BASE_PATH; exceptions are logged and not rethrown.
     */
    private void copyFile(String assetName) {
    	
		AssetManager assetManager = this.getAssets();
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {

				String targetFileName = null;
				try {
					InputStream in = null;
			        OutputStream out = null;
			        
					Log.i("tag", "copyFile() "+ assetName);
					in = assetManager.open(assetName);
					// A ".jpg" suffix is dropped from the target name: "a.jpg" is written as
					// TARGET_BASE_PATH + "a".
					if (assetName.endsWith(".jpg"))
						targetFileName = TARGET_BASE_PATH + assetName.substring(0, assetName.length()-4);
					else
						 targetFileName = TARGET_BASE_PATH + assetName;
					out = new FileOutputStream(targetFileName);
					copyFile(in, out);
					in.close();
					in = null;
					out.flush();
					out.close();
					out = null;
				} catch (Exception e) {
					Log.e("tag", "Exception in copyFile() of "+targetFileName);
					Log.e("tag", "Exception in copyFile() "+e.toString());
				}
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {

			}
		}
    
    /**
     * Runs the same dd command as progressTask, but on the calling thread, and reports by toast
     * instead of dialog.
     */
    public void doFlashRecovery() {
    	String command[] = new String[1];
    	// dd copies the file byte for byte onto the block device named recovery in the platform's
    	// by-name directory.
    	command[0] = "dd if=" + recoveryImagePath() + " of=/dev/block/platform/msm_sdcc.1/by-name/recovery";
    	if (execCommands(command) == true) {
    		DisplayToast(getString(R.string.restore_success_title));
    	} else {
    		DisplayToast(getString(R.string.restore_failed_title));
    	}
    	
    }
    
 /**
  * Each command goes to the root shell's standard input on its own line, then "exit" ends the
  * shell so waitFor() can return. The result is false when starting or writing to the shell
  * throws IOException, the wait is interrupted, or su exits non-zero: root refused, or the last
  * command failed.
  */
 public Boolean execCommands(String[] commands) {
    try {
		// su is started with no arguments; the commands reach it through its standard input.
		Process suProcess = Runtime.getRuntime().exec("su");

		DataOutputStream os = new DataOutputStream(suProcess.getOutputStream());

		for (int i = 0; i < commands.length; i++) {
			os.writeBytes(commands[i] + "\n");
			os.flush();
		}
		os.writeBytes("exit\n");
		os.flush();
		// Blocks until the shell exits, which is why the UI paths call this from AsyncTask
		// threads.
		int exitValue = suProcess.waitFor();
		// destroy() closes the streams to and from su, which stay open otherwise.
		suProcess.destroy();
		if (exitValue != 0) {
			return false;
		}
    } catch (IOException e) {
    	return false;
	} catch (InterruptedException e) {
		return false;
	}
	return true;
  }
	
	/**
	 * The dialog is built when the task is constructed, shown before the background work, and
	 * dismissed after the result dialog is shown.
	 */
	private class progressTask extends AsyncTask<String, Void, String> {
		ProgressDialog pd = new ProgressDialog(StockFlashActivity.this);
		protected void onPreExecute() {
			pd.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// The asset is copied into the app's files directory before dd runs, because dd reads
			// that copy rather than the packaged asset; dd doesn't run when the copy fails.
			if (doCopyRecovery() == false) {
				return "Failed";
			}
			
	    	String command[] = new String[1];
	    	command[0] = "dd if=" + recoveryImagePath() + " of=/dev/block/platform/msm_sdcc.1/by-name/recovery";
	    	if (execCommands(command) == true) {
	    		return "OK";
	    	} else {
	    		return "Failed";
	    	}
		}

		protected void onPostExecute(String result) {
	    	// The match ignores case; any other result, including "Failed", shows the failure
	    	// dialog.
	    	if ("OK".equalsIgnoreCase(result)==true ) {
	    		alertMsg(getString(R.string.msg_title_ok), getString(R.string.restore_success_title));
	    	} else {
	    		alertMsg(getString(R.string.error_title), getString(R.string.restore_failed_title));
	    	}
			pd.dismiss();
		}
	}
	
	// su may wait on the root prompt, so the reboot commands run off the main thread.
	private class rebootTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... command) {
			return execCommands(command);
		}

		/**
		 * A true result shows nothing; only a failure toast is shown.
		 */
		protected void onPostExecute(Boolean result) {
			if (result == false) {
				DisplayToast(getString(R.string.error_cmd_su_title));
			}
		}
	}
	
	private View.OnClickListener mUrlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://forum.example/forums/"));
			startActivity(i);
        }
    };
    
}
