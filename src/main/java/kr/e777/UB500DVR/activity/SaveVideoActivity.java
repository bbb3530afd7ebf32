/*
 * Plays recorded video files from a list passed in the launching intent, streaming each one over
 * HTTP from the host in APIUtil.m_TcpSvrAddr through a VPlayerView. The list position selects the
 * file. setup_file_group_info finds the neighbouring entries that share its date and time, so the
 * direction button can cycle among them. Rewind, fast-forward and automatic advance move the
 * position by one and call NetworkRequestStopRecordVodAgain, which rebuilds the player through
 * attachVPlayer when CommonUtil.getBBWifi returns true. In parallel, NetworkRequestOPInfo sends a
 * GET_BBOX_OP_INFO TCP request about every three seconds, serialised by a one-permit semaphore,
 * until isDestroyed is set, and a "ServiceStop" broadcast or a decode failure shows a dialog that
 * can close the screen.
 */
package kr.e777.UB500DVR.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.vplayer.MediaStreamInfo;
import com.vplayer.VPlayerListener;
import com.vplayer.VPlayerView;
import com.vplayer.exception.NotPlayingException;
import com.vplayer.exception.VPlayerException;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import kr.e777.UB500DVR.Contants;
import kr.e777.UB500DVR.R;
import kr.e777.UB500DVR.dialog.DialogBase;
import kr.e777.UB500DVR.network.APIUtil;
import kr.e777.UB500DVR.util.CommonUtil;
import kr.e777.UB500DVR.util.MyProgressDialog;
import kr.e777.UB500DVR.vo.SaveListVO;

