/*
 * Downloads a boot file and a firmware file from URLs passed in the launching intent into a
 * per-device-model folder on external storage, showing progress in a dialog. onCreate shows the
 * dialog and posts startDownloadTask, whose worker thread removes old copies, reads the remote
 * sizes and then streams each file. mProgressHandler polls every 500 ms on the main thread,
 * reading totalBytesRead and downloadDone as the worker writes them. On success the version and
 * file names go to preferences; a cancel deletes the partial files, and a failure returns to
 * LinkActivity.
 */
package kr.e777.UB500DVR.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import kr.e777.UB500DVR.Contants;
import kr.e777.UB500DVR.R;
import kr.e777.UB500DVR.dialog.DialogBase;
import kr.e777.UB500DVR.dialog.DialogFrimwareDownload;

public class FrimwareDownActivity extends BaseActivity {

	private String version;
	private String fw_uri;
	private String boot_uri;
	private String fw_file;
	private String boot_file;
	
	private DialogFrimwareDownload mDialogFrimwareDownload;
	
	/**
	 * True while the download may go on. The cancel button, an exception or an error status sets
	 * it false so the read loop stops, and deleteHandler sets it true again before a restart.
	 */
	private volatile boolean isCanceled = true;
	/** Set by the download thread once every file has been read whole. */
	private volatile boolean downloadDone = false;
	/** Downloads restarted after an error status; past MAX_RETRIES the download fails. */
	private int retries = 0;
	private static final int MAX_RETRIES = 3;
	
	private Intent intent;
	
	/**
	 * Bytes read of the file now downloading. It is reset to zero at the start of each file, so
	 * the bar starts over for the firmware file after the boot file.
	 */
	private int totalBytesRead = 0;

	private String cur_file_name;
	
	private String down_uri;
	private int url_file_size;
	/**
	 * Number of passes of the download loop: pass 0 takes the boot file, pass 1 the firmware file.
	 */
	private final int fw_files = 2;
	private int fw_file_size;
	
	private int boot_file_size;
	
	private DialogBase mDialogBase;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContent(R.layout.activity_intro);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		activitylist.add(FrimwareDownActivity.this);
		/** 넘어옴 version, fw_uri, boot_uri, */
		version = getIntent().getStringExtra("version");
		fw_uri = getIntent().getStringExtra("fw_uri");
		boot_uri = getIntent().getStringExtra("boot_uri");
		
		// A file name is read only when its URL is non-empty; a null or empty name later makes the
		// download loop skip that file.
		if(fw_uri!=null&&fw_uri.length()>0){
			fw_file = getIntent().getStringExtra("fw_file");
		}
		if(boot_uri!=null&&boot_uri.length()>0){
			boot_file = getIntent().getStringExtra("boot_file");
		}
		
		mDialogFrimwareDownload = new DialogFrimwareDownload(mCtx);
		mDialogFrimwareDownload.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Acts only when the dialog reports a cancel. Setting isCanceled false makes the
				// worker leave its read loop after the current chunk, then the partial files are
				// removed.
				if(mDialogFrimwareDownload.isCancel()){
					isCanceled = false;
					
					mProgressHandler.removeMessages(0);
					if(boot_file!=null&&boot_file.length()>0){
						DeleteDir(Contants.SDCARD+"/"+pref.getBB_DEVICE_MODEL()+"/"+boot_file);
					}
					if(fw_file!=null&&fw_file.length()>0){
						DeleteDir(Contants.SDCARD+"/"+pref.getBB_DEVICE_MODEL()+"/"+fw_file);
					}
					
					Toast.makeText(mCtx, getString(R.string.store_list_toast),
							Toast.LENGTH_SHORT).show();
					
					intent = new Intent(FrimwareDownActivity.this,
							LinkActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});
		// Back presses and outside taps cannot close the dialog, so the user can only leave
		// through its cancel path.
		mDialogFrimwareDownload.setCancelable(false);
		mDialogFrimwareDownload.show();
		
