/*
 * Plays a live RTSP video stream from a device reached over Wi-Fi and lets the user step through
 * its cameras. onCreate builds the stream URL from APIUtil.m_TcpSvrAddr, lays out the screen and
 * starts a three-second poll for operation info. surfaceCreated then attaches an IjkMediaPlayer to
 * the SurfaceView, and surfaceDestroyed or onDestroy releases it. A camera change is a chain of
 * TCP commands: a stop request, then on its reply a start request for the chosen channel, then on
 * that reply either label updates or, if the device refuses, a move to the next channel. Every TCP
 * request takes the single permit of smp and its reply callback gives it back, and replies reach
 * the views only as mHandler messages.
 */
package kr.e777.UB500DVR.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import kr.e777.UB500DVR.Contants;
import kr.e777.UB500DVR.OperationInfo;
import kr.e777.UB500DVR.R;
import kr.e777.UB500DVR.dialog.DialogBase;
import kr.e777.UB500DVR.network.APIUtil;
import kr.e777.UB500DVR.util.CommonUtil;
import kr.e777.UB500DVR.util.MyProgressDialog;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The surface callbacks decide when the player exists: one is built when the surface appears and
 * released when it goes away.
 */
public class LiveVideoActivity extends BaseActivity implements AudioManager.OnAudioFocusChangeListener, SurfaceHolder.Callback
{
    public static final String SystemFontPath = "/system/fonts/";
    public static final String[] PossibleSubtitleFonts = {"Roboto-Regular.ttf",
            "Roboto-Light.ttf",
            "AndroidClock.ttf",
            "DroidSans.ttf"};

    private static String TAG = "LIVE";
    private TextView real_video_upside_down_text, realtime_direction, realtime_direction2;
    private LinearLayout real_video_upside_down, live_video_title;
    private RelativeLayout realtime_direction_layout,real_video_upside_layout;
    private MyProgressDialog progDialog;
    private ProgressDialog progressDialog;
    private SurfaceView video_view;
    private SurfaceHolder surfaceHolder;
    private IjkMediaPlayer ijkMediaPlayer;
    private APIUtil mApiUtil = new APIUtil();
    /**
     * Camera channel shown or being requested, counted from 1. onClick and ChangeLiveViewNextCh
     * wrap it from connect_cam_no back to 1, and it is sent as the argument of
     * CMD_START_RTSP_LIVE.
     */
    private int n_current_live_ch = 1;
    /**
     * Channel that msgLiveViewStarted saved to preferences, read back in onCreate to choose the
     * direction label.
     */
    private int Real = 1;
    private String LiveViewURL;
    private int screenX, screenY;
    /**
     * Display rotation read in onCreate, where only 0 applies the portrait layout. After that,
     * onConfigurationChanged handles layout.
     */
    private int deviceOrientation;
    private View realtime_video_bar;

    /**
     * Message ids for mHandler. The network reply methods post them so that view work runs on the
     * thread that owns mHandler rather than in the APIUtil callback.
     */
    private final int msg_LIVE_VIEW_STARTED = 1;
    private final int msg_LIVE_VIEW_STOPPED = 2;
    private final int msg_LIVE_VIEW_CHANGED = 3;
    private final int msg_TIMER = 4;
    private final int msg_GOT_OPER_INFO = 5;
    private final int msg_COMM_ERROR = 6;
    private final int msg_LIVE_CAM_ERROR = 7;

    /**
     * Number of connected cameras and the upper bound of n_current_live_ch. The default of 2 is
     * replaced from preferences in onCreate.
     */
    private int connect_cam_no = 2;

    /**
     * Gates the operation-info poll: cyclicRequestOPInfo and msgGotOperInfoProc only continue
     * while it is true. It is cleared by a stop reply and in onDestroy.
     */
    private boolean bLiveStarted = false;

    /**
     * True while no player is attached to the current surface.
     */
    private boolean flag = true;