public class SaveVideoActivity extends BaseActivity implements
		OnAudioFocusChangeListener, View.OnClickListener {
	private static String TAG = "LIST";
	/**
	 * var
	 */
	private LinearLayout save_video_upside_down; // 방향전환 버튼
	private TextView save_video_upside_down_text; // 방향전환 버튼 텍스트

	private RelativeLayout save_video_bt_area; // 버튼 감싸는 레이아웃
	private ImageView save_video_play; // 재생 버튼
	private LinearLayout save_video_rewind; // 이전 버튼
	private LinearLayout save_video_ff; // 이후 버튼
	private LinearLayout save_video_donwload;
	private TextView save_video_savetime; // 파일 이름
	private TextView save_video_direction; // 제목 방향
	private SeekBar save_video_seekbar; // 재생 상태
	private TextView save_video_curtime; // 현재 재생 시간
	private TextView save_video_maxtime; // 전체 재생 시간
	private FrameLayout save_video_view; // 영상 뷰

	private LinearLayout save_video_control_area; // 컨트롤 영역
	private LinearLayout save_video_play_touch; // 재생&멈춤 터치 영역

	/**
	 * Shared by the ServiceStop dialog and the decode-error dialog; each dismiss listener reads
	 * isCancel() from this field.
	 */
	private DialogBase mDialogBase;

	/**
	 * Playback advances toward lower indexes: play() and fast-forward step file_position down by
	 * one, and rewind steps it up.
	 */
	private ArrayList<SaveListVO> file_list;
	/**
	 * Index into file_list of the file now shown; it must be valid on entry because onCreate reads
	 * that entry without a range check, and the -1 default would fail there.
	 */
	private int file_position;

	private MyProgressDialog progDialog;

	private AlertDialog mDialog;
	private ProgressDialog progressDialog;

	private String vod_url;
	/**
	 * what-codes for mHandler: a completed op-info reply and a communication error.
	 */
	private final int msg_GOT_OP_INFO = 10;
	private final int msg_COMM_ERROR = 11;
	private final int msg_SHOW_PROGRESS = 12;

	/**
	 * Camera count from preferences; it caps how far setup_file_group_info searches in each
	 * direction.
	 */
	private int max_cam_no;
	/**
	 * Highest list index in the current group of entries with the same date and time; the
	 * direction button wraps back to it.
	 */
	private int file_group_start_pos;
	/**
	 * Lowest list index in the same group; the direction button steps down until it reaches this
	 * index.
	 */
	private int file_group_end_pos;
	/**
	 * Number of entries in the group, with the current entry counted once; a value of 1 or less
	 * makes the direction button only show a toast.
	 */
	private int file_group_cnt;
	private int upside_down;
	private boolean flag;

	private static boolean use_ijk_player;

	/**
	 * Base HTTP address; a file's URL is this plus its path, a slash and its name.
	 */
	private String VodURL;
	private String file_date_time;
	/**
	 * True only after onMediaSourceLoaded has started playback on the current player; onPause
	 * pauses only when it is set, and attachVPlayer clears it for each new player.
	 */
	private boolean Prepared;
	public boolean isCanceled; // 캔슬 구별
	/**
	 * True while the hide animation from anim_handler message 1 runs; onTouch ignores touches
	 * while it is set.
	 */
	private boolean anim; // 애니메이션 실행구별값
	private boolean store_video_direction;
	/**
	 * Drives the play-touch button: false reattaches the player, true finishes it.
	 */
	private boolean isPlaying;
	/**
	 * Set by onPause and onDestroy and cleared by onResume; the delayed op-info poll checks it
	 * before sending again.
	 */
	private boolean isDestroyed;

	/**
	 * One permit. NetworkRequestOPInfo takes it before each GET_BBOX_OP_INFO request and
	 * respCmdOpInfo returns it, so only one request is outstanding; a second caller blocks in
	 * acquire until the reply arrives.
	 */
	protected Semaphore smp;

	private VPlayerView mPlayerView;

	private APIUtil mApiUtil;

	/**
	 * Local
	 */
	public static final String SystemFontPath = "/system/fonts/";
	/**
	 * Tried in order under SystemFontPath. The first file that exists and is readable becomes the
	 * subtitle font; if none qualifies, attachVPlayer passes a null font path.
	 */
	public static final String[] PossibleSubtitleFonts = { "Roboto-Regular.ttf",
			"Roboto-Light.ttf", "AndroidClock.ttf", "DroidSans.ttf"};

	/**
	 * Attached to the seek bar in onCreate; every callback is empty, so the bar only shows the
	 * position that onMediaUpdateTime sets.
	 */
	OnSeekBarChangeListener mOnSeek = new OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

		}
	};

	/**
	 * Runs before onCreate, so VodURL captures APIUtil.m_TcpSvrAddr as it stands when the activity
	 * is constructed; later changes to that address do not reach this instance.
	 */
	public SaveVideoActivity() {
		Prepared = false;
		isCanceled = false;
		file_date_time = null;
		store_video_direction = true;
		upside_down = 0;
		isPlaying = false;
		isDestroyed = false;
		VodURL = "http://" + APIUtil.m_TcpSvrAddr;

		smp = new Semaphore(1);

		mApiUtil = new APIUtil();

		flag = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContent(R.layout.activity_save_video);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		activitylist.add(this);

		// Runs before any TCP request is made through mApiUtil.
		mApiUtil.allocPktQueue();

		isCanceled = true;
		isDestroyed = false;

		// This extra is overwritten by setup_file_group_info below, so playback starts from the
		// URL built from file_list at file_position.
		vod_url = getIntent().getStringExtra("file_url");
		file_list = (ArrayList<SaveListVO>) getIntent().getSerializableExtra(
				"file_list");
		// file_list and a valid file_position are required: the camera check below calls
		// file_list.get(file_position) directly, so a missing list or the -1 default throws.
		file_position = getIntent().getIntExtra("file_position", -1);

		save_video_upside_down = (LinearLayout) findViewById(R.id.save_video_upside_down); // 방향전환
																							// 버튼
		save_video_upside_down_text = (TextView) findViewById(R.id.save_video_upside_down_text); // 방향전환
																									// 버튼
																									// 텍스트
		save_video_play = (ImageView) findViewById(R.id.save_video_play); // 재생 버튼
		save_video_rewind = (LinearLayout) findViewById(R.id.save_video_rewind); // 이전
																					// 버튼
		save_video_ff = (LinearLayout) findViewById(R.id.save_video_ff); // 이후 버튼
		save_video_donwload = (LinearLayout) findViewById(R.id.save_video_donwload);
		save_video_view = (FrameLayout) findViewById(R.id.save_video_view); // 영상
																			// 뷰
		save_video_savetime = (TextView) findViewById(R.id.save_video_savetime); // 파일
																					// 이름
		save_video_direction = (TextView) findViewById(R.id.save_video_direction); // 제목
																					// 방향
		save_video_seekbar = (SeekBar) findViewById(R.id.save_video_seekbar); // 재생
																				// 상태
		save_video_curtime = (TextView) findViewById(R.id.save_video_curtime); // 현재
																				// 재생 시간
		save_video_maxtime = (TextView) findViewById(R.id.save_video_maxtime); // 전체
																				// 재생 시간
		save_video_control_area = (LinearLayout) findViewById(R.id.save_video_control_area);
		save_video_play_touch = (LinearLayout) findViewById(R.id.save_video_play_touch);

		save_video_bt_area = (RelativeLayout) findViewById(R.id.save_video_bt_area);

		// Tapping the video toggles the control area: if it is hidden, message 2 slides it in,
		// otherwise message 1 slides it out. Any queued hide is removed first, and returning false
		// leaves the event unconsumed.
		save_video_view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (anim == true)
					;
				else {
					if (save_video_control_area.getVisibility() == View.GONE) {
						anim_handler.removeMessages(1);
						anim_handler.sendEmptyMessageDelayed(2, 0);
					} else {
						anim_handler.removeMessages(1);
						anim_handler.sendEmptyMessageDelayed(1, 0);
					}
				}
				return false;
			}
		});

		save_video_upside_down.setOnClickListener(this);
		save_video_play_touch.setOnClickListener(this);
		save_video_rewind.setOnClickListener(this);
		save_video_ff.setOnClickListener(this);
		save_video_donwload.setOnClickListener(this);

		save_video_bt_area.setOnClickListener(null);

		save_video_seekbar.setOnSeekBarChangeListener(mOnSeek);

		// Camera codes 0 to 3 select the direction label; any other code leaves the label as the
		// layout set it.
		if (file_list.get(file_position).getCamera().equals("0")) {
			save_video_direction
					.setText(getString(R.string.store_video_streaming_forward));
		} else if (file_list.get(file_position).getCamera().equals("1")) {
			save_video_direction
					.setText(getString(R.string.store_video_streaming_backward));
		} else if (file_list.get(file_position).getCamera().equals("2")) {
			save_video_direction
					.setText(getString(R.string.store_video_streaming_third));
		} else if (file_list.get(file_position).getCamera().equals("3")) {
			save_video_direction
					.setText(getString(R.string.store_video_streaming_fourth));
		}
		// Group key is the date and time joined by an underscore; setup_file_group_info treats
		// neighbouring entries with equal keys as one recording from several cameras.
		file_date_time = file_list.get(file_position).getDate() + "_"
				+ file_list.get(file_position).getTime();

		max_cam_no = pref.getCAM_NUMBER();
		setup_file_group_info();

		// dialog() must run before attachVPlayer so progressDialog exists; without it
		// attachVPlayer would skip the loading dialog and onMediaResume would have no dialog to
		// dismiss.
		dialog();

		attachVPlayer(vod_url);

		// 다른 곳에서 시작한 서비스 종료 감지 브로드캐스트 등록
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ServiceStop");
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(Receiver, intentFilter);

		// Starts the op-info polling cycle; each successful reply schedules the next request three
		// seconds later.
		NetworkRequestOPInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the flag only; polling that lapsed during the pause is not restarted here.
		isDestroyed = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isDestroyed = true;

		// Pauses only after the source has loaded. The play icon is shown and isPlaying cleared,
		// so the next tap on the play area reattaches the player.
		if (mPlayerView != null && Prepared) {
			mPlayerView.pause();
			isPlaying = false;
			save_video_play.setImageResource(R.drawable.sub_icon_play);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isDestroyed = true;
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
		if (mPlayerView != null) {
			mPlayerView.finish();
			mPlayerView = null;
		}

		// Must match the registerReceiver call in onCreate; Android throws
		// IllegalArgumentException when unregistering a receiver that is not registered.
		unregisterReceiver(Receiver);
	}

	/**
	 * handler
	 */

	// handler - 애니메이션
	Handler anim_handler = new Handler() {
		// Message 1 slides the control area out and leaves it GONE; message 2 slides it in and
		// leaves it VISIBLE, with setFillAfter holding the last frame until onAnimationEnd sets
		// visibility.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				Animation leftToRightSlide = AnimationUtils.loadAnimation(mCtx,
						R.anim.out_from_up);
				leftToRightSlide.setFillAfter(true);
				leftToRightSlide.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						save_video_control_area.setVisibility(View.VISIBLE);
						// Only the hide animation sets anim, so touches during the show animation
						// can still queue a hide.
						anim = true;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						save_video_control_area.setVisibility(View.GONE);
						anim = false;
					}
				});
				save_video_control_area.startAnimation(leftToRightSlide);
				break;
			}
			case 2: {
				Animation leftToRightSlide = AnimationUtils.loadAnimation(mCtx,
						R.anim.in_from_bottom);
				leftToRightSlide.setFillAfter(true);
				leftToRightSlide.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						save_video_control_area.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						save_video_control_area.setVisibility(View.VISIBLE);
					}
				});
				save_video_control_area.startAnimation(leftToRightSlide);
				break;
			}
			}
		}
	};

	// 다른 곳에서 발생한 서비스 종료 이벤트 BR 리시버
	private BroadcastReceiver Receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A ServiceStop broadcast from any sender closes this screen once the alert is
			// dismissed and the dialog reports isCancel().
			String intentAction = intent.getAction();
			// 서비스 종료 감지 브로드캐스트
			if (intentAction.equals("ServiceStop")) {
				// 이벤드 발생 시 화면 종료
				mDialogBase = new DialogBase(mCtx, getString(R.string.alert),
						getString(R.string.realtime_alert_message),
						getString(R.string.ok), null);

				// setCancelable(false) stops the back key from dismissing the alert.
				mDialogBase.setCancelable(false);
				mDialogBase.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (mDialogBase.isCancel()) {
							finish();
						}
					}
				});

				mDialogBase.show();
			}
		}
	};

	/**
	 * Created on the main thread with the activity, so its handleMessage runs there; for
	 * msg_GOT_OP_INFO, msg.obj must be non-null because toString is called on it.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msg_GOT_OP_INFO:
				msgGotOPInfoProc(msg.obj.toString());
				break;
			case msg_COMM_ERROR:
				setToast(R.string.network_error2);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * The reply content is not used. The handler only schedules the next request after 3000 ms and
	 * skips it if isDestroyed is set by then, which ends the cycle.
	 */
	private void msgGotOPInfoProc(String respContent) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isDestroyed)
					NetworkRequestOPInfo();
			}
		}, 3000);

	}

	/*
	 * SendInnerMessage
	 */
	private void sendInnerMessage(int msgNo, String obj) {
		// Hands the reply to mHandler, whose handleMessage runs on the main looper.
		Message msgInner = new Message();
		msgInner.what = msgNo;
		msgInner.obj = obj;
		mHandler.sendMessage(msgInner);
	}

	/*
	 * 온라인단말 운행상태 정보 질의
	 */
	private void respCmdOpInfo(String respContent, int respResult) {
		Log.d(TAG, "respCmdOpInfo"+respContent);
		// A result other than COM_OK counts as failure: the permit is released but no follow-up
		// poll is scheduled.
		if (respResult != Contants.COM_OK) {
			smp.release();
			Log.d(TAG, "respCmdOpInfoError");
			return;
		}
		sendInnerMessage(msg_GOT_OP_INFO, respContent);
		// Each path releases the permit once per reply; without a release the next
		// NetworkRequestOPInfo would block in acquire.
		smp.release();
	}

	/*
	 * Network CMD Request Proc
	 */
	private void NetworkRequestOPInfo() {
		// When CommonUtil.getBBWifi returns false, no request is sent and no permit is taken; the
		// poll cycle then stops, because only a reply schedules the next one.
		if (CommonUtil.getBBWifi(mCtx, wifiManager, pref)) {

			try {
				// Blocks until the previous request's reply has released the permit.
				smp.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			APIUtil.CallBackEvent RespEvent = new APIUtil.CallBackEvent() {

				@Override
				public void cbMethod(String respContent, int respResult) {
					respCmdOpInfo(respContent, respResult);
				}

			};
			// respCmdOpInfo receives the reply and must release smp.
			mApiUtil.getTCPRequest("GET_BBOX_OP_INFO", RespEvent);
		}
	}

	/**
	 * 인접 영상(전후좌우) 정보 구성
	 */
	private void setup_file_group_info() {
		// 그룹내 앞쪽 영상 인덱스 검색
		file_group_cnt = 0;
		// A group is the run of neighbouring entries with the same date_time key, searched at most
		// max_cam_no entries in each direction, and vod_url is then rebuilt from the entry at
		// file_position. Example with max_cam_no 2, entries 4 and 5 sharing a key and
		// file_position 4: the upward loop matches 4 and 5, giving a start of 5 and a count of 2.
		// The downward loop finds that entry 3 differs and stops, leaving the end at 4.
		file_group_start_pos = file_position;
		// Starts at i = 0 so the current entry is counted once; the downward loop starts at 1 so
		// it is not counted again.
		for (int i = 0; i < max_cam_no; i++) {
			if ((file_position + i) >= file_list.size())
				break;
			String _file_date_time = file_list.get(file_position + i).getDate()
					+ "_"
					+ file_list.get(file_position + i).getTime();
			if (!file_date_time.equals(_file_date_time))
				break;
			file_group_start_pos = file_position + i;
			file_group_cnt++;
		}

		// 그룹내 뒤쪽 영상 인덱스 검색
		file_group_end_pos = file_position;
		for (int i = 1; i < max_cam_no; i++) {
			// Stops before a negative index when file_position is near the start of the list.
			if (file_position < i)
				break;
			String _file_date_time = file_list.get(file_position - i).getDate()
					+ "_"
					+ file_list.get(file_position - i).getTime();
			if (!file_date_time.equals(_file_date_time))
				break;
			file_group_end_pos = file_position - i;
			file_group_cnt++;
		}
		// 현재 위치의 영상 url 구성
		vod_url = VodURL + file_list.get(file_position).getPath() + "/"
				+ file_list.get(file_position).getName();
	}

	/*
	 * 영상 플레이어 생성 및 재생
	 */
	private void attachVPlayer(String vod_url) {
		// Each call replaces the player: flags are cleared, the loading dialog is shown, the old
		// player is finished, and a new VPlayerView gets its listener before setDataSource, so
		// load callbacks find it attached.
		if (file_list != null)
			save_video_savetime
					.setText(file_list.get(file_position).getName());

		Prepared = false;
		isPlaying = false;

		if (progressDialog != null && !progressDialog.isShowing()
				&& !isFinishing()) {
			progressDialog.show();
		}

		// The player being replaced is finished, whether it plays, pauses or still loads.
		if(mPlayerView!= null) {
			mPlayerView.finish();
		}

		mPlayerView = new VPlayerView(this);
		mPlayerView.setVideoListener(new VPlayerListener() {
			@Override
			public void onMediaUpdateTime(long currentDuration, long totalDuration, boolean isComplete) {
				// Durations arrive in microseconds: the bar counts milliseconds and the labels
				// count seconds. Example: a total of 19,800,000 gives a bar max of 19,800.
				save_video_seekbar.setMax((int) totalDuration / 1000);

				long max_value = totalDuration;
				// Totals within half a second of 20 s or 60 s are shown as exactly 20 s or 60 s,
				// so 19,800,000 becomes 20,000,000 and the label reads 00:20. Other totals are
				// used unchanged.
				if(totalDuration >= 19500000L && totalDuration <= 20500000L)
					max_value = 20000000L;
				else if(totalDuration >= 59500000L && totalDuration <= 60500000L)
					max_value = 60000000L;

				save_video_maxtime.setText(getTime((int) max_value / 1000000));
				save_video_seekbar.setProgress((int) currentDuration / 1000);
				save_video_curtime.setText(getTime((int) currentDuration / 1000000));

				// 재생 종료 또는 전체 시간 0.5초 이내 도달 시 다음 영상으로 이동
				if(isComplete || currentDuration > (max_value - 500000)) {
					if (file_list != null) {
						play();
					} else
						finish();
				}
			}

			@Override
			public void onMediaSourceLoaded(VPlayerException e,
					MediaStreamInfo[] mediaStreamInfos) {
				// On load failure, hides the loading dialog and shows a non-cancellable Decode
				// Error dialog; the screen closes only if the dialog reports isCancel() when
				// dismissed.
				if (e != null) {
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
					e.printStackTrace();

					mDialogBase = new DialogBase(mCtx,
							"Decode Error",
							"Unable to read the video!",
							getString(R.string.ok), null);

					mDialogBase.setCancelable(false);
					mDialogBase.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (mDialogBase.isCancel()) {
								finish();
							}
						}
					});

					mDialogBase.show();
				} else {
					// Sizes the player to the full display and centres it; addView on the
					// FrameLayout gave the player FrameLayout.LayoutParams, which the cast relies
					// on.
					Display display = getWindowManager().getDefaultDisplay();
					Point size = new Point();
					display.getSize(size);

					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)mPlayerView.getLayoutParams();
					lp.height = size.y;
					lp.width = size.x;
					lp.gravity = Gravity.CENTER;
					mPlayerView.setLayoutParams(lp);

					mPlayerView.play();
					isPlaying = true;
					AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					// Request audio focus for playback - 오디오 포커스 확보
					am.requestAudioFocus(SaveVideoActivity.this,
							// Use the music stream.
							AudioManager.STREAM_MUSIC,
							// Request permanent focus.
							AudioManager.AUDIOFOCUS_GAIN);

					// Prepared is set only here, after play starts, so onPause can pause this
					// player.
					Prepared = true;
					save_video_play.setImageResource(R.drawable.sub_icon_stop);
				}
			}

			@Override
			public void onMediaResume(NotPlayingException e) {
				// Closes the loading dialog shown by attachVPlayer; progressDialog must already
				// exist.
				progressDialog.dismiss();
			}

			@Override
			public void onMediaPause(NotPlayingException e) {
			}

			@Override
			public void onMediaSeeked(NotPlayingException e) {
			}
		});
		// Removes the previous player's view so only the new one is in the frame.
		save_video_view.removeAllViews();
		save_video_view.addView(mPlayerView);

		// find the location of a suitable font for subtitles
		String fontPath = null;
		for (String fontName : PossibleSubtitleFonts) {
			File fontFile = new File(SystemFontPath + fontName);
			if (fontFile.exists() && fontFile.canRead()) {
				fontPath = fontFile.getAbsolutePath();
				break;
			}
		}

		// Starts loading; results come back through onMediaSourceLoaded and then
		// onMediaUpdateTime.
		mPlayerView.setDataSource(vod_url, fontPath);
	}

	/**
	 * Automatic advance to the next lower index. Below 0 it stops the player, returns RESULT_OK
	 * and closes the screen; otherwise it updates the labels and group for the new entry and
	 * reattaches. Example: at index 1 the next file is index 0, and at index 0 the screen closes.
	 */
	private void play() {
		file_position--;
		if (file_position < 0) {
			file_position = 0;
			mPlayerView.stop();
			setResult(RESULT_OK);
			finish();
		} else {
			if (file_list.get(file_position).getCamera().equals("0")) {
				save_video_upside_down_text
						.setText(getString(R.string.store_video_forward));
				save_video_direction
						.setText(getString(R.string.store_video_streaming_forward));
			} else if (file_list.get(file_position).getCamera().equals("1")) {
				save_video_upside_down_text
						.setText(getString(R.string.store_video_backward));
				save_video_direction
						.setText(getString(R.string.store_video_streaming_backward));
			} else if (file_list.get(file_position).getCamera().equals("2")) {
				save_video_upside_down_text
						.setText(getString(R.string.store_video_third));
				save_video_direction
						.setText(getString(R.string.store_video_streaming_third));
			} else if (file_list.get(file_position).getCamera().equals("3")) {
				save_video_upside_down_text
						.setText(getString(R.string.store_video_fourth));
				save_video_direction
						.setText(getString(R.string.store_video_streaming_fourth));
			}
			file_date_time = file_list.get(file_position).getDate() + "_"
					+ file_list.get(file_position).getTime();
			// Must run before the reattach call, because it rebuilds vod_url for the new position.
			setup_file_group_info();
			NetworkRequestStopRecordVodAgain(vod_url);
		}
	}

	/*
	 *  copy int to time String
	 */
	private String getTime(int totalsec) {
		// Converts seconds to mm:ss, printing only minutes within the hour and seconds. Example:
		// 125 gives m = 2 and s = 5, so "02:05".
		int h = totalsec / 3600;
		int m = (totalsec % 3600) / 60;
		int s = (totalsec % 3600) % 60;

		return String.format("%2s:%2s", addZero(m), addZero(s));
	}

	private String addZero(int number) {
		// Pads single digits: 7 becomes 07, and 12 stays 12.
		return (number < 10) ? ("0" + number) : String.valueOf(number);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {

		// Switches to another camera's file with the same date and time; with a group of one it
		// only shows a toast chosen by the camera code and, for codes 1 and 2, by max_cam_no.
		case R.id.save_video_upside_down: {
			if (file_group_cnt <= 1) {
				if (file_list.get(file_position).getCamera().equals("0"))
					Toast.makeText(mCtx,
							getString(R.string.store_video_toast8),
							Toast.LENGTH_SHORT).show();
				else if (file_list.get(file_position).getCamera().equals("1")) {
					if (max_cam_no == 2)
						Toast.makeText(mCtx,
								getString(R.string.store_video_toast9),
								Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(mCtx,
								getString(R.string.store_video_toast10),
								Toast.LENGTH_SHORT).show();
				} else if (file_list.get(file_position).getCamera().equals("2")) {
					if (max_cam_no == 3)
						Toast.makeText(mCtx,
								getString(R.string.store_video_toast9),
								Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(mCtx,
								getString(R.string.store_video_toast11),
								Toast.LENGTH_SHORT).show();
				} else if (file_list.get(file_position).getCamera().equals("3")) {
					Toast.makeText(mCtx, getString(R.string.store_video_toast9),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
			// 현재 위치보다 큰(대략 뒤 시간대) 위치정보면 작은 인덱스 영상으로 이동,
			// 현재 위치보다 작은(대략 앞 시간대) 위치정보면 큰 인덱스 영상으로 이동
			if (file_position > file_group_end_pos)
				file_position--;
			else
				file_position = file_group_start_pos;
			// The position moved within the group: down one while above the lowest index,
			// otherwise wrapped to the highest. Example with a group of 4 to 5: 5 goes to 4, and 4
			// goes back to 5. The URL is rebuilt here because setup_file_group_info is not called,
			// and the group bounds stay valid.
			vod_url = VodURL + file_list.get(file_position).getPath() + "/"
					+ file_list.get(file_position).getName();
			if (file_list.get(file_position).getCamera().equals("0")) {
				save_video_upside_down_text
						.setText(getString(R.string.store_video_forward));
				save_video_direction
						.setText(getString(R.string.store_video_streaming_forward));
			} else if (file_list.get(file_position).getCamera().equals("1")) {
				save_video_upside_down_text
						.setText(getString(R.string.store_video_backward));
				save_video_direction
						.setText(getString(R.string.store_video_streaming_backward));
			} else if (file_list.get(file_position).getCamera().equals("2")) {
				save_video_upside_down_text
						.setText(getString(R.string.store_video_third));
				save_video_direction
						.setText(getString(R.string.store_video_streaming_third));
			} else if (file_list.get(file_position).getCamera().equals("3")) {
				save_video_upside_down_text
						.setText(getString(R.string.store_video_fourth));
				save_video_direction
						.setText(getString(R.string.store_video_streaming_fourth));
			}
			NetworkRequestStopRecordVodAgain(vod_url);
			break;
		}
		// When stopped, reattaches from the start of the current file rather than resuming; when
		// playing, finishes the player instead of pausing it, so the next tap loads the file
		// again.
		case R.id.save_video_play_touch: {
			if (!isPlaying) {
				save_video_play.setImageResource(R.drawable.sub_icon_stop);

				vod_url = VodURL + file_list.get(file_position).getPath() + "/"
						+ file_list.get(file_position).getName();

				NetworkRequestStopRecordVodAgain(vod_url);

			} else {
				isPlaying = false;
				mPlayerView.finish();
				save_video_play.setImageResource(R.drawable.sub_icon_play);
			}
			break;
		}
		case R.id.save_video_rewind: {
			// Rewind moves to the next higher index; at the end of the list it clamps to the last
			// entry and only shows a toast.
			file_position++;
			if (file_position >= file_list.size()) {
				file_position = file_list.size() - 1;
				Toast.makeText(mCtx,
						getString(R.string.store_video_toast4),
						Toast.LENGTH_SHORT).show();
			} else {
				if (file_list.get(file_position).getCamera().equals("0")) {
					save_video_upside_down_text
							.setText(getString(R.string.store_video_forward));
					save_video_direction
							.setText(getString(R.string.store_video_streaming_forward));
				} else if (file_list.get(file_position).getCamera()
						.equals("1")) {
					save_video_upside_down_text
							.setText(getString(R.string.store_video_backward));
					save_video_direction
							.setText(getString(R.string.store_video_streaming_backward));
				} else if (file_list.get(file_position).getCamera()
						.equals("2")) {
					save_video_upside_down_text
							.setText(getString(R.string.store_video_third));
					save_video_direction
							.setText(getString(R.string.store_video_streaming_third));
				} else if (file_list.get(file_position).getCamera()
						.equals("3")) {
					save_video_upside_down_text
							.setText(getString(R.string.store_video_fourth));
					save_video_direction
							.setText(getString(R.string.store_video_streaming_fourth));
				}
				file_date_time = file_list.get(file_position).getDate() + "_"
						+ file_list.get(file_position).getTime();
				setup_file_group_info();
				// The vod_url passed here was just rebuilt by setup_file_group_info for the new
				// position.
				NetworkRequestStopRecordVodAgain(vod_url);
			}
			break;
		}
		case R.id.save_video_ff: {
			// Fast-forward moves to the next lower index, as play() does, but at index 0 it stays
			// there and shows a toast instead of closing.
			file_position--;
			if (file_position < 0) {
				file_position = 0;
				Toast.makeText(mCtx,
						getString(R.string.store_video_toast5),
						Toast.LENGTH_SHORT).show();
			} else {
				if (file_list.get(file_position).getCamera().equals("0")) {
					save_video_upside_down_text
							.setText(getString(R.string.store_video_forward));
					save_video_direction
							.setText(getString(R.string.store_video_streaming_forward));
				} else if (file_list.get(file_position).getCamera()
						.equals("1")) {
					save_video_upside_down_text
							.setText(getString(R.string.store_video_backward));
					save_video_direction
							.setText(getString(R.string.store_video_streaming_backward));
				} else if (file_list.get(file_position).getCamera()
						.equals("2")) {
					save_video_upside_down_text
							.setText(getString(R.string.store_video_third));
					save_video_direction
							.setText(getString(R.string.store_video_streaming_third));
				} else if (file_list.get(file_position).getCamera()
						.equals("3")) {
					save_video_upside_down_text
							.setText(getString(R.string.store_video_fourth));
					save_video_direction
							.setText(getString(R.string.store_video_streaming_fourth));
				}
				file_date_time = file_list.get(file_position).getDate() + "_"
						+ file_list.get(file_position).getTime();
				setup_file_group_info();
				NetworkRequestStopRecordVodAgain(vod_url);
			}
			break;
		}

		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Any id other than DIALOG_WAIT yields null, so no dialog is created for it.
		case DIALOG_WAIT:
			progDialog = MyProgressDialog.show(mCtx, "", "", true,
					true, null);
			return progDialog;
		default:
			return null;
		}
	}

	/**
	 * Network request
	 */
	private void NetworkRequestStopRecordVodAgain(String vod_url) {
		// When CommonUtil.getBBWifi returns false the call does nothing, though callers have
		// already updated file_position and the labels.
		if (CommonUtil.getBBWifi(mCtx, wifiManager, pref)) {
			attachVPlayer(vod_url);
		}
	}

	/**
	 * dialog
	 */
	private void dialog() {
		// Created once per activity and reused by every attachVPlayer call; touches outside do not
		// close it, but the back key still can, since only setCanceledOnTouchOutside is set.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.realtime_alert_loading));
		progressDialog.setMessage(getString(R.string.realtime_alert_message2));
		progressDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Hides the loading dialog and shows the title and message in one reused AlertDialog whose OK
	 * button closes the screen; nothing is shown once the activity is finishing.
	 */
	private void alert(String title, String message) {

		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if (mDialog == null) {

			// Built on first use; later calls only change the message and title.
			mDialog = new AlertDialog.Builder(this).setNeutralButton(
					android.R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).create();
		}

		mDialog.setMessage(message);
		mDialog.setTitle(title);
		if (!isFinishing()) {
			mDialog.show();
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
	}
}
