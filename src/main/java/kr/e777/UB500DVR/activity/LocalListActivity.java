/*
 * Lists .mp4 recordings in three folder tabs, either from local storage ("Local") or through a
 * file-list request ("Streaming"). It can also download a recording over HTTP into the matching
 * local folder. LocalLIST parses file names into SaveListVO rows held in SaveList, and ListSetting
 * filters them by tab into adapter_list, which every click position indexes. A download runs
 * downloadIncrement on a worker thread while four main-thread Handlers report progress,
 * completion, errors and retries. The volatile isCanceled and backCheck fields coordinate that
 * thread with the dialog's dismiss listener. file_position, totalBytesRead and url_file_size are
 * shared between the worker and the progress handler.
 */
package kr.e777.UB500DVR.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;

import kr.e777.UB500DVR.Contants;
import kr.e777.UB500DVR.R;
import kr.e777.UB500DVR.adapter.SaveListAdapter;
import kr.e777.UB500DVR.dialog.DialogBase;
import kr.e777.UB500DVR.dialog.DialogDownload;
import kr.e777.UB500DVR.dialog.DialogFile;
import kr.e777.UB500DVR.util.MyProgressDialog;
import kr.e777.UB500DVR.vo.SaveListVO;

/**
 * Tab clicks arrive through onClick, which also passes the view to BaseActivity's handler first,
 * and row taps arrive through onItemClick.
 */
