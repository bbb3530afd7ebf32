/*
 * Plays recorded video clips stored on the device, one at a time, using IjkMediaPlayer or, when
 * the static use_ijk_player switch is off, VPlayerView. The intent supplies the clip list and the
 * starting index. setup_file_group_info then finds the neighbouring clips that share the current
 * clip's date and time, and builds local_url from the clip type and the device model. The surface
 * callback or a button hands that path to attachIjkPlayer or attachVPlayer. Buttons step one index
 * down or up, cycle through the clips of the current group, and toggle play and pause; when a clip
 * completes, play() moves to the next lower index and finishes with RESULT_OK after index 0. Two
 * self-rescheduling loops run through mHandler until isDestroyed is set: a 500 ms progress refresh
 * while playing and, for a "stream" source, a 3 s op-info TCP poll guarded by a one-permit
 * semaphore.
 */
package kr.e777.UB500DVR.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyLog;
import com.vplayer.MediaStreamInfo;
import com.vplayer.VPlayerListener;
import com.vplayer.VPlayerView;
import com.vplayer.exception.NotPlayingException;
import com.vplayer.exception.VPlayerException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import kr.e777.UB500DVR.Contants;
import kr.e777.UB500DVR.R;
import kr.e777.UB500DVR.dialog.DialogBase;
import kr.e777.UB500DVR.network.APIUtil;
import kr.e777.UB500DVR.util.CommonUtil;
import kr.e777.UB500DVR.util.MyProgressDialog;
import kr.e777.UB500DVR.vo.SaveListVO;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.IjkTimedText;

/**
 * The SurfaceHolder.Callback methods bind the ijk player to the view's surface and release it when
 * the surface goes away. onAudioFocusChange is empty, so focus changes after the VPlayer path
 * requests focus cause no reaction here.
 */
public class LocalVideoActivity extends BaseActivity implements AudioManager.OnAudioFocusChangeListener, SurfaceHolder.Callback {
    private SurfaceView save_video_view;
    /**
     * Clips of one recording must sit at adjacent indices, because the group scan compares only
     * consecutive neighbours of file_position.
     */
    private ArrayList<SaveListVO> file_list;
    private LinearLayout save_video_rewind;
    private LinearLayout save_video_ff;
    private TextView save_video_savetime;
    private LinearLayout save_video_upside_down;
    private TextView save_video_upside_down_text;
    private LinearLayout save_video_control_area;
    private LinearLayout save_video_play_touch;
    private RelativeLayout save_video_bt_area;
    /**
     * Index of the clip being shown. The ff button and play() lower it, the rewind button raises
     * it, and camera switching moves it inside the group; both step buttons clamp it to the range
     * 0 to size-1.
     */
    private int file_position;
    private ImageView save_video_play;
    private SeekBar save_video_seekbar;
    private TextView save_video_curtime;
    private TextView save_video_maxtime;
    private TextView save_video_direction;
    /**
     * Number of clips, the current one included, that setup_file_group_info found with the same
     * date and time. A value of 1 or less makes the camera-switch button show a toast instead of
     * switching.
     */
    private int file_group_cnt;
    private RandomAccessFile rdFile;
    private LinearLayout save_video_donwload;
    /**
     * When true, only the step buttons are hidden; automatic advance through play() on completion
     * still moves through the list.
     */
    private boolean file_one;
    /**
     * The only value checked is "stream", which starts the op-info poll in onCreate.
     */
    private String list_src;
    /**
     * Read from preferences; it bounds the group scan in both directions and selects which toast
     * the camera-switch button shows.
     */
    private int max_cam_no;
    private MyProgressDialog progDialog;
    private AlertDialog mDialog;
    private DialogBase mDialogBase;
    /**
     * Holds the highest list index of the current group, while file_group_end_pos holds the
     * lowest; the camera-switch button wraps from the lowest index back to this one.
     */
    private int file_group_start_pos;
    private int file_group_end_pos;
    private SurfaceHolder surfaceHolder;
    private IjkMediaPlayer ijkMediaPlayer;
    /**
     * True from the start to the end of the hide animation; while set, touches on the video do not
     * toggle the controls.
     */
    private boolean anim;
    /**
     * Selects the player path everywhere: when true the player is attached from surfaceCreated,
     * otherwise onCreate attaches VPlayerView directly.
     */
    private static boolean use_ijk_player = true;
    /**
     * What codes for mHandler: 10 schedules the next op-info poll, 11 shows a network toast, 12
     * runs the next progress refresh.
     */
    private final int msg_GOT_OP_INFO = 10;
    private final int msg_COMM_ERROR = 11;
    private final int msg_SHOW_PROGRESS = 12;
    /**
     * Key made of date, "_" and time of the current clip; it must be set before
     * setup_file_group_info, which compares neighbours against it.
     */
    private String file_date_time = null;
    /**
     * Set on pause and destroy; the delayed runnables of the progress loop and the poll loop check
     * it and stop rescheduling.
     */
    private boolean isDestroyed = false;
    /**
     * Set when the player reports it is ready; onPause pauses only a prepared player.
     */
    private boolean Prepared = false;
    private String[] group_url;
    /**
     * Full path of the clip to play, built by sdCardPath plus the file name; surfaceCreated reads
     * it, so onCreate fills it first.
     */
    private String local_url;
    public boolean isCanceled = false;
    /**
     * Chooses which setDataSource overload attachVPlayer uses.
     */
    private  boolean store_video_direction = true;
    private boolean wasPlaying = false;
    /**
     * Tracks whether the user wants playback. onPause keeps it, so onResume can restart the
     * player, and it gates each step of the progress loop.
     */
    private boolean isPlaying = false;
    /**
     * A single permit lets only one op-info request be outstanding: NetworkRequestOPInfo takes it,
     * and respCmdOpInfo returns it on both success and error.
     */
    protected Semaphore smp = new Semaphore(1);

