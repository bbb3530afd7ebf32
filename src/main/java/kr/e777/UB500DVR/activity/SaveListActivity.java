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
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Semaphore;

import kr.e777.UB500DVR.Contants;
import kr.e777.UB500DVR.R;
import kr.e777.UB500DVR.adapter.SaveListAdapter;
import kr.e777.UB500DVR.dialog.DialogBase;
import kr.e777.UB500DVR.dialog.DialogDownload;
import kr.e777.UB500DVR.dialog.DialogFile;
import kr.e777.UB500DVR.network.APIUtil;
import kr.e777.UB500DVR.util.CommonUtil;
import kr.e777.UB500DVR.util.MyProgressDialog;
import kr.e777.UB500DVR.vo.SaveListVO;

//저장된 영상 리스트를 보여주는 액티비티
//녹화된 영상임을 구분하는 그룹화 처리가 되어있다. -> make_group_list
//블랙박스내에서 얻은 리스트를 스트리밍으로서 접근할수 있도록 리스트를 얻어오고 재생 액티비티를 구동해준다.
public class SaveListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private final String INF = "INF"; //업무 중 파일 종류
    private final String EVT = "EVT"; //이벤트 파일 종류

    private final String PRK = "PRK"; //파킹 파일 종류
    private final String USR = "USR"; //사용자 직접 녹화 파일 종류
    protected Semaphore smp;
    private RandomAccessFile rdFile;

    private String Type;
    private LinearLayout lNormal;
    private LinearLayout lEvent;
    private LinearLayout lPaking;

    private TextView save_list_title;

    private ListView bb_save_listview;

    private ArrayList<SaveListVO> SaveList;
    private ArrayList<SaveListVO> adapter_list;
    private SaveListAdapter list_adapter;

    private TextView bb_save_no_list;
    private TextView page_select_text;

    private static String TAG = "LIST"; //로그를 남기기위한 태그

    private int SDNumber;
    private int FilesInPage;
    private int PageCount;
    private int CurPageIndex;


    private String remote_folder_path;
    private int folderCode;
    private int file_position;
    private boolean BBSaveList_pause;
    private volatile boolean isCanceled;
    /** Downloads restarted after an error status; past MAX_RETRIES the download fails. */
    private int retries;
    private static final int MAX_RETRIES = 3;
    private boolean isDestroyed;
    private boolean isResumed;
    private Intent intent;
    private String VodURL;
    private APIUtil mApiUtil;

    private DialogDownload mDialogDownload;
    private DialogBase mDialogBase;
    private DialogFile mDialogFile;

    private int totalBytesRead;
    private int streamingPosition;
    private int url_file_size;
    private int dir_file_size;

    private boolean backCheck;

    private MyProgressDialog progDialog;

    //하나의 이벤트에서 발생되어 생성된 동영상들의 리스트를 저장한다.
    //해당 리스트를 토해서 다수의 영상들이 한번에 재생가능하도록 관리한다.
    private ArrayList<SaveListVO> group_list;
    private int pos_in_group;

    public SaveListActivity() {
        // VodURL is fixed at construction from APIUtil.m_TcpSvrAddr; later changes to that field
        // are not seen here.
        VodURL = "http://" + APIUtil.m_TcpSvrAddr;
        mApiUtil = new APIUtil();
        folderCode = 1;
        SDNumber = 1;
        // Page size sent with the page count request.
        FilesInPage = 500;
        PageCount = 0;
        CurPageIndex = 0;
        BBSaveList_pause = true;
        isCanceled = false;
        isDestroyed = false;
        isResumed = true;
        totalBytesRead = 0;
        streamingPosition = 0;
        smp = new Semaphore(1);
        backCheck = false;
    }

    private String getPageInfoString() {
        return String.valueOf(CurPageIndex + 1) + " / " + String.valueOf(PageCount);
    }


    //생성자
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.activity_save_list);
        activitylist.add(this);

        mApiUtil.allocPktQueue();

        //initialize
        bb_save_listview = (ListView) findViewById(R.id.bb_save_listview);
        bb_save_no_list = (TextView) findViewById(R.id.bb_save_no_list);
        page_select_text = (TextView) findViewById(R.id.save_list_page_no_text);
        lNormal = (LinearLayout) findViewById(R.id.save_list_normal_folder);
        lEvent = (LinearLayout) findViewById(R.id.save_list_event_folder);
        lPaking = (LinearLayout) findViewById(R.id.save_list_paking_folder);
        save_list_title = (TextView) findViewById(R.id.save_list_title);


        //선택유형 가져오기
        Intent intent = getIntent();
        // "Local" lists files on the phone and "Streaming" lists files on the device; any other
        // value enables neither branch below.
        Type = intent.getStringExtra("TYPE"); // 타입->스트리밍 재생 또는 로컬 재생

        lNormal.setSelected(true);
        lNormal.setOnClickListener(this);
        lPaking.setOnClickListener(this);
        lEvent.setOnClickListener(this);
        //스트리밍 재생인경우 페이지를 변경할 버튼을 출력한다.
        if (Type.equals("Local")) {
            View shutter = findViewById(R.id.save_list_move_page);
            shutter.setVisibility(View.GONE);
        } else {
            View shutter = findViewById(R.id.save_list_prev);
            shutter.setOnClickListener(this);
            shutter = findViewById(R.id.save_list_next);
            shutter.setOnClickListener(this);
        }

        // set list
        list_adapter = new SaveListAdapter(this, SaveList);
        bb_save_listview.setAdapter(list_adapter); //item list

        bb_save_listview.setOnItemClickListener(this);

        isDestroyed = false;
        page_select_text.setText(getPageInfoString());
        //로컬 재생인경우 폴더에서 파일리스트를 가져온다.
        if (Type.equals("Local")) {
            save_list_title.setText(getString(R.string.Link_btn3));
            // Local lists load here once; streaming lists load in onResume.
            LocalLIST(sdCardPath(folderCode));
            bb_save_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    mDialogBase = new DialogBase(mCtx, getString(R.string.delete), String.format(getString(R.string.store_list_delete_message), adapter_list.get(position).getName()), getString(R.string.delete), getString(R.string.cancel));
                    mDialogBase.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (mDialogBase.isCancel()) {
                                boolean result = DeleteDir(sdCardPath(folderCode) + adapter_list.get(position).getName());
                                if (result) {
                                    Toast.makeText(SaveListActivity.this, getString(R.string.store_list_delete_success), Toast.LENGTH_SHORT).show();
                                    LocalLIST(sdCardPath(folderCode));
                                } else {
                                    Toast.makeText(SaveListActivity.this, getString(R.string.store_list_delete_fail), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                    mDialogBase.show();
                    return true;
                }
            });
        }

        isResumed = true;
    }

    //스트리밍 재생인 경우 하드웨어에 리스트를 다시 요청한다.
    @Override
    protected void onResume() {
        super.onResume();
        isDestroyed = false;
        isResumed = true;
        if (Type.equals("Streaming")) {
            save_list_title.setText(getString(R.string.Link_btn2_title));
            NetworkRequestGetFileList();
        }
        BBSaveList_pause = false;
    }


    //액티비티 비활성화가 될시 호출되는 함수이다.
    //삭제 확인 다이얼로그가 떠 있으면 닫는다.
    @Override
    protected void onPause() {
        super.onPause();
        // Set on pause as well, which stops OP info polling while the activity is not in front;
        // onResume clears it.
        isDestroyed = true;
        mHandler.removeCallbacks(opInfoPoll);
        if (mDialogBase != null) {
            if (mDialogBase.isShowing() && !isFinishing()) {
                mDialogBase.dismiss();
            }
        }
        BBSaveList_pause = true;
    }

    //다운로드가 실행중일경우 멈추며 로컬 재생 또는 스트리밍 재생관련 설정을 끝낸다.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroyed = true;
        if (mDialogDownload != null && mDialogDownload.isShowing()) {
            mDialogDownload.dismiss();
            mDialogDownload = null;
        }
        if (Type.equals("Streaming")) {
            NetworkRequestSetCommand();//하드웨어에 명령어를 보낸다
        }
        BBSaveList_pause = false;
        // mDialogDownload may have been nulled above, and pending progress ticks call it, so they
        // are dropped.
        mProgressHandler.removeMessages(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if (resultCode == Activity.RESULT_OK && requestCode == 200) {
            BBSaveList_pause = false;
        }
    }

    //리스트의 타입을 변경하는 버튼을 눌렀을시 작업되도록 한다.
    @Override
    public void onClick(View v) {
        super.onClick(v);

        lNormal.setSelected(false);
        lEvent.setSelected(false);
        lPaking.setSelected(false);

        switch (v.getId()) {

            case R.id.save_list_normal_folder:
                folderCode = 1;
                // Each folder change restarts paging at page 0 before the new list is requested.
                CurPageIndex = 0;
                PageCount = 0;
                lNormal.setSelected(true);
                if (Type.equals("Streaming"))
                    NetworkRequestGetFileList(); //하드웨어에서 리스트를 가져온다.
                else if (Type.equals("Local")) {
                    LocalLIST(sdCardPath(folderCode));//T Card로 부터 리스트를 가져온다.
                    ListSetting(INF);
                }
                break;
            case R.id.save_list_event_folder:
                folderCode = 2;
                CurPageIndex = 0;
                PageCount = 0;
                lEvent.setSelected(true);
                if (Type.equals("Streaming"))
                    NetworkRequestGetFileList();//하드웨어에서 리스트를 가져온다.
                else if (Type.equals("Local")) {
                    LocalLIST(sdCardPath(folderCode));//T Card로 부터 리스트를 가져온다.
                    ListSetting(EVT);
                }
                break;
            case R.id.save_list_paking_folder:
                folderCode = 3;
                CurPageIndex = 0;
                PageCount = 0;
                lPaking.setSelected(true);
                if (Type.equals("Streaming"))
                    NetworkRequestGetFileList();//하드웨어에서 리스트를 가져온다.
                else if (Type.equals("Local")) {
                    LocalLIST(sdCardPath(folderCode));//T Card로 부터 리스트를 가져온다.
                    ListSetting(PRK);
                }
                break;
            case R.id.save_list_prev:
                // Prev and next stay within 0..PageCount-1 and re-request the current page even at
                // an edge; with PageCount 0, next stays on page 0.
                if (CurPageIndex > 0)
                    CurPageIndex--;
                page_select_text.setText(getPageInfoString());
                NetworkRequestGetFilePageList();
                break;
            case R.id.save_list_next:
                if (PageCount > 0 && CurPageIndex < PageCount - 1) {
                    CurPageIndex++;
                }
                page_select_text.setText(getPageInfoString());
                NetworkRequestGetFilePageList();
                break;
        }
    }

    //블랙박스의 이벤트로 발생된 동영상을 추가적으로 그룹화하여 구성한다.
    //카메라 수 설정값에 따라 그룹화구성을 진행한다.
    public void make_group_list(int pos) {
        // Collects the neighbours of the shown entry pos that share its date_time key into
        // group_list, so the player can step through the files one event produced. The forward
        // scan checks up to cam_number entries starting at pos itself. The backward scan checks
        // up to cam_number-1 entries before it. Each scan stops at the first differing key. Example:
        // cam_number 2, keys [A, A, B] and pos 1 give min_pos 0, max_pos 1, group [A, A] and
        // pos_in_group 1. With cam_number 1 or less the group holds only pos.
        int cam_number = pref.getCAM_NUMBER();

        group_list = new ArrayList<SaveListVO>(); //그룹의 리스트이다.

        String dev_name = adapter_list.get(pos).getDate() + "_" + adapter_list.get(pos).getTime();  //현재 원소의 이름을 얻어 변수에 저장한다.
        int limit = cam_number;
        int s, e, min_pos, max_pos;

        min_pos = pos;
        max_pos = pos;

        s = 0;
        while (s < limit) {
            // Indexes past the end are skipped without ending the loop; only a differing key stops
            // the scan.
            if (pos + s < adapter_list.size()) {
                String dev_name1 = adapter_list.get(pos + s).getDate() + "_" + adapter_list.get(pos + s).getTime();
                if (dev_name.equals(dev_name1)) max_pos = pos + s;
                else break;
            }
            s++;//카메라 같은 순번 변경
        }

        e = 1;//1부터 시작이니까 초기값을 1로 지정
        while (e < limit) {
            //pos번째에서 1을 뺐을때 0보다 오른쪽이여야 한다.
            if (pos - e >= 0) {
                String dev_name1 = adapter_list.get(pos - e).getDate() + "_" + adapter_list.get(pos - e).getTime();
                if (dev_name.equals(dev_name1)) min_pos = pos - e;
                else break;
            }
            e++;
        }

        for (int i = min_pos; i <= max_pos; i++) { //max_pos는 카메라 번호가 같은 최대 , min pos는 최소
            SaveListVO sv = new SaveListVO();
            sv.setPath(adapter_list.get(i).getPath());
            sv.setName(adapter_list.get(i).getName());
            sv.setDate(adapter_list.get(i).getDate());
            sv.setTime(adapter_list.get(i).getTime());
            sv.setType(adapter_list.get(i).getType());
            sv.setCamera(adapter_list.get(i).getCamera());

            group_list.add(sv);
            // Offset of the tapped file inside the group, e.g. pos 5 with min_pos 4 gives 1.
            if (i == pos)
                pos_in_group = i - min_pos; //그룹 내에서 선택된 파일의 위치
        }
    }


    //리스트의 아이템을 눌렀을 시 동작할 함수이다.
    //타입에 따라서 접근방법이 달라진다.
    //스트리밍 타입인경우 파일을 다운로드하거나 스트리밍으로 재생한다.
    //로컬타입인경우 저장된 파일을 재생한다.
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        if (Type.equals("Streaming")) {
            streamingPosition = position;
            make_group_list(position); //그룹화한다
            if (checkFile(adapter_list.get(streamingPosition).getName())) { //로컬에 파일이 있으면
                // Opens the local copy; group_list and pos_in_group come from make_group_list
                // above.
                mDialogFile = new DialogFile(mCtx, adapter_list.get(position).getName(), getString(R.string.store_list_dialog_message1), getString(R.string.store_list_menu1), false);
                mDialogFile.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mDialogFile.isCancel()) { //클릭이 되면 발생
                            intent = new Intent(mCtx, LocalVideoActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                            intent.putExtra("file_list", group_list);
                            intent.putExtra("file_position", pos_in_group);
                            intent.putExtra("file_one", true); // 파일 하나만 플레이하기 위해 true 값 전달
                            intent.putExtra("list_src", "stream");
                            startActivity(intent);
                        }
                    }
                });
                mDialogFile.show();
            } else {
                mDialogFile = new DialogFile(mCtx, adapter_list.get(position).getName(), getString(R.string.store_list_dialog_message2), getString(R.string.store_list_menu2), true);
                mDialogFile.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mDialogFile.isCancel()) {
                            if (mDialogFile.getSave()) {
                                isCanceled = true;
                                // file_position is fixed here so a later tap, which changes
                                // streamingPosition, does not change the file being downloaded.
                                file_position = streamingPosition;
                                retries = 0;

                                // From here on, backCheck true marks a dismiss as a user cancel;
                                // completion paths clear it before the dialog closes.
                                backCheck = true;
                                mDialogDownload = new DialogDownload(mCtx, adapter_list.get(file_position).getName());
                                mDialogDownload.setCancelable(false);
                                mDialogDownload.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        if (backCheck) {
                                            isCanceled = false;
                                            mProgressHandler.removeMessages(0);
                                            backCheck = false;
                                            // User cancel: the partial file is deleted.
                                            DeleteDir(sdCardPath(folderCode) + adapter_list.get(file_position).getName());
                                            Toast.makeText(mCtx, getString(R.string.store_list_toast), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                mDialogDownload.show();
                                new Handler().postDelayed(downloadRunnable, 500);
                            } else {
                                // Without saving, the file is streamed; the message goes through
                                // mHandler to NetworkRequestStartRecordVod.
                                sendInnerMessage(msg_START_VOD_STREAM, adapter_list.get(streamingPosition).getPath() + "/" + adapter_list.get(streamingPosition).getName());
                            }
                        }
                    }
                });
                mDialogFile.show();
            }
        } else if (Type.equals("Local")) {
            // Only files of at least 1 MB (1024*1024 = 1048576 bytes) are played. The player gets
            // the shown list so it can move through the tab's local files.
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

    /**
     * Reverses the locale collator's order, so streamed lists are sorted descending: "b" comes
     * before "a".
     */
    private static final Comparator<String> myComparatorString = new Comparator<String>() {
        private final Collator collator = Collator.getInstance();

        /**
         *  String을 역순으로 비교한다.
         *
         */
        @Override
        public int compare(String str1, String str2) {
            return collator.compare(str2, str1);
        }
    };

    private static final int msg_GET_FILE_PAGE_COUNT = 1;
    private static final int msg_GET_FILE_LIST = 2;

    private static final int msg_REC_STARTED = 3;
    private static final int msg_START_VOD_STREAM = 4;
    private static final int msg_GOT_OP_INFO = 5;
    private static final int msg_COMM_ERROR = 6;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msg_GET_FILE_PAGE_COUNT:
                    msgRequestFilePageList((String) msg.obj);
                    break;
                case msg_GET_FILE_LIST:
                    msgGetFileListProc((String) msg.obj);
                    // isResumed limits this to the first list after onCreate or onResume, so
                    // folder and page changes do not start extra polling loops.
                    if (isResumed) {
                        NetworkRequestOPInfo();
                        isResumed = false;
                    }
                    break;
                case msg_REC_STARTED:
                    break;
                case msg_START_VOD_STREAM:
                    NetworkRequestStartRecordVod((String) msg.obj);
                    break;
                case msg_GOT_OP_INFO:
                    msgGotOPInfoProc((String) msg.obj);
                    break;
                case msg_COMM_ERROR:
                    setToast(R.string.network_error2);
                    break;
            }
        }
    };

    //3초 후 액티비티가 살아있으면 동작 정보를 다시 요청한다.
    private void msgGotOPInfoProc(String resp) {
        // The reply content is not read; it only drives the next poll. onPause removes a poll
        // still waiting, and the next resume's list starts polling again.
        mHandler.postDelayed(opInfoPoll, 3000);
    }

    private final Runnable opInfoPoll = new Runnable() {
        @Override
        public void run() {
            if (!isDestroyed)
                NetworkRequestOPInfo();
        }
    };

    //파일을 정상적으로 읽어왔는지를 확인한다.
    //파일리스트를 정상적으로 읽어오면 Streaminglist를 실행한다.
    private void msgGetFileListProc(String resp) {
        // The list is rebuilt on every reply, so a reply without names leaves it empty and
        // StreamingLIST shows the empty-list text.
        SaveList = new ArrayList<SaveListVO>();
        // The reply layout is command,status,folder,name1,name2,... and the limit of 4 keeps all
        // names together in t[3]. Example: "GET_BBOX_FILE_LIST,OK,/x,a.mp4,b.mp4" gives t[2] "/x"
        // and t[3] "a.mp4,b.mp4".
        String[] t = resp.split(",", 4);
        // remote_folder_path changes only on an OK reply to a list command. Otherwise the previous
        // folder stays and is stamped on every entry below.
        if (t[0].equals("GET_BBOX_FILE_LIST") || t[0].equals("GET_BBOX_FILE_PAGE_LIST")) {
            if (t[1].equals("OK"))
                remote_folder_path = t[2];
        }
        if (t.length > 3) {
            String[] names = t[3].split(",");
            Arrays.sort(names, myComparatorString);

            for (String name : names) {
                // Names that could reach outside the folder, such as "..", "a/b" or "a\b", are
                // dropped before they are used in URLs and local file paths.
                if (!isPlainFileName(name)) {
                    continue;
                }
                SaveListVO sv = new SaveListVO();
                sv.setPath(remote_folder_path);
                sv.setName(name);
                SaveList.add(sv);
            }
        }
        StreamingLIST();
    }

    //디렉터리 구분자나 상위 폴더 참조가 없는 단일 파일 이름인지 확인한다.
    private boolean isPlainFileName(String name) {
        // Accepts only a single path segment. Null, empty, "." and "..", any name containing '/'
        // or '\', and any name that java.io.File would not return unchanged from getName() are all
        // rejected.
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")) {
            return false;
        }
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.equals(new File(name).getName());
    }

    //페이지 개수 응답을 처리하고 현재 페이지의 리스트를 요청한다.
    private void msgRequestFilePageList(String resp) {
        // Only an OK GET_BBOX_FILE_PAGE_COUNT reply continues the chain. The count is in the
        // fourth field; any other reply leaves PageCount and the list as they are.
        String[] t = resp.split(",", 4);
        if (t[0].equals("GET_BBOX_FILE_PAGE_COUNT") && t.length > 3 && t[1].equals("OK")) {

            PageCount = Integer.parseInt(t[3]);
            page_select_text.setText(getPageInfoString());

            // Uses the CurPageIndex already set; onClick resets it to 0 on a folder change.
            NetworkRequestGetFilePageList();
        }
    }

    private void NetworkRequestGetFilePageList() {
        // Asks for one page of names, giving folderCode (1 INF, 2 EVT, 3 PRK), SDNumber and the
        // 0-based CurPageIndex. Nothing is sent when getBBWifi returns false.
        if (CommonUtil.getBBWifi(mCtx, wifiManager, pref)) {
            showDialog(DIALOG_WAIT);
            try {
                // One permit: the caller waits here until the previous request's callback has
                // released it, so only one TCP request is outstanding at a time. Every callback
                // path must release exactly once, or the next request waits here forever.
                smp.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            APIUtil.CallBackEvent callback = new APIUtil.CallBackEvent() {

                @Override
                public void cbMethod(String resp, int Err) {
                    respGetFileList(resp, Err);
                }
            };

            String cmd = "GET_BBOX_FILE_PAGE_LIST," + String.valueOf(folderCode) + "," + String.valueOf(SDNumber) + "," + String.valueOf(CurPageIndex);
            mApiUtil.getTCPRequest(cmd, callback);
        }

    }

    //하드웨어에서 저장된 리스트의 응답을 받고 결과값의 에러가 발생됬는지 아닌지의 여부와 같은 
    //상태들을 체크한다. 메시지 전달
    private void respGetFileList(String resp, int Err) {
        // Hands the reply to mHandler, so views are updated in handleMessage, not in this
        // callback. Both branches release the permit taken in NetworkRequestGetFilePageList.
        removeDialog(DIALOG_WAIT);
        Log.d(TAG, "respGetFileList" + resp);
        if (Err != Contants.COM_OK) {
            smp.release();
            Log.d(TAG, "respGetFileListError");
            sendInnerMessage(msg_COMM_ERROR, resp);
            return;
        }

        sendInnerMessage(msg_GET_FILE_LIST, resp);

        smp.release();
    }

    //페이지 개수 응답을 메시지로 전달한다.
    private void respGetFilePageCount(String resp, int Err) {
        // Forwards the reply whatever Err is, and releases the permit taken in
        // NetworkRequestGetFileList.
        removeDialog(DIALOG_WAIT);
        Log.d(TAG, "respGetFilePageCount" + resp);

        sendInnerMessage(msg_GET_FILE_PAGE_COUNT, resp);

        smp.release();
    }

    //하드웨어로부터 데이터를 읽어오기 위한 함수이다.
    private void NetworkRequestGetFileList() {
        // This sends GET_BBOX_FILE_PAGE_COUNT with FilesInPage, not a list request. The list
        // follows once the count reply arrives, through msgRequestFilePageList and
        // NetworkRequestGetFilePageList.
        if (CommonUtil.getBBWifi(mCtx, wifiManager, pref)) {
            showDialog(DIALOG_WAIT);
            try {
                // Same single-permit rule as in NetworkRequestGetFilePageList.
                smp.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            APIUtil.CallBackEvent callback = new APIUtil.CallBackEvent() {

                @Override
                public void cbMethod(String resp, int Err) {
                    respGetFilePageCount(resp, Err);
                }
            };

            String cmd = "GET_BBOX_FILE_PAGE_COUNT," + String.valueOf(folderCode) + "," + String.valueOf(SDNumber) + "," + String.valueOf(FilesInPage);
            mApiUtil.getTCPRequest(cmd, callback);
        }
    }

    //파일 종류타입에 따른 리스트의 타입을 결정하는 함수이다.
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

    //스트리밍 리스트를 체크하는 함수이다.
    private void StreamingLIST() { //파싱하여 데이터 추출 진행

        for (SaveListVO saveListVO : SaveList) {
            // Other names, and names whose first part is too short for the date and time, get no
            // type and are not listed.
            if (saveListVO.getName().endsWith(".mp4") && saveListVO.getName().split("_")[0].length() >= 14) {
                String[] f = saveListVO.getName().split("_");
                // Streamed names are read as date, time, type and camera parts: characters 0-7 of
                // the first part are the date and characters 8-13 the time.
                String date = f[0].substring(0, 8); //앞 8자리는 날짜
                String time = f[0].substring(8, 14); //다음 6자리는 시간
                saveListVO.setDate(date);
                // With fewer than three parts only the date is set; time, type and camera stay
                // unset.
                if (f.length == 1 || f.length == 2) // '_'로 나눈 조각이 2개 이하면 시간, 종류, 카메라를 설정하지 않는다
                {

                } else {
                    saveListVO.setTime(time);
                    SaveFileType(saveListVO, f[1].substring(0, 1));
                    // The camera is the third part without ".mp4", e.g. "2.mp4" becomes "2".
                    saveListVO.setCamera(f[2].replace(".mp4", ""));
                }
            }
        }

        if (SaveList != null) {
            if (SaveList.size() == 0) {
                bb_save_no_list.setVisibility(View.VISIBLE);
            }
            // folderCode picks the tab filter: 1 INF, 2 EVT, 3 PRK. Other values leave the
            // adapter unchanged.
            if (folderCode == 1) {
                ListSetting(INF);
            } else if (folderCode == 2) {
                ListSetting(EVT);
            } else if (folderCode == 3) {
                ListSetting(PRK);
            }
        }

    }

    //폴더 변경시 해당 종류의 파일만 걸러내는 작업이다.
    private void ListSetting(String type) {
        if (SaveList == null) {
            bb_save_no_list.setVisibility(View.VISIBLE);
            return;
        }
        adapter_list = new ArrayList<SaveListVO>();
        for (SaveListVO saveListVO : SaveList) {
            // Prefix match, so a local type token that merely starts with INF, EVT or PRK is
            // listed too. An entry without a type is left out.
            if (saveListVO.getType() != null && saveListVO.getType().startsWith(type))
                adapter_list.add(saveListVO);
        }
        list_adapter.refreshDataFilter(adapter_list);

        if (adapter_list.size() == 0) {
            bb_save_no_list.setVisibility(View.VISIBLE);
        } else {
            bb_save_no_list.setVisibility(View.GONE);
        }
    }

    //응답에 "CMD_START_RECORD" 문자열이 있는지를 검색한다.
    private void respSetCommand(String resp, int Err) {
        // Callback for CMD_START_RECORD; both branches release the permit taken in
        // NetworkRequestSetCommand.
        Log.d(TAG, "respSetCommand" + resp);
        if (Err != Contants.COM_OK) {
            smp.release();
            Log.d(TAG, "respSetCommandError");
            sendInnerMessage(msg_COMM_ERROR, resp);
            return;
        }

        if (resp.contains("CMD_START_RECORD"))
            sendInnerMessage(msg_REC_STARTED, resp);
        smp.release();

    }

    //하드웨어에 녹화 시작 명령을 보낸다.
    private void NetworkRequestSetCommand() {
        // Called only from onDestroy in streaming mode, so the device gets CMD_START_RECORD as the
        // list closes.
        if (CommonUtil.getBBWifi(mCtx, wifiManager, pref)) {
            try {
                smp.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            APIUtil.CallBackEvent callback = new APIUtil.CallBackEvent() {

                @Override
                public void cbMethod(String resp, int Err) {
                    respSetCommand(resp, Err);
                }
            };

            mApiUtil.getTCPRequest("CMD_START_RECORD", callback);
        }
    }


    private void NetworkRequestOPInfo() {

        // Polled: the first file list after each resume starts it, and each successful reply
        // schedules the next request 3 s later through msgGotOPInfoProc until isDestroyed is set.
        if (CommonUtil.getBBWifi(mCtx, wifiManager, pref)) {

            try {
                smp.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            APIUtil.CallBackEvent callback = new APIUtil.CallBackEvent() {

                @Override
                public void cbMethod(String resp, int Err) {
                    respCmdOpInfo(resp, Err);
                }
            };
            mApiUtil.getTCPRequest("GET_BBOX_OP_INFO", callback);//TCPClient
        }
    }

    private void respCmdOpInfo(String resp, int Err) {
        Log.d(TAG, "respCmdOpInfo" + resp);
        // On error polling ends, since only msgGotOPInfoProc schedules the next round.
        if (Err != Contants.COM_OK) {
            smp.release();
            Log.d(TAG, "respCmdOpInfoError");
            return;
        }

        sendInnerMessage(msg_GOT_OP_INFO, resp);
        smp.release();
    }


    //저장된 파일에 대한 응답받을 파일이 있는지 여부를 체크하는 부분이다.
    private boolean checkFile(String vodFileName) {
        // True when a file with this name already exists in the current tab's local folder; its
        // size is not checked.
        File file = new File(sdCardPath(folderCode) + vodFileName);
        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    //로컬 실행을 위한 리스트 관련 정렬구조이다.
    private void sortFileList(File[] list) {
        // Exchange sort over every (i, j) pair, swapping whenever name j is greater than name i.
        // The result is ascending by name: [b, a, c] ends as [a, b, c]. It costs n² comparisons.
        // Local lists therefore run in the opposite order to streamed lists.
        File f;
        for (int i = 0; i < list.length; i++) {
            for (int j = 0; j < list.length; j++) {
                String name1 = list[i].getName();
                String name2 = list[j].getName();
                if (name2.compareTo(name1) > 0) {
                    f = list[i];
                    list[i] = list[j];
                    list[j] = f;
                }
            }
        }
    }

    //잘못된 파일을 제외한 로컬 파일을 찾아서 리스트에 적용하는 함수이다.
    private void LocalLIST(String path) {
        // Rebuilds SaveList from the .mp4 files in path. Names are split on "_" into date, time,
        // type token and camera, and names with fewer than four parts are left out.
        SaveList = new ArrayList<SaveListVO>();
        File store = new File(path);
        if (store.exists()) {
            File[] list = store.listFiles();
            sortFileList(list);
            for (File f : list) { //list[i] 와 같은 의미
                if (f.getName().endsWith(".mp4")) {
                    String[] file = f.getName().split("_");
                    SaveListVO item = new SaveListVO();
                    item.setName(f.getName());
                    //비디오 파일 이름을 장착한다
                    item.setDate(file[0]);//날짜 셋팅
                    if (file.length < 4) {
                    } else {
                        item.setTime(file[1]);
                        item.setType(file[2]);
                        item.setCamera(file[3].replace("C", "").replace(".mp4", ""));
                        SaveList.add(item);//최종적으로 저장된다.
                    }
                }
            }
            if (SaveList != null) {
                if (SaveList.size() == 0) {
                    bb_save_no_list.setVisibility(View.VISIBLE);
                }
                if (folderCode == 1) {
                    ListSetting(INF);//업무용 리스트만 보여준다.
                } else if (folderCode == 2) {
                    ListSetting(EVT);//이벤트용 리스트만 보여준다.
                } else if (folderCode == 3) {
                    ListSetting(PRK);//파킹용 리스트만 보여준다.
                }
            }
        } else // 로컬 파일 리스트 등록 시 예외처리
        {
            bb_save_no_list.setVisibility(View.VISIBLE);
        }
    }

    //핸들러 내부에 메시지를 보내주는 부분이다.
    private void sendInnerMessage(int msgType, String aString) {
        Message msg = new Message();
        msg.what = msgType;
        msg.obj = aString;
        mHandler.sendMessage(msg);
    }

    /**
     * Opens streaming playback and passes the event group so the player can move within it. 200 is
     * the request code onActivityResult checks.
     */
    private void NetworkRequestStartRecordVod(String path) {
        if (CommonUtil.getBBWifi(mCtx, wifiManager, pref)) {
            intent = new Intent(mCtx, SaveVideoActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.putExtra("file_url", VodURL + path);
            intent.putExtra("file_list", group_list);
            intent.putExtra("file_position", pos_in_group);
            startActivityForResult(intent, 200);
        }
    }


    //id가 1이면 진행 다이얼로그를 생성한다.
    @Override
    protected Dialog onCreateDialog(int id) {
        // Each list request pairs showDialog(DIALOG_WAIT) with removeDialog(DIALOG_WAIT) in its
        // callback.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_WAIT:
                progDialog = MyProgressDialog.show(mCtx, "", "", true, true,
                        null);
                dialog = progDialog;
                break;
        }
        return dialog;
    }

    //파일 이름을 바꾼 뒤 삭제한다.
    private boolean DeleteDir(String path) {
        // Moves the target to its own path with the current millis appended, then deletes that
        // moved file. Partial downloads go through here too.
        File dir = new File(path);
        File to = new File(dir.getAbsolutePath() + System.currentTimeMillis());
        dir.renameTo(to);
        return to.delete();
    }

    //별도 스레드에서 선택된 파일을 다운로드 한다.
    Runnable downloadRunnable = new Runnable() {
        @Override
        public void run() {
            // Network and file I/O run on a new thread because Android throws
            // NetworkOnMainThreadException for network use on the main thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    downloadIncrement(adapter_list.get(file_position));
                }
            });

            thread.start();
        }
    };

    //이미 다운로드가 끝난 파일일 때 다이얼로그를 닫고 알려주는 핸들러이다.
    Handler downloadDoneHandler = new Handler() {
        // This dismiss is not a user cancel; clearing backCheck keeps onDismiss from deleting the
        // finished file.
        public void handleMessage(Message msg) {
            mDialogDownload.dismiss();
            backCheck = false;
            Toast.makeText(mCtx, getString(R.string.store_video_toast3), Toast.LENGTH_SHORT).show();
        }
    };

    //프로그레스의 진행상황을 갱신하는 부분
    Handler mProgressHandler = new Handler() {
        // Polls every 500 ms while a download runs. totalBytesRead holds bytes written, and the
        // poll stops once it equals url_file_size (set to the byte count at the end where no
        // length was given).
        public void handleMessage(Message msg) {
            mDialogDownload.setProgress(totalBytesRead);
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

    //다운로드 실패시 메시지를 보여주는 핸들러이다.
    Handler downloadFailHandler = new Handler() {
        public void handleMessage(Message msg) {
            backCheck = false;
            Toast.makeText(mCtx, getString(R.string.store_video_toast2), Toast.LENGTH_SHORT).show();
        }
    };

    //에러시 다운로드를 다시 시작하는 핸들러이다.
    Handler deleteHandler = new Handler() {
        // Used after an HTTP status of 400 or more. The partial file has already been removed, and
        // a new attempt is posted 500 ms later, 600 ms after the error in total.
        public void handleMessage(Message msg) {
            // No retry once the user has cancelled; a retry reads until the end again.
            if (!backCheck) return;
            isCanceled = true;
            new Handler().postDelayed(downloadRunnable, 500);
        }
    };

    //예외 상황으로 인한 중단시 파일을 삭제하고 실패를 알린다.
    private void downloadFailed() {
        // Called on the download thread for an error status past MAX_RETRIES and for I/O errors,
        // after the caller has cleared isCanceled.
        DeleteDir(sdCardPath(folderCode) + adapter_list.get(file_position).getName());
        mProgressHandler.removeMessages(0);
        if (mDialogDownload != null)
            mDialogDownload.dismiss();
        downloadFailHandler.sendEmptyMessage(0);
    }

    //실제 하드웨어에서 다운로드 스레드가 동작하는 부분이다.
    private void downloadIncrement(SaveListVO s) {
        File dir = new File(sdCardPath(folderCode));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        int len = 0;
        long downloadedSize = 0;

        try {
            // Opened read-write and positioned at its current length, so bytes are appended to
            // whatever part is already on disk.
            RandomAccessFile downloadFile = new RandomAccessFile(sdCardPath(folderCode) + adapter_list.get(file_position).getName(), "rw"); //다운로드 할 동영상 이름을 적는 부분이다.
            System.out.println("cms sdcard : " + sdCardPath(folderCode) + adapter_list.get(file_position).getName());
            downloadedSize = downloadFile.length();
            downloadFile.seek(downloadedSize);
            URL url = new URL(VodURL + s.getPath() + "/" + s.getName());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(1000);
            conn.setRequestMethod("GET");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            String param = "path=" + s.getPath() + "&name=" + s.getName();
            if (param != null && !param.equals("") && param.length() != 0) {
                OutputStream os = conn.getOutputStream();
                os.write(param.getBytes("utf-8"));
                os.flush();
                os.close();
            }

            url_file_size = conn.getContentLength();
            rdFile = new RandomAccessFile(sdCardPath(folderCode) + s.getName(), "r");
            dir_file_size = (int) rdFile.length();
            rdFile.close();
            // A local size equal to Content-Length means the file is already complete, and nothing
            // is read; an error status is never a complete file.
            if (dir_file_size != url_file_size || conn.getResponseCode() >= 400) {
                if (conn.getResponseCode() >= 400) {
                    conn.getErrorStream();
                    isCanceled = false;

                    mProgressHandler.removeMessages(0);
                    downloadFile.close();
                    DeleteDir(sdCardPath(folderCode) + adapter_list.get(file_position).getName());
                    if (++retries > MAX_RETRIES) {
                        downloadFailed();
                        return;
                    }
                    deleteHandler.sendEmptyMessageDelayed(0, 100);
                    return;
                } else {

                    InputStream is = conn.getInputStream();

                    if (is == null) {
                        Log.e(getClass().getName(), "Error fileUrl:http://192.168.100.1/filedownload");
                    }
                    BufferedInputStream bis = new BufferedInputStream(is);
                    byte[] buffer = new byte[8192];
                    // Progress counts from the bytes already on disk, so it reaches the full file
                    // size rather than only this session's bytes.
                    int total = (int) downloadedSize;

                    mProgressHandler.removeMessages(0);
                    mProgressHandler.sendEmptyMessageDelayed(0, 500);
                    System.out.println("cms url_file_size : " + url_file_size);
                    // Max is in bytes, the same unit totalBytesRead holds.
                    mDialogDownload.setMax(url_file_size);
                    // isCanceled is the keep-going flag. It is true while downloading, and the
                    // user-cancel dismiss clears it, which ends the loop after the current block
                    // of up to 8192 bytes.
                    do {
                        len = bis.read(buffer, 0, 8192);
                        if (len <= 0) {
                            break;
                        }
                        downloadFile.write(buffer, 0, len);
                        total += len;
                        totalBytesRead = total;
                    } while (isCanceled);
                    is.close();
                    downloadFile.close();
                    bis.close();
                    if (isCanceled && total != url_file_size) {
                        // Without a length, what arrived is the whole file; else it ended early.
                        if (url_file_size < 0) url_file_size = total;
                        else {
                            isCanceled = false;
                            downloadFailed();
                        }
                    }
                }
            } else {
                downloadDoneHandler.sendEmptyMessage(0);
            }
        } catch (SocketException e) {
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

    //로컬 파일이 없거나 1MB 미만이면 true를 반환한다.
    private boolean checksize(String vodFileName) {
        // A file that cannot be read also counts as unplayable. The size is written to
        // dir_file_size as a side effect.
        int local_file_size;
        try {
            rdFile = new RandomAccessFile(sdCardPath(folderCode) + vodFileName, "r");
            local_file_size = dir_file_size = (int) rdFile.length();
            rdFile.close();
            if (local_file_size < 1024 * 1024) return true;
            else return false;
        } catch (FileNotFoundException e) {
            Log.i("DownloadUtil", e.toString());
            return true;
        } catch (IOException e) {
            Log.i("DownloadUtil", e.toString());
            e.printStackTrace();
            return true;
        }
    }

    //다운로드의 여부를 체크하는 부분이다.
    private boolean checkdownloadsize(SaveListVO s) {
        int local_file_size;
        try {
            URL url = new URL("http://192.168.100.1/filedownload");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(1000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", "HTSmartBB 0.1");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            String param = "path=" + s.getPath() + "&name=" + s.getName();
            if (param != null && !param.equals("") && param.length() != 0) {
                OutputStream os = conn.getOutputStream();
                os.write(param.getBytes("utf-8"));
                os.flush();
                os.close();
            }
            url_file_size = conn.getContentLength();
            rdFile = new RandomAccessFile(sdCardPath(folderCode) + s.getName(), "r");
            local_file_size = dir_file_size = (int) rdFile.length();
            if (local_file_size == url_file_size) return false;
            else return true;
        } catch (FileNotFoundException e) {
            Log.i("DownloadUtil", e.toString());
            return true;
        } catch (IOException e) {
            Log.i("DownloadUtil", e.toString());
            e.printStackTrace();
            return true;
        }
    }

    private String sdCardPath(int folderCode) {
        // folderCode: 1 INF, 2 EVT, 3 PRK, 4 USR, and anything else INF. The result
        // ends in "/" so callers append the file name directly. Above API 29 the app's external
        // Downloads folder on the first volume is used instead of Contants.SDCARD.
        if (Build.VERSION.SDK_INT > 29) {
            File[] paths = SaveListActivity.this.getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS);
            if (folderCode == 1) {
                return paths[0].getAbsolutePath() + "/" + pref.getBB_DEVICE_MODEL() + "/" + INF + "/";
            } else if (folderCode == 2) {
                return paths[0].getAbsolutePath() + "/" +  pref.getBB_DEVICE_MODEL() + "/" + EVT + "/";
            } else if (folderCode == 3) {
                return paths[0].getAbsolutePath() + "/" +  pref.getBB_DEVICE_MODEL() + "/" + PRK + "/";
            } else if (folderCode == 4) {
                return paths[0].getAbsolutePath() + "/" +  pref.getBB_DEVICE_MODEL() + "/" + USR + "/";
            } else {
                return paths[0].getAbsolutePath() + "/" +  pref.getBB_DEVICE_MODEL() + "/" + INF + "/";
            }
        } else {
            if (folderCode == 1) {
                return Contants.SDCARD + "/" + pref.getBB_DEVICE_MODEL() + "/" + INF + "/";
            } else if (folderCode == 2) {
                return Contants.SDCARD + "/" + pref.getBB_DEVICE_MODEL() + "/" + EVT + "/";
            } else if (folderCode == 3) {
                return Contants.SDCARD + "/" + pref.getBB_DEVICE_MODEL() + "/" + PRK + "/";
            } else if (folderCode == 4) {
                return Contants.SDCARD + "/" + pref.getBB_DEVICE_MODEL() + "/" + USR + "/";
            } else {
                return Contants.SDCARD + "/" + pref.getBB_DEVICE_MODEL() + "/" + INF + "/";
            }
        }
    }

}