		// The download starts half a second after the dialog is shown, on a worker thread created
		// by startDownloadTask.
		new Handler().postDelayed(startDownloadTask, 500);
	}
	/**
	 * Runs on the worker thread and writes each file in 8 KiB chunks. Any exception fails the
	 * whole download. An HTTP status of 400 or more deletes the current file and either schedules
	 * a restart or, after MAX_RETRIES restarts, fails. At the end downloadDone becomes true only
	 * if isCanceled is still true, which tells mProgressHandler to finish.
	 */
	private void downloadIncrement() {
		URL url = null;
		HttpsURLConnection urlConnection = null; //https
		InputStream in = null;
		BufferedInputStream buffer = null;

		String directoryPath = Contants.SDCARD+"/"+pref.getBB_DEVICE_MODEL()+"/";
		File file = new File(directoryPath);

		if (!file.exists())
			file.mkdirs();

		// With neither file name set, both passes are skipped and downloadDone becomes true at
		// once.
		for(int m=0; m<fw_files;m++){
			try {

				/* 부트파일 먼저, 그 다음 fw_file */
				if(m==0 ){
					if(boot_file !=null&&boot_file.length() > 0){
						this.cur_file_name = boot_file;
						this.down_uri = boot_uri;
					}else{
						continue;
					}
				}else {
					if( fw_file!=null&&fw_file.length() > 0){
						this.cur_file_name = fw_file;
						this.down_uri = fw_uri;
					}else{
						continue;
					}					
				}

				File target = new File(
						Contants.SDCARD+"/"+pref.getBB_DEVICE_MODEL()+"/"+cur_file_name);
				// The canonical-path check stops a file name containing '..' or a separator from
				// writing outside the device folder. Such a name is treated as a missing file and
				// fails the download.
				if (!isInDeviceDir(target)) {
					throw new FileNotFoundException(cur_file_name);
				}
				// Opens the file for writing from offset 0; startDownloadTask has already removed
				// any earlier copy.
				RandomAccessFile oSavedFile = new RandomAccessFile(target,"rw");
				url = new URL(down_uri);
				urlConnection = (HttpsURLConnection) url.openConnection(); //https

				urlConnection.setConnectTimeout(25000);
				urlConnection.setReadTimeout(20000); 
				urlConnection.connect();

				// retries counts error statuses across restarts. The first three each restart the
				// whole download after 100 ms plus 500 ms; the fourth (retries 4 > 3) calls
				// downloadFailed. Either way the loop breaks, so no later file is fetched in this
				// run.
				if (urlConnection.getResponseCode() >= 400) { //400이상이면 오류코드
					in = urlConnection.getErrorStream();
					isCanceled = false;

					mProgressHandler.removeMessages(0);
					oSavedFile.close();
					DeleteDir(Contants.SDCARD+"/"+pref.getBB_DEVICE_MODEL()+"/"+cur_file_name);

					if (++retries > MAX_RETRIES) {
						downloadFailed();
						break;
					}
					deleteHandler.sendEmptyMessageDelayed(0, 100);

					break;

				} else {
					in = urlConnection.getInputStream();
				}

				if (in == null) {
					Log.e(getClass().getName(), "Error fileUrl:" + down_uri);
				}

				buffer = new BufferedInputStream(in);
				byte data[] = new byte[1024 * 8];
				int count = 0;
				totalBytesRead = 0;
				mProgressHandler.removeMessages(0);
				// Restarts the 500 ms progress poll for this file.
				mProgressHandler.sendEmptyMessageDelayed(0, 500);


				// The bar's maximum is the Content-Length that checkdownloadsize read for this
				// pass's file.
				if(m==0){	
					mDialogFrimwareDownload.setMax(boot_file_size);
				}else{
					mDialogFrimwareDownload.setMax(fw_file_size);
				}

				// read returns -1 at end of stream, which ends the loop. The isCanceled check lets
				// a cancel stop it after the current chunk.
				while ((count = buffer.read(data, 0, 1024 * 8)) > 0) {
					oSavedFile.write(data, 0, count);
					totalBytesRead += count;

					if(isCanceled==false){
						break;
					}
				}

				in.close();
				oSavedFile.close();
				buffer.close();

			} catch (SocketException e) {
				// Each exception clears isCanceled, so downloadDone stays false, and
				// downloadFailed returns to LinkActivity.
				isCanceled = false;

				downloadFailed();

				e.printStackTrace();
				break;
			} catch (SocketTimeoutException e) {
				isCanceled = false;

				downloadFailed();

				e.printStackTrace();
				break;
			} catch (FileNotFoundException e) {
				isCanceled = false;

				downloadFailed();

				e.printStackTrace();
				break;
			} catch (IOException e) {
				isCanceled = false;

				downloadFailed();

				e.printStackTrace();
				break;
			}
		}
		// A cancel, an error or a restart has cleared isCanceled.
		downloadDone = isCanceled;
	}

	/**
	 * Posted on the main thread by onCreate and deleteHandler. Each run starts a fresh worker
	 * thread that deletes old copies of both files, reads their sizes, then downloads.
	 */
	Runnable startDownloadTask = new Runnable() {
		public void run() {

			Thread t = (new Thread(new Runnable() {
				public void run() {
					if(boot_file!=null&&boot_file.length()>0){
						DeleteDir(Contants.SDCARD+"/"+pref.getBB_DEVICE_MODEL()+"/"+boot_file);
					}
					if(fw_file!=null&&fw_file.length()>0){
						DeleteDir(Contants.SDCARD+"/"+pref.getBB_DEVICE_MODEL()+"/"+fw_file);
					}

					checkdownloadsize(boot_uri, fw_uri);

					downloadIncrement();
				}
			}));
			t.start();
		}
	};

	/**
	 * Receives the restart message from the error-status path of downloadIncrement. It re-arms
	 * isCanceled so that the new run's read loop and its final downloadDone can succeed.
	 */
	Handler deleteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// No restart once a cancel has closed the screen.
			if (isFinishing()) return;
			isCanceled = true;
			new Handler().postDelayed(startDownloadTask, 500);
		}
	};

	Handler mProgressHandler = new Handler() { // 프로그래스바 핸들러
		// Runs every 500 ms on the main thread during a download. Once downloadDone is set it
		// stops polling, closes the progress dialog, records the version, file names and device
		// model in preferences, and shows a completion dialog whose confirming dismissal opens
		// LinkActivity.
		public void handleMessage(Message msg) {
			mDialogFrimwareDownload.setProgress(totalBytesRead);

			if(downloadDone){ //last file read whole
				mProgressHandler.removeMessages(0);

				mDialogFrimwareDownload.dismiss();

				pref.setDOWN_FIRMWARE_VERSION(version);
				pref.setDOWN_FIRMWARE_NAME(fw_file);
				pref.setDOWN_BOOT_NAME(boot_file);
				pref.setDOWN_DEVICE_MODEL(pref.getBB_DEVICE_MODEL());

				mDialogBase = new DialogBase(
						mCtx,
						getString(R.string.down), 
						getString(R.string.frimwaredown_alert_message), 
						getString(R.string.ok),
						null);

				mDialogBase.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if(mDialogBase.isCancel()){
							intent = new Intent(FrimwareDownActivity.this,
									LinkActivity.class);
							startActivity(intent);
							finish();
						}
					}
				});

				mDialogBase.show();
				
			}else{
				mProgressHandler.sendEmptyMessageDelayed(0, 500);
			}
		}
	};

	/**
	 * Compares canonical paths, so '..' and links are resolved first. Appending the separator
	 * rejects the base folder itself and sibling folders whose names only begin with the model
	 * name: base /sd/M accepts /sd/M/a.bin but not /sd/MX/a.bin.
	 */
	private boolean isInDeviceDir(File file) throws IOException {
		String base = new File(Contants.SDCARD+"/"+pref.getBB_DEVICE_MODEL()).getCanonicalPath();
		return file.getCanonicalPath().startsWith(base + File.separator);
	}

	/**
	 * Takes a full path despite the parameter name. A path outside the device folder, or one whose
	 * canonical form cannot be read, is left untouched. Otherwise the file is renamed with the
	 * current time in milliseconds appended, and the renamed file is deleted.
	 */
	private void DeleteDir(String cur_file_name) {
		File file = new File(cur_file_name);
		try {
			if (!isInDeviceDir(file)) {
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
		file.renameTo(to);
		to.delete();
	}

	/**
	 * Opens a connection to each non-empty URL only to read its Content-Length (-1 when none is
	 * sent), then disconnects. Both sizes start at zero each run, so a skipped URL counts as zero.
	 * An IOException leaves the remaining sizes at zero and skips the capacity update; otherwise
	 * the total goes to the dialog on the main thread.
	 */
	private boolean checkdownloadsize(String boot_uri2, String fw_uri2) {
		URL url;
		URLConnection con = null;
		try {
			boot_file_size = 0;
			fw_file_size = 0;

			if(boot_uri2 != null && boot_uri2.length()>0){
				url = new URL(boot_uri2);
				con = url.openConnection();
				con.connect();

				boot_file_size = con.getContentLength();
				((HttpURLConnection) con).disconnect();
			}

			if(fw_uri2 != null && fw_uri2.length()>0){
				url = new URL(fw_uri2);
				con = url.openConnection();
				con.connect();

				fw_file_size += con.getContentLength();
				((HttpURLConnection) con).disconnect();
			}

			url_file_size = boot_file_size + fw_file_size;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mDialogFrimwareDownload.setCapacity(url_file_size);
				}
			});

		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Called from the worker thread. It stops the progress poll and dismisses the dialog, then on
	 * the main thread shows a toast and returns to LinkActivity.
	 */
	private void downloadFailed(){
		mProgressHandler.removeMessages(0);
		mDialogFrimwareDownload.dismiss();
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(mCtx, getString(R.string.frimwaredown_toast),
						Toast.LENGTH_SHORT).show();
				
				intent = new Intent(FrimwareDownActivity.this,
						LinkActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}
}