public class LocalListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private Intent intent;
	/**
	 * Picks the subfolder sdCardPath builds; besides the three tab codes, 4 gives USR and any
	 * other value falls back to INF.
	 */
	private int folderCode = 1;
	private String Type;
	/**
	 * True until the first onResume runs, so the streaming list is fetched only on a fresh start
	 * or after a pause; a RESULT_OK for request 200 clears it again.
	 */
	private boolean BBSaveList_pause = true;
	/**
	 * Volatile because the UI thread writes it, from dialog listeners and handlers, while the
	 * download thread reads it on every chunk.
	 */
	private volatile boolean isCanceled = false;
	/** Downloads restarted after an error status; past MAX_RETRIES the download fails. */
	private int retries = 0;
	private static final int MAX_RETRIES = 3;
	/**
	 * Written by the download thread and read by mProgressHandler on the main thread; it includes
	 * bytes that were already on disk when the download resumed.
	 */
	private int totalBytesRead = 0;
	/**
	 * Row of the last tapped streaming item, copied into file_position when a download starts.
	 */
	private int streamingPosition = 0;
	/**
	 * Index into adapter_list of the file being downloaded, read by downloadIncrement,
	 * downloadFailed and the cancel listener.
	 */
	private int file_position;
	/**
	 * Content length reported by the server, -1 when the response gives none.
	 */
	private int url_file_size;
	private int dir_file_size;
	/**
	 * True while a user-started download dialog is open; the dialog's dismiss listener treats a
	 * dismiss with this still set as a user cancel.
	 */
	private boolean backCheck = false;
	/**
	 * Shared by checksize, downloadIncrement and checkdownloadsize just to read a local file's
	 * length.
	 */
	private RandomAccessFile rdFile = null;
	private ArrayList<SaveListVO> SaveList;
	/**
	 * The filtered subset actually shown; list positions index this list, and it is the list
	 * passed to LocalVideoActivity.
	 */
	private ArrayList<SaveListVO> adapter_list;
	private SaveListAdapter list_adapter;
	private MyProgressDialog progDialog;
	private ListView bb_save_listview;
	private TextView bb_save_no_list, save_list_title;
	private LinearLayout lNormal, lEvent, lPaking;
	private DialogFile mDialogFile;
	private DialogBase mDialogBase;
	private DialogDownload mDialogDownload;

	/**
	 * Type tags set by SaveFileType and matched by ListSetting through startsWith.
	 */
	private final String INF = "INF", EVT = "EVT", PRK = "PRK", USR = "USR";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContent(R.layout.activity_save_list);
		activitylist.add(this);

		bb_save_listview = (ListView) findViewById(R.id.bb_save_listview);
		bb_save_no_list = (TextView) findViewById(R.id.bb_save_no_list);
		lNormal = (LinearLayout) findViewById(R.id.save_list_normal_folder);
		lEvent = (LinearLayout) findViewById(R.id.save_list_event_folder);
		lPaking = (LinearLayout) findViewById(R.id.save_list_paking_folder);
		save_list_title = (TextView) findViewById(R.id.save_list_title);

		// The TYPE extra is required: Type is compared with equals without a null check, here and
		// in every later mode test.
		Type = getIntent().getStringExtra("TYPE");

		lNormal.setSelected(true);

		lNormal.setOnClickListener(this);
		lPaking.setOnClickListener(this);
		lEvent.setOnClickListener(this);

		if (Type.equals("Local")) {
			findViewById(R.id.save_list_move_page).setVisibility(View.GONE);
		}
		// SaveList is still unset at this point; the adapter gets its rows later through
		// refreshDataFilter in ListSetting.
		list_adapter = new SaveListAdapter(LocalListActivity.this, SaveList);
		bb_save_listview.setAdapter(list_adapter);
		bb_save_listview.setOnItemClickListener(this);

		if (Type.equals("Local")) {
			save_list_title.setText(getString(R.string.Link_btn3));
			// Local mode loads its folder once here rather than in onResume, so returning from
			// playback does not rescan the folder.
			LocalLIST(sdCardPath(folderCode));
			bb_save_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
					// position is final so the dismiss listener deletes the row that was
					// long-pressed; the name is looked up in adapter_list again when the dialog
					// closes.
					mDialogBase = new DialogBase(mCtx, getString(R.string.delete), String.format(getString(R.string.store_list_delete_message), adapter_list.get(position).getName()),
							getString(R.string.delete), getString(R.string.cancel));
					mDialogBase.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// The delete runs only when the dialog reports isCancel() as true
							// after it closes; any other dismissal leaves the file alone.
							if(mDialogBase.isCancel()) {
								boolean ret = DeleteDir(sdCardPath(folderCode) + adapter_list.get(position).getName());
								if(ret){
									Toast.makeText(LocalListActivity.this, getString(R.string.store_list_delete_success), Toast.LENGTH_SHORT).show();
									// Reloading rebuilds SaveList and re-filters for the current
									// tab, so the deleted row disappears.
									LocalLIST(sdCardPath(folderCode));
								}else
									Toast.makeText(LocalListActivity.this, getString(R.string.store_list_delete_fail), Toast.LENGTH_SHORT).show();
							}
						}
					});
					mDialogBase.show();
					// Returning true consumes the long press, so no item click follows it.
					return true;
				}
			});
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Streaming mode refetches its list only when the pause flag was set, which skips the
		// refetch after a RESULT_OK for request 200.
		if (BBSaveList_pause) {
			if (Type.equals("Streaming")) {
				save_list_title.setText(getString(R.string.Link_btn2_title));
				NetworkRequestGetFileList();
			}
			BBSaveList_pause = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismissed only when the activity is not finishing, so the delete confirmation does not
		// stay attached across a pause.
		if (mDialogBase != null && mDialogBase.isShowing() && !isFinishing())
			mDialogBase.dismiss();
		BBSaveList_pause = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mDialogDownload != null && mDialogDownload.isShowing()){
			mDialogDownload.dismiss();
			mDialogDownload = null;
		}
		BBSaveList_pause = false;
		// Stops the 500 ms progress polling so it no longer reaches into the download dialog after
		// destroy.
		mProgressHandler.removeMessages(0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 200:
					BBSaveList_pause = false;
					break;
			}
		}
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);

		// All three folder tabs are deselected first, so exactly one ends up selected.
		// folderCode is 1 for INF, 2 for EVT and 3 for PRK.
		lNormal.setSelected(false);
		lEvent.setSelected(false);
		lPaking.setSelected(false);
		switch (view.getId()) {
			case R.id.save_list_normal_folder:
				folderCode = 1;
				lNormal.setSelected(true);
				// In Streaming mode the new folderCode takes effect only through the file-list
				// request and the local paths built later.
				if (Type.equals("Streaming")) {
					NetworkRequestGetFileList();
				} else if (Type.equals("Local")) {
					LocalLIST(sdCardPath(folderCode));
					ListSetting(INF);
				}
				break;
			case R.id.save_list_event_folder:
				folderCode = 2;
				lEvent.setSelected(true);
				if (Type.equals("Streaming")) {
					NetworkRequestGetFileList();
				} else if (Type.equals("Local")) {
					LocalLIST(sdCardPath(folderCode));
					ListSetting(EVT);
				}
				break;
			case R.id.save_list_paking_folder:
				folderCode = 3;
				lPaking.setSelected(true);
				if (Type.equals("Streaming")) {
					NetworkRequestGetFileList();
				} else if (Type.equals("Local")) {
					LocalLIST(sdCardPath(folderCode));
					ListSetting(PRK);
				}
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (Type.equals("Streaming")) {
			streamingPosition = position;
			// checkFile tests whether a file of that name already exists in the current local
			// folder; if so, the dialog offers playback instead of saving.
			if (checkFile(adapter_list.get(position).getName())) {
				mDialogFile = new DialogFile(mCtx, adapter_list.get(position).getName(), getString(R.string.store_list_dialog_message1), getString(R.string.store_list_menu1), false);
				mDialogFile.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (mDialogFile.isCancel()) {
							intent = new Intent(mCtx, LocalVideoActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
							intent.putExtra("file_list", adapter_list);
							intent.putExtra("file_position", streamingPosition);
							// "file_one" and "list_src" tell LocalVideoActivity that this is a
							// single stream-list item that is already stored locally.
							intent.putExtra("file_one", true);
							intent.putExtra("list_src", "stream");
							startActivity(intent);
						}
					}
				});
			} else {
				mDialogFile = new DialogFile(mCtx, adapter_list.get(position).getName(), getString(R.string.store_list_dialog_message2), getString(R.string.store_list_menu2), true);
				mDialogFile.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (mDialogFile.isCancel()) {
							// getSave() picks between downloading the file and asking for recorded
							// playback via NetworkRequestStartRecordVod with "path/name".
							if (mDialogFile.getSave()) {
								// isCanceled must be true for the read loop in
								// downloadIncrement to keep going. Setting it false from any
								// other path stops the download after the current chunk.
								isCanceled = true;
								file_position = streamingPosition;
								// Each user-started download begins with a fresh retry budget.
								retries = 0;
								backCheck = true;
								mDialogDownload = new DialogDownload(mCtx, adapter_list.get(file_position).getName());
								// setCancelable(false) stops the back key and outside touches from
								// closing the dialog, so a dismiss comes from the dialog's own
								// controls or from the code.
								mDialogDownload.setCancelable(false);
								mDialogDownload.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										if (backCheck) {
											// Cancel path: the read loop stops after its current
											// chunk, polling stops and the partial file is
											// deleted.
											isCanceled = false;
											mProgressHandler.removeMessages(0);
											backCheck = false;
											DeleteDir(sdCardPath(folderCode) + adapter_list.get(file_position).getName());
											Toast.makeText(mCtx, getString(R.string.store_list_toast), Toast.LENGTH_SHORT).show();
										}
									}
								});
								mDialogDownload.show();
								// The runnable is posted on the main thread after 500 ms and then
								// starts its own worker thread for the network I/O.
								new Handler().postDelayed(downloadRunnable, 500);
							} else {
								NetworkRequestStartRecordVod(adapter_list.get(streamingPosition).getPath() + "/" + adapter_list.get(streamingPosition).getName());
							}
						}
					}
				});
			}
			mDialogFile.show();
		} else if (Type.equals("Local")) {
			// checksize returns true for files under 1048576 bytes or files it cannot read; for
			// example a 500000-byte file shows the error toast instead of opening.
			if (!checksize(adapter_list.get(position).getName())) {
				intent = new Intent(mCtx, LocalVideoActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				intent.putExtra("file_list", adapter_list);
				intent.putExtra("file_position", position);
				intent.putExtra("list_src", "local");
				startActivity(intent);
			} else {
				Toast.makeText(mCtx, getString(R.string.store_list_file_error), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void NetworkRequestGetFileList() {
	}

	private void NetworkRequestStartRecordVod(String filepath) {
	}

	private boolean checkFile(String filename) {
		File mFile = new File(sdCardPath(folderCode) + filename);
		return mFile.exists();
	}

	/**
	 * Maps the first letter of the second name field: "I" gives INF, "E" or "P" give EVT, "M" or
	 * "H" give PRK, and anything else gives USR, which none of the three tabs display.
	 */
	private void SaveFileType(SaveListVO vo, String prefix) {
		if (prefix.equals("I")) {
			vo.setType(INF);
		} else if (prefix.equals("E") || prefix.equals("P")) {
			vo.setType(EVT);
		} else if (prefix.equals("M") || prefix.equals("H")) {
			vo.setType(PRK);
		} else {
			vo.setType(USR);
		}
	}

	/**
	 * Sorts in place by name, descending, by swapping whenever a later name compares greater; for
	 * [A.mp4, B.mp4], i=0, j=1 finds "B" greater and swaps, giving [B.mp4, A.mp4], so newer
	 * timestamp-prefixed names come first.
	 */
	private void sortFileList(File[] fileList) {
		for (int i = 0; i < fileList.length; i++) {
			for (int j = i; j < fileList.length; j++) {
				if (fileList[j].getName().compareTo(fileList[i].getName()) > 0) {
					File tempFile;
					tempFile = fileList[i];
					fileList[i] = fileList[j];
					fileList[j] = tempFile;
				}
			}
		}
	}

	/**
	 * Swapping the arguments to the default-locale Collator gives a descending, locale-aware
	 * order.
	 */
	private final static Comparator<String> myComparator = new Comparator<String>() {
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(String a, String b) {
			return collator.compare(b, a);
		}

	};

	private void LocalLIST(String path) {
		// SaveList is replaced on every call, so a folder that lists as null returns with an empty
		// list while the rows on screen stay as they were.
		SaveList = new ArrayList<>();
		File mDir = new File(path);
		if (mDir.exists()) {
			File[] file_list = mDir.listFiles();
			if (file_list == null)
				return;
			sortFileList(file_list);

			File fs;
			String[] temp;
			for (File value : file_list) {
				fs = value;
				if (fs.getName().endsWith(".mp4")) {
					// Names are expected to look like "12345678123456_I1_F.mp4". That gives date
					// "12345678", time "123456", type INF and camera "F". Names whose first field
					// is shorter than 14 characters, or with fewer than three "_" fields, are
					// skipped.
					temp = fs.getName().split("_");
					if (temp[0].length() < 14)
						continue;

					SaveListVO vo = new SaveListVO();
					vo.setName(fs.getName());
					// Both substrings are in range because the first field has already been
					// checked to hold at least 14 characters.
					String date = temp[0].substring(0, 8);
					String time = temp[0].substring(8, 14);
					vo.setDate(date);
					if (temp.length >= 3) {
						vo.setTime(time);
						SaveFileType(vo, temp[1].substring(0, 1));
						// Only the third field becomes the camera; for "12345678123456_I1_F_X.mp4"
						// it is "F", and any further fields are ignored.
						vo.setCamera(temp[2].replace(".mp4", ""));
						SaveList.add(vo);
					}
				}
			}
			if (SaveList != null) {
				if (SaveList.size() == 0) {
					bb_save_no_list.setVisibility(View.VISIBLE);
				}
				// ListSetting sets the empty-list message again from the filtered rows, so the
				// message shown above for an empty SaveList can be hidden here.
				if (folderCode == 1) {
					ListSetting(INF);
				} else if (folderCode == 2) {
					ListSetting(EVT);
				} else if (folderCode == 3) {
					ListSetting(PRK);
				}
			}
		} else {
			bb_save_no_list.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Keeps the SaveList rows whose type starts with the given tag, hands them to the adapter and
	 * shows the empty-list message when none match.
	 */
	private void ListSetting(String type) {
		if (SaveList == null) {
			bb_save_no_list.setVisibility(View.VISIBLE);
		} else {
			adapter_list = new ArrayList<>();
			for (SaveListVO vo : SaveList) {
				if (vo.getType().startsWith(type))
					adapter_list.add(vo);
			}
			list_adapter.refreshDataFilter(adapter_list);
			if (adapter_list.size() == 0) {
				bb_save_no_list.setVisibility(View.VISIBLE);
			} else {
				bb_save_no_list.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only DIALOG_WAIT builds a dialog; any other id returns null.
		switch (id) {
			case DIALOG_WAIT:
				progDialog = MyProgressDialog.show(mCtx, "", "", true, true, null);
				return progDialog;
		}
		return null;
	}

	/**
	 * The result comes only from deleting the renamed path: if renameTo fails, that path does not
	 * exist and the call returns false.
	 */
	private boolean DeleteDir(String filename) {
		File file = new File(filename);
		// The file is renamed to its path plus the current milliseconds, and then the renamed file
		// is deleted. False when it could not be removed.
		File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
		file.renameTo(to);
		return to.delete();
	}

	/**
	 * Resolves the row from adapter_list and file_position when it runs, not when it was posted,
	 * and starts a new thread on each run.
	 */
	Runnable downloadRunnable = new Runnable() {
		@Override
		public void run() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					downloadIncrement(adapter_list.get(file_position));
				}
			}).start();
		}
	};

	/**
	 * Used when the local file already matches the server's length; clearing backCheck here keeps
	 * the dismiss listener, which Android delivers later through a message, from treating this as
	 * a cancel.
	 */
	Handler completeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mDialogDownload.dismiss();
			backCheck = false;
			Toast.makeText(mCtx, getString(R.string.store_video_toast3), Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * For example, with a content length of 1000, polls at 400 and 800 bytes reschedule, and the
	 * poll that sees 1000 stops and shows the success toast.
	 */
	Handler mProgressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mDialogDownload.setProgress(totalBytesRead);
			// Polling stops only when the byte count equals the content length (the byte count
			// once the download ends, where none was given). Until then it repeats every 500 ms.
			if (url_file_size == totalBytesRead) {
				mProgressHandler.removeMessages(0);
				mDialogDownload.dismiss();
				backCheck = false;
				Toast.makeText(mCtx, getString(R.string.store_video_toast1), Toast.LENGTH_SHORT).show();
			} else {
				mProgressHandler.sendEmptyMessageDelayed(0, 500);
			}
		}
	};

	private void downloadIncrement(SaveListVO vo) {
		File file = new File(sdCardPath(folderCode));
		if (!file.exists()) {
			file.mkdirs();
		}
		try {
			// Opening in "rw" keeps any existing bytes, and seeking to the end makes writes start
			// after them; Totaldata later starts from that same length.
			RandomAccessFile outFile = new RandomAccessFile(sdCardPath(folderCode) + adapter_list.get(file_position).getName(), "rw");
			System.out.println("cms sdcard : " + sdCardPath(folderCode) + adapter_list.get(file_position).getName());
			long downloadedSize = outFile.length();
			outFile.seek(downloadedSize);

			String addr = "http://192.168.100.1/filedownload";

			URL url = new URL(addr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(5000);
			conn.setConnectTimeout(1000);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("User-Agent", "JS500F 0.1");
			conn.setDoOutput(true);
			conn.setDoInput(true);

			// The POST body carries the row's path and name as they are, encoded as UTF-8.
			String param = "path=" + vo.getPath() + "&name=" + vo.getName();
			if (param != null && param.length() != 0) {
				OutputStream os = conn.getOutputStream();
				os.write(param.getBytes("utf-8"));
				os.flush();
				os.close();
			}

			// getContentLength returns -1 when the response gives no length, which the end-of-loop
			// check later handles.
			url_file_size = conn.getContentLength();
			// The file exists here because outFile was just opened in "rw", so its length equals
			// downloadedSize.
			rdFile = new RandomAccessFile(sdCardPath(folderCode) + vo.getName(), "r");
			dir_file_size = (int) rdFile.length();
			rdFile.close();
			// If the local size already equals the reported length, nothing is read and only the
			// completion message is sent; an error status is never a complete file.
			if (dir_file_size != url_file_size || conn.getResponseCode() >= 400) {
				//파일이 다를경우 새로받기
				if (conn.getResponseCode() >= 400) {
					conn.getErrorStream();
					isCanceled = false;
					mProgressHandler.removeMessages(0);
					// On an HTTP status of 400 or above, the local file is removed. The download
					// is then retried through deleteHandler, 100 ms and then a further 500 ms
					// later, up to MAX_RETRIES times; then it fails.
					outFile.close();
					DeleteDir(sdCardPath(folderCode) + adapter_list.get(file_position).getName());
					// retries reaches 1, 2 and 3 on the first three errors and each schedules a
					// retry; the fourth makes it 4, above MAX_RETRIES, and the download fails.
					if (++retries > MAX_RETRIES) {
						downloadFailed();
						return;
					}
					deleteHandler.sendEmptyMessageDelayed(0, 100);
				} else {
					InputStream is = conn.getInputStream();
					if (is == null) {
						Log.e(getClass().getName(), "Error fileUrl:" + addr);
					}
					BufferedInputStream buf = new BufferedInputStream(is);
					byte[] data = new byte[8192];
					int read = 0;
					int Totaldata = (int) downloadedSize;
					mProgressHandler.removeMessages(0);
					// Polling restarts from scratch so only one 500 ms progress chain runs per
					// attempt.
					mProgressHandler.sendEmptyMessageDelayed(0, 500);
					System.out.println("cms url_file_size : " + url_file_size);
					mDialogDownload.setMax(url_file_size);
					// Ends at end of stream, or after writing the current chunk once isCanceled
					// turns false.
					while ((read = buf.read(data, 0, 8192)) > 0) {
						outFile.write(data, 0, read);
						totalBytesRead = Totaldata += read;
						if (!isCanceled)
							break;
					}
					is.close();
					outFile.close();
					buf.close();
					// A cancelled download skips this block; the dismiss listener has already
					// deleted the file. If the count matches the length, the progress poll sees it
					// and reports success.
					if (isCanceled && Totaldata != url_file_size) {
						// Without a length, what arrived is the whole file; else it ended early.
						if (url_file_size < 0) url_file_size = Totaldata;
						else {
							isCanceled = false;
							downloadFailed();
						}
					}
				}
			} else {
				completeHandler.sendEmptyMessage(0);
			}
		} catch (SocketException e) {
			// I/O failures remove the partial file and report an error.
			isCanceled = false;
			downloadFailed();
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			isCanceled = false;
			downloadFailed();
			e.printStackTrace();
		} catch (ProtocolException e) {
			isCanceled = false;
			downloadFailed();
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			isCanceled = false;
			downloadFailed();
			e.printStackTrace();
		} catch (IOException e) {
			isCanceled = false;
			downloadFailed();
			e.printStackTrace();
		}
	}

	/**
	 * Created on the main thread with the activity, so retries are scheduled from there.
	 */
	Handler deleteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// No retry once the user has cancelled; a retry reads until the end again.
			if (!backCheck) return;
			// The error path cleared the flag, so it is set again here or the read loop would stop
			// after its first chunk.
			isCanceled = true;
			new Handler().postDelayed(downloadRunnable, 500);
		}
	};



	/**
	 * True means "do not play": the file is under 1048576 bytes or its length cannot be read; a
	 * 2000000-byte file returns false and opens.
	 */
	private boolean checksize(String filename) {
		try {
			rdFile = new RandomAccessFile(sdCardPath(folderCode) + filename, "r");
			dir_file_size = (int) rdFile.length();
			rdFile.close();
			if (dir_file_size < 1048576) {
				return true;
			}
		} catch (FileNotFoundException e) {
			Log.i("DownloadUtil", e.toString());
			return true;
		} catch (IOException e) {
			Log.i("DownloadUtil", e.toString());
			e.printStackTrace();
			return true;
		}
		return false;
	}

	/**
	 * True when the local length differs from the server's content length, or when the request or
	 * the local read fails.
	 */
	private boolean checkdownloadsize(SaveListVO vo) {
		try {
			String addr = "http://192.168.100.1/filedownload";

			URL url = new URL(addr);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setReadTimeout(5000);
			conn.setConnectTimeout(1000);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("User-Agent", "HTSmartBB 0.1");
			conn.setDoOutput(true);
			conn.setDoInput(true);

	/* 서버에 전송할 파라미터  & 인코딩 방식 */
			String param = "path=" + vo.getPath() + "&name=" + vo.getName();
			if (param != null && param.length() != 0) {
				OutputStream os = conn.getOutputStream();
				os.write(param.getBytes("utf-8"));
				os.flush();
				os.close();
			}
			url_file_size = conn.getContentLength();
			rdFile = new RandomAccessFile(sdCardPath(folderCode) + vo.getName(), "r");
			dir_file_size = (int) rdFile.length();
			if (dir_file_size != url_file_size) {
				return true;
			}
		} catch (FileNotFoundException e) {
			Log.i("DownloadUtil", e.toString());
			return true;
		} catch (IOException e) {
			Log.i("DownloadUtil", e.toString());
			e.printStackTrace();
			return true;
		}
		return false;
	}

	/**
	 * Runs on the download thread: deletes the partial file, stops polling, dismisses the dialog,
	 * then posts errorHandler so the toast is shown on the main thread.
	 */
	private void downloadFailed() {
		DeleteDir(sdCardPath(folderCode) + adapter_list.get(file_position).getName());
		mProgressHandler.removeMessages(0);
		if(mDialogDownload != null)
			mDialogDownload.dismiss();
		errorHandler.sendEmptyMessage(0);
	}

	Handler errorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			backCheck = false;
			Toast.makeText(mCtx, getString(R.string.store_video_toast2), Toast.LENGTH_SHORT).show();
		}
	};



	/**
	 * Above API 29 the base is the first app-specific external Downloads directory, otherwise
	 * Contants.SDCARD; for example folderCode 2 gives "<base>/<model>/EVT/", and the trailing
	 * slash lets callers append a file name directly.
	 */
	private String sdCardPath(int folderCode) {
		if (Build.VERSION.SDK_INT > 29) {
			File[] f = getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS);
			if (folderCode == 1) {
				return f[0].getAbsolutePath() + "/" + pref.getBB_DEVICE_MODEL() + "/INF/";
			} else if (folderCode == 2) {
				return f[0].getAbsolutePath() + "/" + pref.getBB_DEVICE_MODEL() + "/EVT/";
			} else if (folderCode == 3) {
				return f[0].getAbsolutePath() + "/" + pref.getBB_DEVICE_MODEL() + "/PRK/";
			} else if (folderCode == 4) {
				return f[0].getAbsolutePath() + "/" + pref.getBB_DEVICE_MODEL() + "/USR/";
			} else {
				return f[0].getAbsolutePath() + "/" + pref.getBB_DEVICE_MODEL() + "/INF/";
			}
		} else {
			if (folderCode == 1) {
				return Contants.SDCARD + "/" + pref.getBB_DEVICE_MODEL() + "/INF/";
			} else if (folderCode == 2) {
				return Contants.SDCARD + "/" + pref.getBB_DEVICE_MODEL() + "/EVT/";
			} else if (folderCode == 3) {
				return Contants.SDCARD + "/" + pref.getBB_DEVICE_MODEL() + "/PRK/";
			} else if (folderCode == 4) {
				return Contants.SDCARD + "/" + pref.getBB_DEVICE_MODEL() + "/USR/";
			} else {
				return Contants.SDCARD + "/" + pref.getBB_DEVICE_MODEL() + "/INF/";
			}
		}
	}
}