    private OperationInfo mOperInfo = new OperationInfo();
    /**
     * One permit, so at most one TCP request is outstanding. Each NetworkRequest method acquires
     * it, and its reply method releases it on every path, so a missed release would make the next
     * acquire wait forever.
     */
    protected Semaphore smp = new Semaphore(1);
    private DialogBase mDialogBase;
    /**
     * When the "ServiceStop" broadcast arrives, shows a non-cancelable notice. On dismiss, the
     * activity finishes only if mDialogBase.isCancel() reports true.
     */
    private BroadcastReceiver Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("ServiceStop")) {
                mDialogBase = new DialogBase(mCtx, getString(R.string.alert), getString(R.string.realtime_alert_message), getString(R.string.ok), null);
                mDialogBase.setCancelable(false);
                mDialogBase.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mDialogBase.isCancel()) finish();
                    }
                });
                mDialogBase.show();
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_video);
        activitylist.add(this);

        // Stream address for attachPlayer, built once from the server address that APIUtil holds
        // when the activity is created.
        LiveViewURL = "rtsp://" + APIUtil.m_TcpSvrAddr + "/stream0";
        mApiUtil.allocPktQueue();
        // Sets the wrap point for channel cycling in onClick and ChangeLiveViewNextCh.
        connect_cam_no = pref.getCAM_NUMBER();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //상태 변화 없을 시 스크린켜진 상태로 유지

        video_view = (SurfaceView) findViewById(R.id.video_view);
        surfaceHolder = video_view.getHolder();
        surfaceHolder.addCallback(this);


        real_video_upside_down = (LinearLayout) findViewById(R.id.real_video_upside_down);
        real_video_upside_down_text = (TextView) findViewById(R.id.real_video_upside_down_text);
        realtime_direction_layout = (RelativeLayout) findViewById(R.id.realtime_direction_layout);
        realtime_direction = (TextView) findViewById(R.id.realtime_direction);
        real_video_upside_down.setOnClickListener(this);

        live_video_title = (LinearLayout) findViewById(R.id.live_video_title);
        realtime_direction2 = (TextView) findViewById(R.id.realtime_direction2);
        realtime_video_bar = findViewById(R.id.realtime_video_bar);
        real_video_upside_layout = (RelativeLayout)findViewById(R.id.real_video_upside_layout);

        // Builds progressDialog. This must come before any path reaches alert, which calls
        // progressDialog.isShowing() without a null check.
        dialog();

        // 실시간 운행 중단
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ServiceStop");
        registerReceiver(Receiver, intentFilter);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        deviceOrientation = windowManager.getDefaultDisplay().getOrientation();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int widthPixels = displayMetrics.widthPixels;

        // Portrait layout at rotation 0: the title is shown above the video, a 12 dp bar sits
        // below it, then the camera switch area. The overlay direction label is hidden because the
        // title carries the name.
        if (deviceOrientation == 0) {
            live_video_title.setVisibility(View.VISIBLE);
            realtime_video_bar.setVisibility(View.VISIBLE);
            realtime_direction_layout.setVisibility(View.GONE);

            // The video height keeps a 4:3 ratio to the screen width. For example, 1080 px wide
            // gives 1080 * 3 / 4 = 810 px tall.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (widthPixels * 3 / 4));
            layoutParams.addRule(RelativeLayout.BELOW, R.id.live_video_title);
            video_view.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams layoutParamsBar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, convertDpToPixels(12, mCtx));
            layoutParamsBar.addRule(RelativeLayout.BELOW, R.id.video_view);
            realtime_video_bar.setLayoutParams(layoutParamsBar);

            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams2.addRule(RelativeLayout.BELOW, R.id.realtime_video_bar);
            real_video_upside_layout.setLayoutParams(layoutParams2);

            RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams3.addRule(RelativeLayout.CENTER_IN_PARENT);
            real_video_upside_down.setLayoutParams(layoutParams3);

            screenY = (widthPixels * 3 / 4);

        }

        // The label follows the stored channel. Values outside 1 to 4 leave the layout's own text.
        Real = pref.getLIVEVIEW_REAL();
        if (pref.getLIVEVIEW_REAL() == 1) {
            realtime_direction.setText(getString(R.string.realtime_forward)); //라이브 중인 카메라 위치 우측 상단 표시
            realtime_direction2.setText(getString(R.string.realtime_forward));
        } else if (pref.getLIVEVIEW_REAL() == 2) {
            realtime_direction.setText(getString(R.string.realtime_backward));
            realtime_direction2.setText(getString(R.string.realtime_backward));
        } else if (pref.getLIVEVIEW_REAL() == 3) {
            realtime_direction.setText(getString(R.string.realtime_thirdcam));
            realtime_direction2.setText(getString(R.string.realtime_thirdcam));
        } else if (pref.getLIVEVIEW_REAL() == 4) {
            realtime_direction.setText(getString(R.string.realtime_fourthcam));
            realtime_direction2.setText(getString(R.string.realtime_fourthcam));
        }


        // Must be true before the first poll fires three seconds later, or the runnable sends
        // nothing and the poll never starts.
        bLiveStarted = true;
        cyclicRequestOPInfo();
    }

    // Converts a dp value to pixels
    public static int convertDpToPixels(float dp, Context context) {
        // Scales by the display density and truncates. For example, 12 dp at density 2.0 gives 24
        // px, and 12 dp at 1.5 gives 18 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The player may not exist yet if the surface has not been created, so the call is skipped
        // when it is null.
        if (ijkMediaPlayer != null) {
            ijkMediaPlayer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (ijkMediaPlayer != null) {
            ijkMediaPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the player before unregistering the receiver. playerMemoryClear does nothing if
        // surfaceDestroyed already released it. The op-info poll ends with the screen.
        bLiveStarted = false;
        playerMemoryClear();
        unregisterReceiver(Receiver);
    }

    private void attachPlayer(String strUri)
    {
        // Shows the loading dialog while the stream prepares. onPrepared or alert dismisses it.
        surfaceHolder = video_view.getHolder();
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
        // An existing player is stopped and reset so it can be reused. Otherwise a new one is
        // made, and the options below then apply to it.
        if (ijkMediaPlayer != null && ijkMediaPlayer.isPlaying())
        {
            ijkMediaPlayer.stop();
        }

        if (ijkMediaPlayer == null)
        {
            ijkMediaPlayer = new IjkMediaPlayer();
        }
        else
        {
            ijkMediaPlayer.reset();
        }

        // Low-latency live settings: at most 3000 ms cached, no waiting on packet buffering, RTSP
        // over TCP, and a stream probe limited to 16384 bytes and 50000 microseconds. Late frames
        // may be dropped. With start-on-prepared at 0, playback starts only in onPrepared.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max_cached_duration", 3000);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "islive", 1);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "rtsp_transport", "tcp");
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 16384);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 50000);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_frame", 1);

        // Any playback error shows an alert whose OK button finishes the activity. Returning true
        // marks the error as handled.
        ijkMediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener()
        {
            public boolean onError(IMediaPlayer mp, int what, int extra){
                alert("Decode Error","Unable to read the video!");
                return true;
            }
        });

        ijkMediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            public boolean onInfo(IMediaPlayer mp, int what, int extra)
            {
                // When the player reports that buffering has started, it is stopped and prepared
                // again, so the stream reconnects instead of stalling. onPrepared then restarts
                // playback.
                if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    ijkMediaPlayer.stop();
                    ijkMediaPlayer.prepareAsync();
                }
                return true;
            }
        });
        try
        {
            ijkMediaPlayer.setDataSource(strUri);
            // The player draws into the current surface holder. The stream is then prepared in the
            // background.
            ijkMediaPlayer.setDisplay(surfaceHolder);
            ijkMediaPlayer.prepareAsync();
            ijkMediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener()
            {
                public void onPrepared(IMediaPlayer mp)
                {
                    // Only when the player has been released before preparation ends is the user
                    // told the stream is unavailable.
                    if (ijkMediaPlayer == null)
                    {
                        alert(getString(R.string.alert), getString(R.string.realtime_alert_message));
                    }
                    else
                    {
                        // Hides the loading dialog and starts playback, which start-on-prepared 0
                        // left to this listener.
                        progressDialog.dismiss();
                        ijkMediaPlayer.start();
                    }
                }
            });
        }
        catch (IOException ioex)
        {
            alert(getString(R.string.alert), getString(R.string.realtime_alert_message));
            ioex.printStackTrace();
        }
    }

    private void alert(String title,String message){
        // Dismisses the loading dialog so it does not stay over the alert.
        if (progressDialog.isShowing()) progressDialog.dismiss();
        // The alert dialog is built once and reused. Later calls only replace the title and
        // message, and its OK button always finishes the activity.
        if (mDialog ==null)
            mDialog = new AlertDialog.Builder(this).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    finish();
                }
            }).create();

        mDialog.setMessage(message);
        mDialog.setTitle(title);
        // Skips showing the dialog while the activity is finishing.
        if (!isFinishing())
            mDialog.show();
    }

    /**
     * Runs on the thread the activity was created on. It dispatches the reply messages posted by
     * sendInnerMessage and by the network reply methods.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message message)
        {
            switch (message.what)
            {
                case msg_LIVE_VIEW_STARTED:
                    msgLiveViewStarted(message.obj.toString());
                    break;

                case msg_LIVE_VIEW_STOPPED:
                    msgLiveViewStopped(message.obj.toString());
                    break;

                case msg_LIVE_VIEW_CHANGED:
                    msgLiveViewChanged(message.obj.toString());
                    break;

                case msg_TIMER:
                    msgLiveViewTimerService();
                    break;

                case msg_GOT_OPER_INFO:
                    msgGotOperInfoProc(message.obj.toString());
                    break;

                case msg_COMM_ERROR:
                    setToast(R.string.network_error2);
                    break;

                case msg_LIVE_CAM_ERROR:
                    // Shows a notice that the refused camera is unavailable, picking the text by
                    // channel: 1, 2 and 3 each have their own message, and any other channel uses
                    // a fourth.
                    if (n_current_live_ch == 1) {
                        setToast(R.string.store_video_toast9);
                    }
                    else if (n_current_live_ch == 2) {
                        setToast(R.string.store_video_toast8);
                    }
                    else if (n_current_live_ch == 3){
                        setToast(R.string.store_video_toast10);
                    }
                    else setToast(R.string.store_video_toast11);

                    // Moves on to the next camera, so a refused channel leads to another change
                    // request.
                    ChangeLiveViewNextCh();
                    break;

                default:
                    break;
            }
        }
    };

    private void msgLiveViewStarted(String message)
    {
        //save ch

        if(n_current_live_ch == 2){
            real_video_upside_down_text.setText(getString(R.string.realtime_back)); //버튼 눌리면 우측상단에 뜨는 글씨(방향 전환)
            realtime_direction.setText(getString(R.string.realtime_backward)); //라이브 중인 카메라 위치 우측 상단 표시
            realtime_direction2.setText(getString(R.string.realtime_backward)); //라이브 중인 카메라 위치 우측 상단 표시
        }else if(n_current_live_ch == 1){
            real_video_upside_down_text.setText(getString(R.string.realtime_front));
            realtime_direction.setText(getString(R.string.realtime_forward)); //라이브 중인 카메라 위치 우측 상단 표시
            realtime_direction2.setText(getString(R.string.realtime_forward)); //라이브 중인 카메라 위치 우측 상단 표시
        }else if( n_current_live_ch == 3){
            real_video_upside_down_text.setText(getString(R.string.realtime_thirdcam));
            realtime_direction.setText(getString(R.string.realtime_thirdcam)); //라이브 중인 카메라 위치 우측 상단 표시
            realtime_direction2.setText(getString(R.string.realtime_thirdcam)); //라이브 중인 카메라 위치 우측 상단 표시
        }else if( n_current_live_ch == 4){
            real_video_upside_down_text.setText(getString(R.string.realtime_fourthcam));
            realtime_direction.setText(getString(R.string.realtime_fourthcam)); //라이브 중인 카메라 위치 우측 상단 표시
            realtime_direction2.setText(getString(R.string.realtime_fourthcam)); //라이브 중인 카메라 위치 우측 상단 표시
        }

        // Saves the channel so the next onCreate shows its label.
        pref.setLIVEVIEW_REAL(n_current_live_ch);
    }

    private void msgLiveViewStopped(String message) {
        // Ends the operation-info poll. The next scheduled run sends nothing, and no new one is
        // queued.
        bLiveStarted=false;
    }

    private void msgLiveViewChanged(String message)
    {
        // Second step of a camera change: the device has acknowledged the stop, so live view is
        // requested for n_current_live_ch.
        NetworkRequestStartLiveView();
    }

    private void msgLiveViewTimerService() {

    }

    private void msgGotOperInfoProc(String message) {

        // Schedules the next request only after this reply has arrived. A failed reply or a lost
        // Wi-Fi check schedules nothing, which ends the poll.
        if (bLiveStarted)
            cyclicRequestOPInfo();
    }

    private void ChangeLiveViewNextCh() {
        // Wraps the channel. For example, with 3 cameras, 1 becomes 2, 2 becomes 3, and 3 goes
        // back to 1.
        if (n_current_live_ch < connect_cam_no)
            n_current_live_ch++;
        else
            n_current_live_ch = 1;
        NetworkRequestChangeLiveView();
    }

    /**
     * The reply string travels in obj. The handler calls toString on it for every id except
     * msg_TIMER, msg_COMM_ERROR and msg_LIVE_CAM_ERROR.
     */
    private void sendInnerMessage(int what, String value) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = value;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // flag limits attachPlayer to one attach per surface. surfaceDestroyed releases the player
        // and sets flag again, so a new surface gets a new player.
        if (flag == true)
        {
            flag = false;
          attachPlayer(LiveViewURL);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {

    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // The player is released and flag is reset. The next surfaceCreated then builds a fresh
        // player for the new surface.
        playerMemoryClear();
        flag = true;
    }

    private void playerMemoryClear()
    {
        // Safe to call twice: after the first release the field is null, so a later call from
        // onDestroy does nothing.
        if (ijkMediaPlayer!=null)
        {
            ijkMediaPlayer.stop();
            ijkMediaPlayer.release();
            ijkMediaPlayer=null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int widthPixels = displayMetrics.widthPixels;

        // Landscape gives the video the whole screen and shows the overlay label. Portrait
        // restores the same layout onCreate applies at rotation 0.
        switch(newConfig.orientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:

                live_video_title.setVisibility(View.GONE);
                realtime_video_bar.setVisibility(View.GONE);
                realtime_direction_layout.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                video_view.setLayoutParams(layoutParams);

                // The camera switch row is pinned to the bottom with 30 px margins on the bottom
                // and right, and the button is aligned right inside it.
                RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams2.bottomMargin = 30;
                layoutParams2.rightMargin = 30;
                real_video_upside_layout.setLayoutParams(layoutParams2);

                RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                real_video_upside_down.setLayoutParams(layoutParams3);

                break;

            case Configuration.ORIENTATION_PORTRAIT:

                live_video_title.setVisibility(View.VISIBLE);
                realtime_video_bar.setVisibility(View.VISIBLE);
                realtime_direction_layout.setVisibility(View.GONE);

                // Same 4:3 height as onCreate, taken from the width after rotation. For example,
                // 720 px wide gives 540 px.
                RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (widthPixels * 3 / 4));
                layoutParams4.addRule(RelativeLayout.BELOW, R.id.live_video_title);
                video_view.setLayoutParams(layoutParams4);

                RelativeLayout.LayoutParams layoutParamsBar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, convertDpToPixels(12, mCtx));
                layoutParamsBar.addRule(RelativeLayout.BELOW, R.id.video_view);
                realtime_video_bar.setLayoutParams(layoutParamsBar);

                RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams5.addRule(RelativeLayout.BELOW, R.id.realtime_video_bar);
                real_video_upside_layout.setLayoutParams(layoutParams5);

                RelativeLayout.LayoutParams layoutParams6 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams6.addRule(RelativeLayout.CENTER_IN_PARENT);
                real_video_upside_down.setLayoutParams(layoutParams6);

                break;
        }
    }

    private AlertDialog mDialog;

    /**
     * Handles the reply to CMD_START_RTSP_LIVE. An ncommRet other than COM_OK means the exchange
     * itself failed. A reply containing "ERROR" means the device refused that camera, and it goes
     * to msg_LIVE_CAM_ERROR, which tries the next channel.
     */
    private void respStartLiveView(String xStrData, int ncommRet) {

        Log.d(TAG, "respStartLiveView" + xStrData);

        // A failed exchange only shows the network error toast. The channel stays as it was, and
        // no retry is made.
        if (ncommRet != Contants.COM_OK) {
            sendInnerMessage(msg_COMM_ERROR, xStrData);
            smp.release();
            return;
        }
        if (xStrData.contains("ERROR")) {
            sendInnerMessage(msg_LIVE_CAM_ERROR, xStrData);
            smp.release();
            return;
        }
        sendInnerMessage(msg_LIVE_VIEW_STARTED, xStrData);
        smp.release();

    }
    private void NetworkRequestStartLiveView() {

        // The request is sent only when CommonUtil.getBBWifi allows it. Otherwise nothing is sent
        // and the permit is not taken.
        if (CommonUtil.getBBWifi(mCtx, wifiManager, pref)) {
            try {
                // Waits here if another request still holds the permit, until that request's reply
                // callback releases it.
                smp.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            APIUtil.CallBackEvent callback = new APIUtil.CallBackEvent() {
                @Override
                public void cbMethod(String xStr, int ncommRet) {
                    respStartLiveView(xStr, ncommRet);
                }
            };
            // The command text carries the channel after a comma. For example, channel 2 sends
            // CMD_START_RTSP_LIVE,2.
            String strRequest = "CMD_START_RTSP_LIVE,"+n_current_live_ch;
            mApiUtil.getTCPRequest(strRequest, callback);
        }
    }


    private void respStopLiveView(String xStrData, int ncommRet) {
        Log.d(TAG, "respStopLiveView" + xStrData);
        // The permit is released on the error path too. A failed stop leaves bLiveStarted
        // unchanged.
        if (ncommRet != Contants.COM_OK) {
            smp.release();
            sendInnerMessage(msg_COMM_ERROR, xStrData);
            Log.d(TAG, "respStopLiveViewError");
            return;
        }
        sendInnerMessage(msg_LIVE_VIEW_STOPPED, xStrData);
        smp.release();
    }

    private void NetworkRequestStopLiveView() {

        if (CommonUtil.getBBWifi(mCtx, wifiManager, pref)) {
            try {
                smp.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            APIUtil.CallBackEvent callback = new APIUtil.CallBackEvent() {
                @Override
                public void cbMethod(String xStr, int ncommRet) {
                    respStopLiveView(xStr, ncommRet);
                }
            };
            // Sent from onBackPressed. The reply clears bLiveStarted through
            // msg_LIVE_VIEW_STOPPED.
            String strRequest = "CMD_STOP_LIVE";
            mApiUtil.getTCPRequest(strRequest, callback);
        }
    }


    private void respChangeLiveView(String xStrData, int ncommRet) {

        Log.d(TAG, "respChangeLiveView" + xStrData);

        // On failure the chain stops here: no start request follows, and the new channel number is
        // kept without a stream for it.
        if (ncommRet != Contants.COM_OK) {
            smp.release();
            Log.d(TAG, "respChangeLiveViewError");
            sendInnerMessage(msg_COMM_ERROR, xStrData);

            return;
        }

        sendInnerMessage(msg_LIVE_VIEW_CHANGED, xStrData);
        smp.release();
    }

    private void NetworkRequestChangeLiveView() {

        if (CommonUtil.getBBWifi(mCtx, wifiManager, pref)) {
            try {
                smp.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            APIUtil.CallBackEvent callback = new APIUtil.CallBackEvent() {
                @Override
                public void cbMethod(String xStr, int ncommRet) {
                    respChangeLiveView(xStr, ncommRet);
                }
            };
            // First step of a camera change. The start request for the new channel is sent only
            // after this stop is acknowledged, through msg_LIVE_VIEW_CHANGED.
            String strRequest = "CMD_STOP_LIVE";
            mApiUtil.getTCPRequest(strRequest, callback);
        }
    }


    private void respCmdOpInfo(String xStrData, int ncommRet) {
        Log.d(TAG, "respCmdOpInfo" + xStrData);

        // An error releases the permit but posts no message, so msgGotOperInfoProc does not run
        // and polling stops.
        if (ncommRet != Contants.COM_OK) {
            smp.release();
            Log.d(TAG, "respCmdOpInfoError");
            return;
        }
        sendInnerMessage(msg_GOT_OPER_INFO, xStrData);
        smp.release();

    }

    private void NetworkRequestOPInfo() {

        if (CommonUtil.getBBWifi(mCtx, wifiManager, pref)) {
            try {
                smp.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            APIUtil.CallBackEvent callback = new APIUtil.CallBackEvent() {
                @Override
                public void cbMethod(String xStr, int ncommRet) {
                    respCmdOpInfo(xStr, ncommRet);
                }
            };
            // The reply content is not parsed here. A successful answer only serves to schedule
            // the next poll.
            String strRequest = "GET_BBOX_OP_INFO";
            mApiUtil.getTCPRequest(strRequest, callback);
        }
    }



    private void cyclicRequestOPInfo() {
        // Posts one delayed run 3000 ms later. Each successful reply calls this again, so requests
        // follow one another at least three seconds apart.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bLiveStarted)
                    NetworkRequestOPInfo();
            }
        }, 3000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.real_video_upside_down:

                // With a single camera there is nothing to switch to, so only a toast is shown,
                // and only while on channel 1.
                if (connect_cam_no == 1) {
                    if (n_current_live_ch == 1) setToast(R.string.store_video_toast8);
                }
                else {
                    // Advances with the same wrap as ChangeLiveViewNextCh. For example, with 2
                    // cameras, channel 2 becomes 1, then the change chain starts.
                    if (n_current_live_ch < connect_cam_no)
                        n_current_live_ch++;
                    else
                        n_current_live_ch = 1;
                    NetworkRequestChangeLiveView();
                }

                break;
        }
    }



    @Override
    public void onBackPressed() {
        // Sends the stop command before the activity finishes, so the device ends the live stream.
        NetworkRequestStopLiveView();
        super.onBackPressed();
    }


    private void dialog()
    {
        // Built once in onCreate and reused by every attachPlayer call. Touches outside the dialog
        // do not close it.
        progressDialog = new ProgressDialog(mCtx);
        progressDialog.setTitle(getString(R.string.realtime_alert_loading));
        progressDialog.setMessage(getString(R.string.realtime_alert_message2));
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // DIALOG_WAIT is the only dialog built here. Other ids return null.
            case DIALOG_WAIT:
                progDialog = MyProgressDialog.show(mCtx, "", "", true, true, null);
                return progDialog;
        }
        return null;
    }

}
