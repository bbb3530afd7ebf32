/*
 * Startup screen that checks permissions and location, may ask a firmware server for the newest
 * build, and then opens either LinkActivity or FrimwareDownActivity. Control runs from onCreate
 * through a handler message into the permission check, which loops through
 * onRequestPermissionsResult until the needed permissions are granted. Next comes
 * startLinkActivity, which posts run or starts GetJsonTask. GetJsonTask fills resToFw and
 * resToBoot, and verifyVersionProcess reads them to pick a dialog or post run. run and onResume
 * share bAppStarted under the semaphore smp, so LinkActivity is opened at most once.
 */
package kr.e777.UB500DVR.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

import javax.net.ssl.HttpsURLConnection;

import kr.e777.UB500DVR.Contants;
import kr.e777.UB500DVR.R;
import kr.e777.UB500DVR.dialog.DialogBase;
import kr.e777.UB500DVR.dialog.DialogDownloadRequset;
import kr.e777.UB500DVR.network.APIUtil;
import kr.e777.UB500DVR.util.CommonUtil;
import kr.e777.UB500DVR.util.MyProgressDialog;
import kr.e777.UB500DVR.vo.Frimware.ResTosFrimware;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class IntroActivity extends BaseActivity {
    /**
     * Log tag used by the XML parser's trace output.
     */
    private static String TAG = "INTRO";

    private Intent intent;

    private final int REQUEST_PERMISSION_COARSE_LOC_CODE = 100;
    /**
     * Request code matched in onRequestPermissionsResult to tell the fine-location answer apart.
     */
    private final int REQUEST_PERMISSION_FINE_LOC_CODE = 101;
    /**
     * Request code for the storage answer; only asked for below API 33.
     */
    private final int REQUEST_PERMISSION_WR_STG_CODE = 102;
    private final int REQUEST_PERMISSION_RD_STG_CODE = 103;

    private int auth_acquired = 0;
    /**
     * Message id handled by mHandler; sending it defers the permission check to a later pass of
     * the main loop.
     */
    private final int msg_VERIFY_PERMISSION = 10;
    private APIUtil mApiUtil = new APIUtil();
    private DialogBase mDialogBase;
    private DialogDownloadRequset mDialogDownloadRequset;
    /**
     * Firmware and boot details filled by parseJson or parseXml; verifyVersionProcess compares
     * them and passes them as extras to FrimwareDownActivity.
     */
    private ResTosFrimware resToFw = new ResTosFrimware();
    private ResTosFrimware resToBoot = new ResTosFrimware();
    /**
     * Becomes true once LinkActivity is launched; run and onResume test it before launching, so
     * another posted run or a resume does nothing.
     */
    private boolean bAppStarted = false;
    /** Set when startLinkActivity sent the user to the location settings. */
    private boolean locationAsked = false;
    /**
     * One-permit semaphore held around each check-and-set of bAppStarted.
     */
    protected Semaphore smp = new Semaphore(1);

    private MyProgressDialog progDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.activity_intro);

        activitylist.add(this);

        // Called before any path can leave this screen.
        mApiUtil.allocPktQueue();

        // Below API 23 permissions are granted at install, so the runtime check is skipped.
        if (Build.VERSION.SDK_INT >= 23) {
            verifyPermissionAndStart();
        } else {
            startLinkActivity();
        }
    }

    private void verifyPermissionAndStart() {
        sendInnerMessage(msg_VERIFY_PERMISSION, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any request code other than the two below leaves message empty and still ends in a toast
        // and finish.
        String message = "";
        if (requestCode == REQUEST_PERMISSION_FINE_LOC_CODE) {
            // An empty grantResults array counts as a denial here.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // On a grant the whole check runs again; it either starts or asks for the next
                // missing permission, so permissions are requested one per round trip.
                sendInnerMessage(msg_VERIFY_PERMISSION, 0);
                return;
            } else {
                message = getString(R.string.permission_warn_toast1);
            }
        } else if (requestCode == REQUEST_PERMISSION_WR_STG_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendInnerMessage(msg_VERIFY_PERMISSION, 0);
                return;
            } else {
                message = getString(R.string.permission_warn_toast1);
            }
        }

        // Every path that has not returned above ends the screen after a toast.
        setToast(message);
        finish();
    }

    /**
     * The no-argument Handler binds to the looper of the thread building the activity, the main
     * thread, so handleMessage runs there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == msg_VERIFY_PERMISSION) {
                msgVerifyPermission();
            }
        }
    };

    /**
     * Reads both permission states and decides: from API 33 fine location alone is enough, while
     * from API 23 to 32 storage is needed too. Location is asked first, and storage only once
     * location is granted. Example: on API 28 with location granted and storage not, storage is
     * requested with code 102. On API 34 with location granted, startLinkActivity runs at once.
     */
    private void msgVerifyPermission() {
        boolean fineLocPermOk = false;
        boolean writeStgPermOk = false;

        int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            fineLocPermOk = false;
        } else {
            fineLocPermOk = true;
        }
        perm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            writeStgPermOk = false;
        } else {
            writeStgPermOk = true;
        }

        if (Build.VERSION.SDK_INT >= 33 && fineLocPermOk) {
            startLinkActivity();
        } else if (Build.VERSION.SDK_INT >= 23 && fineLocPermOk && writeStgPermOk) {
            startLinkActivity();
        } else {
            if (!fineLocPermOk) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_FINE_LOC_CODE);
            } else {
                if (!writeStgPermOk)
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WR_STG_CODE);
            }
        }

    }

    /**
     * The message is queued immediately; delay_ms only rides along in obj and handleMessage reads
     * just what.
     */
    private void sendInnerMessage(int msg_id, int delay_ms) {
        Message msg = new Message();
        msg.what = msg_id;
        msg.obj = delay_ms;
        mHandler.sendMessage(msg);
    }

    /**
     * Posted from several places with 100 or 1000 ms delays. If location is off, or LinkActivity
     * was already launched, it does nothing and the intro stays on screen.
     */
    Runnable run = new Runnable() {
        @Override
        public void run() {
            try {
                smp.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Checking and setting bAppStarted inside the semaphore keeps a second run or onResume
            // from opening LinkActivity twice.
            if (!bAppStarted && isLocationServiceEnabled()) {
                bAppStarted = true;
                intent = new Intent(IntroActivity.this, LinkActivity.class);
                startActivity(intent);
                finish();
            }
            smp.release();
        }
    };

    /**
     * With location off, this opens settings and stops. On the recorder's Wi-Fi, or offline, it
     * posts run after 1000 ms. Online through another network (another Wi-Fi or mobile data) it
     * asks the firmware server first, and NetworkRequestFrimware goes on to run.
     */
    private void startLinkActivity() {
        if (!isLocationServiceEnabled()) {
            // Lets onResume rerun this method when the user returns from the settings screen.
            locationAsked = true;
            goLocationServiceSetting();
            return;
        }

        if (CommonUtil.isWifiNetworkState(mCtx)) {
            if (isSSIDCheck()) {
                new Handler().postDelayed(run, 1000);
            } else {
                NetworkRequestFrimware();
            }
        }
        else if (CommonUtil.getOnlineType(mCtx) > 1) {
            NetworkRequestFrimware();
        } else {
            new Handler().postDelayed(run, 1000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Below API 23 onCreate only posts run, so this also covers coming back to the screen with
        // location now turned on. From API 23, coming back from the location settings runs the
        // start check again.
        if (Build.VERSION.SDK_INT < 23) {
            try {
                smp.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!bAppStarted && isLocationServiceEnabled()) {
                bAppStarted = true;
                intent = new Intent(IntroActivity.this, LinkActivity.class);
                startActivity(intent);
                finish();
            }
            smp.release();
        } else if (locationAsked) {
            locationAsked = false;
            startLinkActivity();
        }
    }

    /**
     * Without a stored recorder firmware version or device model there is nothing to compare and
     * no model folder, so the server is skipped and run is posted after 100 ms.
     */
    private void NetworkRequestFrimware() {
        if (pref.getBB_FIRMWARE_VERSION() == null || pref.getBB_DEVICE_MODEL() == null) {
            new Handler().postDelayed(run, 100);

            return;
        } else {
            new GetJsonTask().execute("https://fw.example/v1/fwupdate");
        }
    }

    class GetJsonTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... urls) {
            // Stays empty on a non-200 reply or any exception; parseJson then fails on the empty
            // text and leaves resToFw and resToBoot unchanged.
            String myResult = "";
            URL url = null;
            HttpsURLConnection urlConnection = null;
            try {
                url = new URL(urls[0]);
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Accept", "application/json; utf-8");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Up to 60 s to connect, then up to 10 s for each read.
                urlConnection.setConnectTimeout(60*1000);
                urlConnection.setReadTimeout(10 * 1000);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);

                final OutputStreamWriter dos = new OutputStreamWriter(urlConnection.getOutputStream());
                final HashMap<String, String> param = new HashMap<String, String>();
                param.put("user", "YOUR_USER");
                param.put("password", "YOUR_PASSWORD");
                // A device model containing "UB500H" is sent as "ub500c4"; any other model is sent
                // as "ub500c4s".
                if( pref.getBB_DEVICE_MODEL().contains("UB500H")) param.put("model", "ub500c4");
                else                                            param.put("model", "ub500c4s");
                StringBuffer parameter = new StringBuffer();
                // isFirst turns true after the first pair, so every later pair gets a leading "&".
                // With three entries this gives "k1=v1&k2=v2&k3=v3", in the HashMap's iteration
                // order.
                boolean isFirst = false;
                for(String s : param.keySet()){
                    if(isFirst)
                        parameter.append("&");
                    parameter.append(s);
                    parameter.append("=");
                    parameter.append(param.get(s));
                    if(!isFirst && param.size() >=2  ){
                        isFirst = true;
                    }
                }
                dos.write(parameter.toString());
                dos.flush();
                dos.close();
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream in = urlConnection.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while((line = bufferedReader.readLine()) != null) {
                        myResult += line;
                    }
                }else{
                    // doInBackground runs off the main thread, so the toast with the HTTP code is
                    // posted to the main looper.
                    final String msg = getString(R.string.frimwaredown_toast) + Integer.toString(responseCode);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(IntroActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                urlConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                if (urlConnection != null) urlConnection.disconnect();
            }

            return myResult;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread; verifyVersionProcess follows even when parsing failed or
            // the server reported an error.
            parseJson(result);
            verifyVersionProcess();
        }

        private void parseJson(String data) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(data);

                // A missing errCode key throws JSONException, which is caught below. A non-empty
                // errCode shows a toast and leaves the firmware fields untouched.
                String errCode = jsonObject.getString("errCode");
                if( 0 < errCode.length() ) {
                    final String msg = getString(R.string.frimwaredown_toast) + errCode;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(IntroActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }else{
                    // the response must carry a version field, otherwise parsing stops here
                    jsonObject.getString("version");
                    String fw = jsonObject.getString("fw");
                    String boot = jsonObject.getString("boot");
                    resToFw.setUrl(fw);
                    // The version is the last path segment of each URL. For example "a/b/1.2"
                    // gives version "1.2", and for a UB500H model the file name "ub500c4_fw_v1.2".
                    // Java's split drops trailing empty strings, so "a/b/" would give "b".
                    String[] str = fw.split("/");
                    resToFw.setVer(str[str.length-1]);
                    resToBoot.setUrl(boot);
                    str = boot.split("/");
                    resToBoot.setVer(str[str.length-1]);
                    if( pref.getBB_DEVICE_MODEL().contains("UB500H")) resToFw.setFile("ub500c4_fw_v" + resToFw.getVer());
                    else                                            resToFw.setFile("ub500c4s_fw_v" + resToFw.getVer());
                    resToBoot.setFile("ub500_boot_v" + resToBoot.getVer());
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void verifyVersionProcess() {
        // Both files are expected in a folder named after the device model under Contants.SDCARD.
        File fw = new File(Contants.SDCARD + "/" + pref.getBB_DEVICE_MODEL() + "/" + resToFw.getFile());
        File boot = new File(Contants.SDCARD + "/" + pref.getBB_DEVICE_MODEL() + "/" + resToBoot.getFile());
        // First case: CommonUtil.VersionCheck passes for the server firmware version against both
        // the recorder's version and the last downloaded version, and an update dialog is shown.
        if(    CommonUtil.VersionCheck(resToFw.getVer(), pref.getBB_FIRMWARE_VERSION())
            && CommonUtil.VersionCheck(resToFw.getVer(), pref.getDOWN_FIRMWARE_VERSION())){
            mDialogDownloadRequset = new DialogDownloadRequset(mCtx, resToFw.getVer(), pref.getBB_FIRMWARE_VERSION());
            mDialogDownloadRequset.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                    // isCancel() returning true is the path that clears the model folder and opens
                    // FrimwareDownActivity with the version, both URLs and both file names; any
                    // other outcome posts run.
                    if( mDialogDownloadRequset.isCancel() ){
                        removeFiles();
                        intent = new Intent(IntroActivity.this, FrimwareDownActivity.class);
                        intent.putExtra("version", resToFw.getVer());
                        intent.putExtra("fw_uri", resToFw.getUrl());
                        intent.putExtra("boot_uri", resToBoot.getUrl());
                        intent.putExtra("fw_file", resToFw.getFile());
                        intent.putExtra("boot_file", resToBoot.getFile());
                        startActivity(intent);
                        finish();
                    }else{
                        new Handler().postDelayed(run, 100);
                    }
                }
            });
            // With setCancelable(false) the back key cannot dismiss the dialog, so the dismiss
            // listener only sees the dialog's own choices.
            mDialogDownloadRequset.setCancelable(false);
            mDialogDownloadRequset.show();
        }else if(resToFw.getVer() != null
                && (pref.getDOWN_FIRMWARE_VERSION() == null
                || fw.exists()== false
                || boot.exists()== false) ) {
            mDialogBase = new DialogBase(mCtx, getString(R.string.frimware_down_popup_title), getString(R.string.frimware_down_popup_message2), getString(R.string.down), getString(R.string.cancel));
            mDialogBase.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                    if (mDialogBase.isCancel()) {
                        removeFiles();
                        intent = new Intent(IntroActivity.this, FrimwareDownActivity.class);
                        intent.putExtra("version", resToFw.getVer());
                        intent.putExtra("fw_uri", resToFw.getUrl());
                        intent.putExtra("boot_uri", resToBoot.getUrl());
                        intent.putExtra("fw_file", resToFw.getFile());
                        intent.putExtra("boot_file", resToBoot.getFile());
                        startActivity(intent);
                        finish();
                    } else {
                        new Handler().postDelayed(run, 100);
                    }
                }

            });
            mDialogBase.setCancelable(false);
            mDialogBase.show();
        }else{
            // Otherwise there is nothing to download, and run is posted after 100 ms.
            new Handler().postDelayed(run, 100);
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only DIALOG_WAIT is handled: a progress dialog with empty title and text. Other ids get
        // null.
        switch (id) {
            case DIALOG_WAIT:
                progDialog = MyProgressDialog.show(IntroActivity.this, "", "", true, true, null);
                return progDialog;
        }
        return null;
    }

    /**
     * Lists the model folder and, for each regular file, appends the current millisecond time to
     * its path, renames it to that, and deletes the renamed file. Subfolders are left alone, and a
     * missing folder makes list() return null, so nothing happens.
     */
    public void removeFiles() {
        String path = Contants.SDCARD +"/"+pref.getBB_DEVICE_MODEL()+"/";
        String[] name = null;

        File f = new File(path);
        name = f.list();
        if (name != null) {
            for (int i = 0; i < name.length; i++) {
                String fileName = name[i];
                File delf = new File(path + fileName);
                if (delf.exists() && !delf.isDirectory()) {
                    File renamefile = new File(delf.getAbsolutePath()
                            + System.currentTimeMillis());
                    delf.renameTo(renamefile);
                    renamefile.delete();
                }
            }
        }

    }

    /**
     * Fetches an XML document with a bodiless POST and fills the same firmware fields, then runs
     * the same verifyVersionProcess decision as GetJsonTask.
     */
    class GetXMLTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... urls) {
            // Stays null when any exception is caught; parseXml returns early on null, leaving the
            // fields unchanged.
            String xml = null;

            try {
                // default HTTP client
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(urls[0]);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                xml = EntityUtils.toString(httpEntity);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return xml;
        }

        @Override
        protected void onPostExecute(String result) {
            parseXml(result);
            verifyVersionProcess();
        }

        private void parseXml(String data) {
            XmlPullParserFactory parserCreator;
            try {
                parserCreator = XmlPullParserFactory.newInstance();
                // With namespace awareness on, getName returns the local tag name without a
                // prefix.
                parserCreator.setNamespaceAware(true);
                XmlPullParser parser = parserCreator.newPullParser();
                if(data == null)
                {
                    return;
                }
                parser.setInput(new StringReader(data));
                int parserEvent = parser.getEventType();
                String tag = null;
                // True only between a start tag and the next end tag, so whitespace text after a
                // closing tag is not stored under the previous tag name.
                boolean inText = false;
                while (parserEvent != XmlPullParser.END_DOCUMENT) {
                    switch (parserEvent) {
                        case XmlPullParser.START_DOCUMENT:
                            Log.d(TAG, "Start document");
                            break;
                        case XmlPullParser.START_TAG:
                            tag = parser.getName();
                            Log.d(TAG, "Start tag : " + tag);
                            inText = true;
                            break;
                        case XmlPullParser.END_TAG:
                            inText = false;
                            Log.d(TAG, "End tag " + parser.getName());
                            break;
                        case XmlPullParser.TEXT:
                            String text = parser.getText();
                            if (inText && tag != null && tag.length() > 0) {
                                if(tag.equals("version"))
                                {
                                    // Unlike the JSON path, the version comes from its own
                                    // element, and the file name below is the URL's whole last
                                    // segment with no prefix added.
                                    resToFw.setVer(text);
                                }
                                else if( tag.equals("fw"))
                                {
                                    resToFw.setUrl(text);
                                    String str[] = text.split("/");
                                    resToFw.setFile(str[str.length-1]);
                                }
                                else if( tag.equals("boot"))
                                {
                                    resToBoot.setUrl(text);
                                    String str[] = text.split("/");
                                    resToBoot.setFile(str[str.length-1]);
                                }

                                Log.d(TAG, "Text : " + text);
                            }

                            break;
                        default:
                            break;
                    }
                    // Advances to the next event; a malformed document throws
                    // XmlPullParserException and stops parsing, keeping whatever was set so far.
                    parserEvent = parser.next();
                }
                Log.d(TAG, "End document");
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }


}