    /**
     * TCP helper for the op-info request; onCreate allocates its packet queue before any request
     * is made.
     */
    private APIUtil mApiUtil = new APIUtil();
    private VPlayerView mPlayerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_video);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Adds this screen to the inherited activitylist.
        activitylist.add(this);

        // Runs before the op-info poll at the end of onCreate issues getTCPRequest on the same
        // helper.
        mApiUtil.allocPktQueue();

        isCanceled = true;
        isDestroyed = false;
        Intent intent = getIntent();
        // The list must be present: without the extra this is null and the get call below throws
        // NullPointerException.
        file_list = (ArrayList<SaveListVO>) intent.getSerializableExtra("file_list");

        // The caller must pass a valid index; with the default -1 the first file_list.get throws
        // IndexOutOfBoundsException.
        file_position = intent.getIntExtra("file_position", -1);
        file_one = intent.getBooleanExtra("file_one", false);
        list_src = intent.getStringExtra("list_src");
        save_video_view = (SurfaceView) findViewById(R.id.save_video_view);
        surfaceHolder = save_video_view.getHolder();
        surfaceHolder.addCallback(this);

        save_video_upside_down = (LinearLayout) findViewById(R.id.save_video_upside_down);
        save_video_upside_down_text = (TextView) findViewById(R.id.save_video_upside_down_text);
        save_video_play = (ImageView) findViewById(R.id.save_video_play);
        save_video_rewind = (LinearLayout) findViewById(R.id.save_video_rewind);
        save_video_ff = (LinearLayout) findViewById(R.id.save_video_ff);
        save_video_savetime = (TextView) findViewById(R.id.save_video_savetime);
        save_video_direction = (TextView) findViewById(R.id.save_video_direction);
        save_video_seekbar = (SeekBar) findViewById(R.id.save_video_seekbar);
        save_video_curtime = (TextView) findViewById(R.id.save_video_curtime);
        save_video_maxtime = (TextView) findViewById(R.id.save_video_maxtime);
        save_video_control_area = (LinearLayout) findViewById(R.id.save_video_control_area);
        save_video_play_touch = (LinearLayout) findViewById(R.id.save_video_play_touch);
        save_video_bt_area = (RelativeLayout) findViewById(R.id.save_video_bt_area);

        // Tapping the video toggles the control bar through anim_handler: message 2 slides it in
        // when it is GONE, and message 1 slides it out otherwise.
        save_video_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(!anim) {
                    if (save_video_control_area.getVisibility() == View.GONE) {

                        // Any pending hide message is dropped first, so a queued hide cannot undo
                        // the show posted next.
                        anim_handler.removeMessages(1);
                        anim_handler.sendEmptyMessageDelayed(2, 0);
                    } else {
                        anim_handler.removeMessages(1);
                        anim_handler.sendEmptyMessageDelayed(1, 0);
                    }
                }
                // Returning false leaves the event unconsumed.
                return false;
            }
        });

        //화면뒤집기, 재생/멈춤, 역방향 재생, 순방향 재생, seekbar 컨트롤 이벤트
        save_video_upside_down.setOnClickListener(this);
        save_video_play_touch.setOnClickListener(this);
        save_video_rewind.setOnClickListener(this);
        save_video_ff.setOnClickListener(this);
        // Setting even a null listener makes the view clickable, so taps on the button area are
        // consumed there.
        save_video_bt_area.setOnClickListener(null);
        // The listener's callbacks are empty, so dragging the thumb does not seek.
        save_video_seekbar.setOnSeekBarChangeListener(mOnSeek);
        if (file_one) {
            save_video_rewind.setVisibility(View.INVISIBLE);
            save_video_ff.setVisibility(View.INVISIBLE);
        }

        max_cam_no = pref.getCAM_NUMBER();

        group_url = new String[max_cam_no];
        // Camera codes "0" to "3" pick the label; any other value leaves the label from the
        // layout.
        if (file_list.get(file_position).getCamera().equals("0")) {
            save_video_direction.setText(getString(R.string.store_video_streaming_forward));
        } else if (file_list.get(file_position).getCamera().equals("1")) {
            save_video_direction.setText(getString(R.string.store_video_streaming_backward));
        } else if (file_list.get(file_position).getCamera().equals("2")) {
            save_video_direction.setText(getString(R.string.store_video_streaming_third));
        } else if (file_list.get(file_position).getCamera().equals("3")) {
            save_video_direction.setText(getString(R.string.store_video_streaming_fourth));
        }
        // The key is set before the group scan because setup_file_group_info compares against it
        // and also fills local_url, which surfaceCreated needs.
        file_date_time = file_list.get(file_position).getDate() + "_"  + file_list.get(file_position).getTime();
        setup_file_group_info();

        // On the ijk path nothing is attached here; surfaceCreated attaches once the surface
        // exists.
        if(!use_ijk_player) {
            attachVPlayer(local_url);
        }

        // list_src must be non-null here, since equals is called on it.
        if (list_src.equals("stream")) {
            NetworkRequestOPInfo();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback and its progress loop go on only if the user had not paused. The op-info poll
        // that stopped on pause is not restarted here.
        isDestroyed = false;
        if(use_ijk_player) {
            if (ijkMediaPlayer != null && isPlaying) {
                ijkMediaPlayer.start();
                save_video_play.setImageResource(R.drawable.sub_icon_pause);
                showProgress();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Setting this makes the pending 500 ms progress runnable and the 3 s poll runnable skip
        // their next step, so both loops end. isPlaying is left unchanged so onResume can restart
        // playback.
        isDestroyed = true;
        if(use_ijk_player) {
            if (ijkMediaPlayer != null) {
                if (Prepared) {
                    ijkMediaPlayer.pause();
                    save_video_play.setImageResource(R.drawable.sub_icon_play);
                }
            }
        }else {
            if (mPlayerView != null) {
                if (Prepared) {
                    mPlayerView.pause();
                    save_video_play.setImageResource(R.drawable.sub_icon_play);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // surfaceDestroyed may already have released the ijk player; the null check in
        // playerMemoryClear makes a second call do nothing.
        isDestroyed = true;
        if(use_ijk_player) {
            playerMemoryClear();
        }else {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
            if (mPlayerView != null) {
                mPlayerView.finish();
                mPlayerView = null;
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.save_video_ff:
                // Steps to the next lower index. For example, from 0 it becomes -1, is reset to 0,
                // and only a toast appears, with no reload.
                file_position--;
                if (file_position < 0) {
                    file_position = 0;

                    Toast.makeText(mCtx, getString(R.string.store_video_toast5), Toast.LENGTH_SHORT).show();
                } else {
                    if (file_list.get(file_position).getCamera().equals("0")) {
                        save_video_direction.setText(getString(R.string.store_video_local_forward));
                        save_video_upside_down_text.setText(getString(R.string.store_video_forward));
                    } else if (file_list.get(file_position).getCamera().equals("1")) {
                        save_video_direction.setText(getString(R.string.store_video_local_backward));
                        save_video_upside_down_text.setText(getString(R.string.store_video_backward));
                    } else if (file_list.get(file_position).getCamera().equals("2")) {
                        save_video_direction.setText(getString(R.string.store_video_local_third));
                        save_video_upside_down_text.setText(getString(R.string.store_video_third));
                    } else if (file_list.get(file_position).getCamera().equals("3")) {
                        save_video_direction.setText(getString(R.string.store_video_local_fourth));
                        save_video_upside_down_text.setText(getString(R.string.store_video_fourth));
                    }
                    file_date_time = file_list.get(file_position).getDate() + "_"  + file_list.get(file_position).getTime();
                    // Group bounds and local_url are recomputed for the new clip before attaching,
                    // because its neighbours differ.
                    setup_file_group_info();

                    if(use_ijk_player) {
                        attachIjkPlayer(local_url);
                    }else {
                        attachVPlayer(local_url);
                    }

                }
                break;
            case R.id.save_video_play_touch:
                // Toggles play and pause; resuming calls showProgress to restart the refresh loop,
                // which stopped once isPlaying went false.
                if (isPlaying) {
                    save_video_play.setImageResource(R.drawable.sub_icon_play);

                    if(use_ijk_player) {
                        ijkMediaPlayer.pause();
                    } else {
                        mPlayerView.pause();
                    }
                    isPlaying = false;
                } else {
                    save_video_play.setImageResource(R.drawable.sub_icon_pause);
                    if (use_ijk_player) {
                        ijkMediaPlayer.start();
                    }else {
                        mPlayerView.play();
                    }
                    isPlaying = true;
                    showProgress();
                }
                break;
            case R.id.save_video_rewind:
                // Steps to the next higher index. For example, with 5 clips, 4 becomes 5, is reset
                // to 4, and only a toast appears.
                file_position++;
                if (file_position >= file_list.size()) {
                    file_position = file_list.size() - 1;

                    Toast.makeText(mCtx, getString(R.string.store_video_toast4), Toast.LENGTH_SHORT).show();
                } else {
                    if (file_list.get(file_position).getCamera().equals("0")) {
                        save_video_direction.setText(getString(R.string.store_video_local_forward));
                        save_video_upside_down_text.setText(getString(R.string.store_video_forward));
                    } else if (file_list.get(file_position).getCamera().equals("1")) {
                        save_video_direction.setText(getString(R.string.store_video_local_backward));
                        save_video_upside_down_text.setText(getString(R.string.store_video_backward));
                    } else if (file_list.get(file_position).getCamera().equals("2")) {
                        save_video_direction.setText(getString(R.string.store_video_local_third));
                        save_video_upside_down_text.setText(getString(R.string.store_video_third));
                    } else if (file_list.get(file_position).getCamera().equals("3")) {
                        save_video_direction.setText(getString(R.string.store_video_local_fourth));
                        save_video_upside_down_text.setText(getString(R.string.store_video_fourth));
                    }
                    file_date_time = file_list.get(file_position).getDate() + "_"  + file_list.get(file_position).getTime();
                    setup_file_group_info();
                    if (use_ijk_player) {
                        attachIjkPlayer(local_url);
                    } else {
                        attachVPlayer(local_url);
                    }
                }
                break;
            case R.id.save_video_upside_down:

                // A group of one has no other camera clip, so a toast chosen by camera and
                // max_cam_no appears and the clip stays.
                if (file_group_cnt <= 1) {
                    if (file_list.get(file_position).getCamera().equals("0")) {

                        Toast.makeText(mCtx, getString(R.string.store_video_toast8), Toast.LENGTH_SHORT).show();
                    } else if (file_list.get(file_position).getCamera().equals("1")) {
                        if (max_cam_no == 2) {

                            Toast.makeText(mCtx, getString(R.string.store_video_toast9), Toast.LENGTH_SHORT).show();
                        } else {

                            Toast.makeText(mCtx, getString(R.string.store_video_toast10), Toast.LENGTH_SHORT).show();
                        }
                    } else if (file_list.get(file_position).getCamera().equals("2")) {
                        if (max_cam_no == 3) {

                            Toast.makeText(mCtx, getString(R.string.store_video_toast9), Toast.LENGTH_SHORT).show();
                        } else {

                            Toast.makeText(mCtx, getString(R.string.store_video_toast11), Toast.LENGTH_SHORT).show();
                        }
                    } else if (file_list.get(file_position).getCamera().equals("3")) {

                        Toast.makeText(mCtx, getString(R.string.store_video_toast9), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }

                // Cycles through the group: the position moves one index down until it reaches the
                // lowest member, then wraps to the highest. For example, with group indices 4 to 6
                // (start 6, end 4), the steps go 6 to 5, 5 to 4, and 4 to 6.
                int prev_position = file_position;
                if (file_position > file_group_end_pos) {
                    file_position--;
                } else {
                    file_position = file_group_start_pos;
                }

                // The target clip must exist on storage before switching; checkFile uses the same
                // path rule as local_url.
                if (!checkFile(file_list.get(file_position).getName(), file_list.get(file_position).getType())) {
                    // The clip shown stays, and so does its position. The message refers to the
                    // camera of that clip.
                    file_position = prev_position;
                    if (file_list.get(prev_position).getCamera().equals("0")) {

                        Toast.makeText(mCtx, getString(R.string.store_video_toast8), Toast.LENGTH_SHORT).show();
                    } else if (file_list.get(prev_position).getCamera().equals("1")) {
                        if (max_cam_no == 2) {

                            Toast.makeText(mCtx, getString(R.string.store_video_toast9), Toast.LENGTH_SHORT).show();
                        } else {

                            Toast.makeText(mCtx, getString(R.string.store_video_toast10), Toast.LENGTH_SHORT).show();
                        }
                    } else if (file_list.get(prev_position).getCamera().equals("2")) {
                        if (max_cam_no == 3) {

                            Toast.makeText(mCtx, getString(R.string.store_video_toast9), Toast.LENGTH_SHORT).show();
                        } else {

                            Toast.makeText(mCtx, getString(R.string.store_video_toast11), Toast.LENGTH_SHORT).show();
                        }
                    } else if (file_list.get(prev_position).getCamera().equals("3")) {
                        Toast.makeText(mCtx, getString(R.string.store_video_toast9), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }

                // setup_file_group_info is not rerun on a switch, because the bounds still hold
                // for clips sharing one time; only the path is rebuilt.
                local_url = sdCardPath(file_list.get(file_position).getType()) + file_list.get(file_position).getName();

                if (file_list.get(file_position).getCamera().equals("0")) {
                    save_video_upside_down_text.setText(getString(R.string.store_video_forward));
                    save_video_direction.setText(getString(R.string.store_video_local_forward));
                } else if (file_list.get(file_position).getCamera().equals("1")) {
                    save_video_upside_down_text.setText(getString(R.string.store_video_backward));
                    save_video_direction.setText(getString(R.string.store_video_local_backward));
                } else if (file_list.get(file_position).getCamera().equals("2")) {
                    save_video_upside_down_text.setText(getString(R.string.store_video_third));
                    save_video_direction.setText(getString(R.string.store_video_local_third));
                } else if (file_list.get(file_position).getCamera().equals("3")) {
                    save_video_upside_down_text.setText(getString(R.string.store_video_fourth));
                    save_video_direction.setText(getString(R.string.store_video_local_fourth));
                }

                if (use_ijk_player) {
                    attachIjkPlayer(local_url);
                } else {
                    attachVPlayer(local_url);
                }

                break;

            default:
                break;
        }
    }

    /**
     * All three callbacks are empty; the bar is only moved by setProgress and onMediaUpdateTime.
     */
    SeekBar.OnSeekBarChangeListener mOnSeek = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };


    /**
     * Message 1 slides the control bar out with out_from_up, and message 2 slides it in with
     * in_from_bottom; both are posted with no delay by the touch listener.
     */
    Handler anim_handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Animation animation1 = AnimationUtils.loadAnimation(BaseActivity.mCtx, R.anim.out_from_up);

                    // Fill-after keeps the final frame of the animation applied after it ends.
                    animation1.setFillAfter(true);
                    animation1.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            save_video_control_area.setVisibility(View.VISIBLE);
                            // The flag stays true until the end callback, so taps during the hide
                            // are ignored.
                            anim = true;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Ending as GONE makes the next touch take the show branch.
                            save_video_control_area.setVisibility(View.GONE);
                            anim = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    save_video_control_area.startAnimation(animation1);
                    break;
                case 2:
                    Animation animation2 = AnimationUtils.loadAnimation(BaseActivity.mCtx, R.anim.in_from_bottom);

                    animation2.setFillAfter(true);
                    animation2.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Visibility becomes VISIBLE only when the show animation ends, so a
                            // touch during it still sees GONE and posts another show.
                            save_video_control_area.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            save_video_control_area.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    save_video_control_area.startAnimation(animation2);
                    break;
            }
        }
    };

    /**
     * The payload is not read; each successful response only schedules the next request 3 s later.
     * The chain is request, respCmdOpInfo, msg_GOT_OP_INFO, this method, and the next request; it
     * ends once isDestroyed is set.
     */
    private void msgGotOPInfoProc(String obj) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed) {
                    NetworkRequestOPInfo();
                }
            }
        }, 3000);


    }

    /**
     * The ijk player reports milliseconds. The label snaps lengths within 500 ms of 20 s or 60 s;
     * for example, 19,870 ms shows 00:20 instead of 00:19 from integer division, while the seekbar
     * max keeps 19,870.
     */
    private void setProgress() {
        if (ijkMediaPlayer != null && isPlaying) {
            long duration = ijkMediaPlayer.getDuration();
            long progress = ijkMediaPlayer.getCurrentPosition();
            save_video_seekbar.setMax((int) duration);

            if (duration >= 19500 && duration <= 20500) {
                duration = 20000;
            } else if (duration >= 59500 && duration <= 60500) {
                duration = 60000;
            }

            // The cast applies before the division, so the int millisecond value is divided by
            // 1000 into whole seconds for getTime.
            save_video_maxtime.setText(getTime((int) duration / 1000));
            save_video_seekbar.setProgress((int) progress);
            save_video_curtime.setText(getTime((int) progress / 1000));
        } else {
            Log.d(VolleyLog.TAG, "setProgress not playing status");
        }
    }

    /**
     * Refreshes the bar once, then posts the next refresh in 500 ms through mHandler. The loop
     * ends at the first call that finds isPlaying false, or when isDestroyed blocks the post.
     */
    private void showProgress() {
        if (isPlaying) {
            setProgress();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isDestroyed) {
                        sendInnerMessage(msg_SHOW_PROGRESS, "");
                    }
                }
            }, 500);
        }
    }

    /**
     * Routes work to mHandler. obj carries the string that msgGotOPInfoProc receives through
     * toString; it is empty for progress messages.
     */
    private void sendInnerMessage(int what, String str) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = str;
        mHandler.sendMessage(msg);
    }

    /**
     * The permit is released on both paths so a later request can acquire it. On error no message
     * is sent, so the poll chain ends there.
     */
    private void respCmdOpInfo(String pData, int errorFlag) {
        Log.d(VolleyLog.TAG, "respCmdOpInfo" + pData);

        if (errorFlag != Contants.COM_OK) {
            smp.release();
            Log.d(VolleyLog.TAG, "respCmdOpInfoError");
            return;
        }

        sendInnerMessage(msg_GOT_OP_INFO, pData);
        smp.release();
    }

    private void NetworkRequestOPInfo() {
        // When getBBWifi returns false, nothing is sent and no further poll is scheduled.
        if (CommonUtil.getBBWifi(mCtx, wifiManager, pref)) {
            try {
                // Blocks the calling thread while an earlier request still holds the permit; if
                // interrupted, it goes on without the permit.
                smp.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            APIUtil.CallBackEvent cb = new APIUtil.CallBackEvent() {
                @Override
                public void cbMethod(String result, int flag) {
                    respCmdOpInfo(result, flag);
                }
            };
            mApiUtil.getTCPRequest("GET_BBOX_OP_INFO", cb);
        }
    }

    /**
     * Finds the clips sharing file_date_time around file_position. For example, with max_cam_no 2,
     * position 4, and indices 4 and 5 sharing the time but 3 not: the forward scan counts 4 and 5
     * (start 5, count 2), the backward scan stops at 3 (end 4).
     */
    private void setup_file_group_info() {
        file_group_cnt = 0;
        file_group_start_pos = file_position;
        // The forward scan starts at offset 0, so the current clip is counted here. It stops at
        // the list end or at the first clip with a different time.
        for (int i = 0; i < max_cam_no; i++) {
            if ((file_position + i) >= file_list.size()) {
                break;
            }

            String date_time_temp = file_list.get(file_position + i).getDate() + "_" + file_list.get(file_position + i).getTime();
            if (file_date_time.equals(date_time_temp)) {
                file_group_start_pos = file_position + i;
                file_group_cnt++;
            } else {
                break;
            }
        }

        file_group_end_pos = file_position;
        // The backward scan starts at offset 1 so the current clip is not counted twice, and it
        // checks at most max_cam_no-1 earlier clips.
        for (int i = 1; i < max_cam_no; i++) {
            if ((file_position - i) < 0) {
                break;
            }

            String date_time_temp = file_list.get(file_position - i).getDate() + "_" + file_list.get(file_position - i).getTime();
            if (file_date_time.equals(date_time_temp)) {
                file_group_end_pos = file_position - i;
                file_group_cnt++;
            } else {
                break;
            }
        }

        // The path always comes from the current clip, whatever the scan found.
        local_url = sdCardPath(file_list.get(file_position).getType()) + file_list.get(file_position).getName();
    }

    private void attachVPlayer(String url) {
        if (file_list != null) {
            save_video_savetime.setText(file_list.get(file_position).getName());
        }

        // The earlier view is finished only while it is playing, before a new VPlayerView replaces
        // it.
        if (mPlayerView != null && mPlayerView.isPlaying()) {
            mPlayerView.finish();
        }

        //init mPlayerView
        mPlayerView = new VPlayerView(this);
        //init listener
        mPlayerView.setVideoListener(new VPlayerListener() {
            @Override
            public void onMediaSourceLoaded(VPlayerException e, MediaStreamInfo[] mediaStreamInfos) {
                // On a load error the dialog cannot be cancelled by touch; the activity closes
                // only when the dialog reports isCancel on dismiss.
                if (e != null) {
                    e.printStackTrace();

                    mDialogBase = new DialogBase(
                            mCtx, "Decode Error", "Unable to read the video!", getString(R.string.ok), null);
                    mDialogBase.setCancelable(false);
                    mDialogBase.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (mDialogBase.isCancel()) {
                                finish();
                            }
                        }
                    });
                    mDialogBase.show();
                } else {
                    //set full screen play
                    Display display = getWindowManager().getDefaultDisplay();
                    Point point = new Point();
                    display.getSize(point);
                    // Sizes the view to the full display in pixels, centred.
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mPlayerView.getLayoutParams();
                    params.height = point.y;
                    params.width = point.x;
                    params.gravity = Gravity.CENTER;
                    mPlayerView.setLayoutParams(params);
                    //start play
                    mPlayerView.play();

                    // Audio focus is requested only after a successful load; onDestroy abandons it
                    // on this path.
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    audioManager.requestAudioFocus(LocalVideoActivity.this, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);

                    Prepared = true;
                    save_video_play.setImageResource(R.drawable.sub_icon_pause);
                }
            }

            @Override
            public void onMediaUpdateTime(long currentDuration, long totalDuration, boolean isComplete) {
                save_video_seekbar.setMax((int) totalDuration / 1000);
                if (totalDuration >= 19500000 && totalDuration <= 20500000) {
                    totalDuration = 20000000;
                } else if (totalDuration >= 59500000 && totalDuration <= 60500000) {
                    totalDuration = 60000000;
                }
                save_video_maxtime.setText(getTime((int) totalDuration / 1000000));
                save_video_seekbar.setProgress((int) currentDuration / 1000);
                save_video_curtime.setText(getTime((int) currentDuration / 1000000));

                // Playback within 500,000 units of the end counts as finished. It advances through
                // play(), or the activity finishes when there is no list.
                if (isComplete || currentDuration > totalDuration - 500000) {
                    if (file_list != null) {
                        play();
                    } else {
                        finish();
                    }
                }

            }

            @Override
            public void onMediaPause(NotPlayingException e) {
            }

            @Override
            public void onMediaResume(NotPlayingException e) {
            }

            @Override
            public void onMediaSeeked(NotPlayingException e) {
            }
        });

        // pick the first readable system font for subtitles
        String defaultSubtitleFontPath = null;
        // Fonts are tried in array order, and the first that exists and is readable wins; none
        // found leaves the path null.
        for(final String possibleFontFile : PossibleSubtitleFonts){
            final File f = new File(SystemFontPath+possibleFontFile);
            if (f.exists()&&f.canRead()) {
                defaultSubtitleFontPath = f.getAbsolutePath();
                break;
            }
        }
        if(store_video_direction){
            mPlayerView.setDataSource(url, defaultSubtitleFontPath);
        } else {
            mPlayerView.setDataSource(url, 1, 0);
        }
    }

    /**
     * Advances to the next lower index after a clip completes. At index 0 the player stops and the
     * activity finishes with RESULT_OK; otherwise the labels, group, and path are updated for the
     * new clip before it is attached.
     */
    private void play() {
        file_position--;
        if (file_position < 0) {
            file_position = 0;
            if (use_ijk_player) {
                ijkMediaPlayer.stop();
            } else {
                mPlayerView.stop();
            }
            setResult(RESULT_OK);
            finish();
        } else {
            if (file_list.get(file_position).getCamera().equals("0")) {
                save_video_direction.setText(getString(R.string.store_video_local_forward));
                save_video_upside_down_text.setText(getString(R.string.store_video_forward));
            } else if (file_list.get(file_position).getCamera().equals("1")) {
                save_video_direction.setText(getString(R.string.store_video_local_backward));
                save_video_upside_down_text.setText(getString(R.string.store_video_backward));
            } else if (file_list.get(file_position).getCamera().equals("2")) {
                save_video_direction.setText(getString(R.string.store_video_local_third));
                save_video_upside_down_text.setText(getString(R.string.store_video_third));
            } else if (file_list.get(file_position).getCamera().equals("3")) {
                save_video_direction.setText(getString(R.string.store_video_local_fourth));
                save_video_upside_down_text.setText(getString(R.string.store_video_fourth));
            }
            file_date_time = file_list.get(file_position).getDate() + "_"  + file_list.get(file_position).getTime();
            setup_file_group_info();
            if (use_ijk_player) {
                attachIjkPlayer(local_url);
            }else {
                attachVPlayer(local_url);
            }
        }
    }

    /**
     * Returns true when the file is shorter than 1 MiB (1,048,576 bytes) or cannot be opened or
     * measured, and false otherwise; for example, a file of 2,000,000 bytes gives false.
     */
    private boolean checksize(String filePath) {
        final int max_size = 1024 * 1024;
        try {
            rdFile = new RandomAccessFile(filePath, "r");
            long fileLength = rdFile.length();

            int size = (int) fileLength;
            if (size < max_size) {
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
     * Turns seconds into mm:ss. The hour part is not shown: 3725 s gives h 1, m 2, s 5 and formats
     * as 02:05, while 75 s gives 01:15.
     */
    private String getTime(int totalTime) {
        int h = totalTime / 3600;
        int m = (totalTime % 3600) / 60;
        int s = (totalTime % 3600) % 60;

        String min = addZero(m);
        String sec = addZero(s);

        // addZero already yields at least two characters for non-negative values, so the width-2
        // padding adds nothing for them.
        return String.format("%2s:%2s", min, sec);
    }

    /**
     * Values below 10 get a leading 0, for example 7 becomes "07".
     */
    private String addZero(int time) {
        if (time < 10) {
            return "0" + time;
        } else {
            return String.valueOf(time);
        }
    }

    /**
     * Checks only for existence at sdCardPath(type) plus name; a directory at that path also
     * returns true.
     */
    private boolean checkFile(String fileName, String fileType) {

        File folder = new File(sdCardPath(fileType) + fileName);
        if (folder.exists()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // DIALOG_WAIT is inherited; it shows a progress dialog kept in progDialog, and any other
        // id yields no dialog.
        switch (id) {
            case DIALOG_WAIT:
                progDialog = MyProgressDialog.show(mCtx, "", "", true, true, null);
                return progDialog;

            default:
                return null;
        }
    }

    /**
     * The default constructor binds the handler to the looper of the thread that creates the
     * activity, so its cases run on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msg_SHOW_PROGRESS:
                    showProgress();
                    break;
                case msg_GOT_OP_INFO:
                    msgGotOPInfoProc(msg.obj.toString());
                    break;
                case msg_COMM_ERROR:

                    setToast(R.string.network_error2);
                    break;
            }
        }
    };

    /**
     * The dialog is built once and reused; later calls only replace its title and message. Its OK
     * button finishes the activity.
     */
    private void alert(String title, String message) {
        if (mDialog == null) {
            mDialog = new AlertDialog.Builder(this).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create();
        }
        mDialog.setMessage(message);
        mDialog.setTitle(title);
        // Showing is skipped once the activity is finishing.
        if (!isFinishing()) {
            mDialog.show();
        }
    }

    /**
     * On API levels above Q it uses the first entry of the app's external Downloads directories;
     * otherwise it uses Contants.SDCARD. The subfolder is the first of INF, EVT, PRK and USR
     * contained in the type, with INF when none matches. For example, type "EVT" gives
     * base/model/EVT/. fileType must be non-null.
     */
    private String sdCardPath(String fileType) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            File[] files = getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS);

            if (fileType.contains("INF")) {
                return files[0].getAbsolutePath() + "/" + pref.getBB_DEVICE_MODEL() + "/" + "INF/";
            } else if (fileType.contains("EVT")) {
                return files[0].getAbsolutePath() + "/" + pref.getBB_DEVICE_MODEL() + "/" + "EVT/";
            } else if (fileType.contains("PRK")) {
                return files[0].getAbsolutePath() + "/" + pref.getBB_DEVICE_MODEL() + "/" + "PRK/";
            } else if (fileType.contains("USR")) {
                return files[0].getAbsolutePath() + "/" + pref.getBB_DEVICE_MODEL() + "/" + "USR/";
            } else {
                return files[0].getAbsolutePath() + "/" + pref.getBB_DEVICE_MODEL() + "/" + "INF/";
            }
        } else {
            if (fileType.contains("INF")) {
                return Contants.SDCARD + "/" + pref.getBB_DEVICE_MODEL() + "/" + "INF/";
            } else if (fileType.contains("EVT")) {
                return Contants.SDCARD + "/" + pref.getBB_DEVICE_MODEL() + "/" + "EVT/";
            } else if (fileType.contains("PRK")) {
                return Contants.SDCARD + "/" + pref.getBB_DEVICE_MODEL() + "/" + "PRK/";
            } else if (fileType.contains("USR")) {
                return Contants.SDCARD + "/" + pref.getBB_DEVICE_MODEL() + "/" + "USR/";
            } else {
                return Contants.SDCARD + "/" + pref.getBB_DEVICE_MODEL() + "/" + "INF/";
            }
        }
    }

/**********************************************************************    IjkPlayer 관련 설정     **********************************************************************/

    public static final String SystemFontPath = "/system/fonts/";

    /**
     * attachVPlayer tries these names in order under SystemFontPath.
     */
    public static final String PossibleSubtitleFonts[] = {
            "Roboto-Regular.ttf",
            "Roboto-Light.ttf",
            "AndroidClock.ttf",
            "DroidSans.ttf",
    };

    /**
     * Keeps a single player instance: reset puts an existing one back to idle so a new data source
     * can be set, and a new one is created after playerMemoryClear has nulled it.
     */
    private void attachIjkPlayer(String url) {
        surfaceHolder = save_video_view.getHolder();

        if (file_list != null) {
            save_video_savetime.setText(file_list.get(file_position).getName());
        }
        // Both flags are cleared so the progress loop stops and onPause does not pause a player
        // that is not yet prepared.
        Prepared=false;
        isPlaying=false;
        if (ijkMediaPlayer != null && ijkMediaPlayer.isPlaying()) {
            ijkMediaPlayer.stop();
        }

        if (ijkMediaPlayer == null) {
            ijkMediaPlayer = new IjkMediaPlayer();
        } else {
            ijkMediaPlayer.reset();
        }

        // Options are applied on every attach, before prepareAsync below reads them.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max_cached_duration", 3000);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1);  // 无限读
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "islive", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "rtsp_transport", "tcp");

        // probesize (bytes) and analyzeduration (microseconds) are ffmpeg format options limiting
        // how much input is read to detect streams before playback begins.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 16384);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 50000);

        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 0);
        // With start-on-prepared at 0 the player waits after preparing; onPrepared starts it and
        // sets isPlaying.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);

        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0);

        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_frame", 0);

        // Returning true marks the error as handled. The dialog finishes the activity only when
        // dismissed through its cancel path.
        ijkMediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                mDialogBase = new DialogBase(
                        mCtx, getString(R.string.alert), getString(R.string.store_video_alert_message), getString(R.string.ok), null);
                mDialogBase.setCancelable(false);
                mDialogBase.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mDialogBase.isCancel()) {
                            finish();
                        }
                    }
                });
                mDialogBase.show();
                return true;
            }
        });

        ijkMediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                // restart preparation when buffering starts
                if (what == IjkMediaPlayer.MEDIA_INFO_BUFFERING_START ) {
                    // When buffering starts, the player is stopped and prepared again, so
                    // onPrepared runs once more and restarts playback; other info codes are only
                    // logged.
                    ijkMediaPlayer.stop();
                    ijkMediaPlayer.prepareAsync();
                } else {
                    String count = String.valueOf(what);
                    Log.d(VolleyLog.TAG, "setOnInfoListener:" + count);
                }
                return true;
            }
        });

        try {
            ijkMediaPlayer.setDataSource(url);
            // The player draws on the view's surface; surfaceCreated is what first calls this
            // method, so the holder has a surface here.
            ijkMediaPlayer.setDisplay(surfaceHolder);
            ijkMediaPlayer.prepareAsync();
            // prepareAsync returns immediately, and this listener receives the ready signal.
            ijkMediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer mediaPlayer) {
                    if (ijkMediaPlayer == null) {
                        alert(getString(R.string.alert), getString(R.string.store_video_alert_message));
                    } else {
                        Prepared = true;
                        save_video_play.setImageResource(R.drawable.sub_icon_pause);
                        ijkMediaPlayer.start();
                        isPlaying = true;
                        showProgress();
                    }
                }
            });
        } catch (IOException e) {
            // An IOException from setDataSource shows an alert whose OK button finishes the
            // activity.
            alert(getString(R.string.alert), getString(R.string.store_video_alert_message));
            e.printStackTrace();
        }

        // A finished clip advances through play(), or the activity finishes when there is no list.
        ijkMediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                if (file_list != null) {
                    play();
                } else {
                    finish();
                }
            }
        });
        // Timed text is only logged, not shown.
        ijkMediaPlayer.setOnTimedTextListener(new IMediaPlayer.OnTimedTextListener() {
            @Override
            public void onTimedText(IMediaPlayer mp, IjkTimedText text) {
                if(text != null){
                    String ss = text.getText();
                    Log.d(VolleyLog.TAG, "onTimedText:" + ss);
                }
            }
        });
    }

    /**
     * Ensures the surface callback attaches the player only once per surface.
     */
    private boolean flag = true;
    /**
     * onCreate has already set local_url by the time the surface exists.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // Attaches once per surface: surfaceDestroyed sets flag again.
        if(flag) {
            flag = false;
            attachIjkPlayer(local_url);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The surface is gone, so the player bound to it is released. The next surface attaches
        // a new one.
        playerMemoryClear();
        flag = true;
    }

    /**
     * Nulls the field so the next attach creates a fresh instance; it is reached from both
     * surfaceDestroyed and onDestroy, and the null check makes repeat calls do nothing.
     */
    private void playerMemoryClear() {
        if (ijkMediaPlayer != null) {
            ijkMediaPlayer.stop();
            ijkMediaPlayer.release();
            ijkMediaPlayer = null;
        }
    }

    /**
     * Left empty, so audio focus loss does not pause either player.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
    }

}
