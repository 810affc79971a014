/*
 * Runs the launch screen. It shows the app version, then after a short delay checks connectivity,
 * loads the native libraries and asks UpdateManager whether a newer package exists. UpdateManager
 * answers through the UpdateManagerListen callbacks onCheckResult, onDownloadProgress and
 * onDownloadResult. From these the activity chooses to open LoginActivity, offer or force an
 * update, or finish. The must-update flag held by updateManger and the mForce field together
 * decide whether declining or cancelling an update ends the app or falls through to login. A data
 * URI on the intent is turned into LoginActivity extras in place of the plain login path.
 */
package com.renvivo.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvivo.client.ui.ConfirmDialog;
import com.renvivo.client31.R;
import com.renvivo.update.CpuInfo;
import com.renvivo.update.UpdateManager;
import com.renvivo.update.UpdateManagerListen;

public class SpalshActivity extends Activity implements UpdateManagerListen {
    /**
     * Progress dialog built anew by each startUpdate call. onDownloadResult dismisses it, so a
     * download result is only expected after startUpdate has run.
     */
    Dialog downloadDialog;
    private ProgressBar mProgress;
    /**
     * Copied from the force argument of the latest onCheckResult. Together with isMustUpdate it
     * decides whether cancelling or declining leads to finish() rather than the login page.
     */
    private boolean mForce;	//强制升级
    /**
     * Created in checkVersion. The callbacks and the cancel handler all dereference it, so they
     * rely on checkVersion having run first.
     */
    private UpdateManager updateManger;
    /**
     * Format template with a single %s. checkVersion fills it with the package name to build the
     * address of the update descriptor.
     */
    private static final String UPDATE_ADDR="https://update.vendor.example/android/%s.xml";
    /**
     * Reads versionName from the package info of the given context. It returns an empty string
     * when the name is null or empty. It also returns an empty string when the lookup throws,
     * because the initial empty value is kept and the exception is only logged.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }

        return versionName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.getInstance().addActivity(this);
        setContentView(R.layout.activity_spalsh);
        TextView txtVersion=(TextView)findViewById(R.id.txt_version);
        // The version_info resource is used as a format string, and its placeholder receives the
        // version name.
        String strVersion=String.format(getString(R.string.version_info), getAppVersionName(getApplicationContext()));
        txtVersion.setText(strVersion);
		// Deferring the checks by 100 ms lets onCreate return and the splash layout draw before
		// native loading or dialogs start. The Runnable runs on the main thread through this
		// Handler's looper.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(isOnline()){
					checkSystem();
				}
				else
				{
					WebNetworkAlert();
				}
			}
		}, 100);
    }
    /**
     * Returns true only when all five libraries load. An armv6 CPU whose feature string lacks vfp
     * returns false before any load is tried. UnsatisfiedLinkError and SecurityException are
     * caught and reported as false instead of crashing.
     */
    private boolean loadCore() {
        CpuInfo cpu = new CpuInfo();
        boolean bLoadOK = false;
        String lib = null;
        String cpuType = cpu.CpuType();
        String cpuFeature = cpu.CpuFeatures();

        // armv6 without vfp is not supported
        if (cpuType.equalsIgnoreCase("armv6") && !cpuFeature.contains("vfp")) {
            return false;
        }

        lib = "RenvivoCore";

        if (null != lib) {
            try {
                // The four support libraries load before the core library. A failure partway
                // leaves the earlier ones loaded but still returns false.
                System.loadLibrary("AudioCoder");
                System.loadLibrary("VideoCoder");
                System.loadLibrary("AudioEngine");
                System.loadLibrary("RenvivoNetwork");
                System.loadLibrary(lib);
                bLoadOK = true;
            } catch (UnsatisfiedLinkError e) {
                bLoadOK = false;
            } catch (SecurityException e) {
                bLoadOK = false;
            }
        }
        return bLoadOK;
    }
    /**
     * Creates a fresh UpdateManager, registers this activity as its listener and starts the check.
     * With force true the manager is marked must-update. onCheckResult then either starts the
     * download at once or shows the unsupported notice.
     */
    private void checkVersion(boolean force) {
        updateManger=new UpdateManager(this);
        updateManger.setUpdateListen(this);
        if(force)
        {
            updateManger.setMustUpdate();
        }
        String path= String.format(UPDATE_ADDR,getPackageName());
        updateManger.checkUpdate(path);
    }
    /**
     * With a data URI present, it starts LoginActivity and returns true. The host and the user,
     * pwd, name and key query parameters become extras, and absent values are skipped. Port is
     * always put, and Uri.getPort gives -1 when the URI has none. fromUrl marks where the login
     * came from. Returns false when there is no intent or no URI.
     */
    private boolean processExtraData() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }

        Uri uri = intent.getData();
        if (uri != null) {
            String host = uri.getHost();
            int port = uri.getPort();
            String user = uri.getQueryParameter("user");
            String pwd = uri.getQueryParameter("pwd");
            String name = uri.getQueryParameter("name");
            String key = uri.getQueryParameter("key");

            Intent intent2Login = new Intent(SpalshActivity.this,
                    LoginActivity.class);
            if (null != key) {
                intent2Login.putExtra("cameraKey", key);
            }
            if (null != host) {
                intent2Login.putExtra("host", host);
            }
            intent2Login.putExtra("port", port);
            if (null != user) {
                intent2Login.putExtra("userName", user);
            }
            if (null != pwd) {
                intent2Login.putExtra("userPwd", pwd);
            }
            if (null != name) {
                intent2Login.putExtra("cameraName", name);
            }
            intent2Login.putExtra("fromUrl", true);
            startActivity(intent2Login);
            return true;
        }
        return false;
    }

    /**
     * setIntent is needed because getIntent would otherwise still return the intent that first
     * started the activity, and processExtraData reads getIntent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);

        if (processExtraData()) {
            AppUtils.getInstance().clear(SpalshActivity.this);
        }
    }

    /**
     * Starts LoginActivity with a fade transition. The splash is not finished here.
     */
    private void swithLoginPage() {
        Intent intent2Login = new Intent(getApplicationContext(),
                LoginActivity.class);
        startActivity(intent2Login);
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }
    /**
     * Shown when no network is found. OK continues to login anyway, and the other button finishes
     * the splash.
     */
    private void WebNetworkAlert()
    {
        final ConfirmDialog confirmDialog=new ConfirmDialog(this);
        confirmDialog.setCancelable(true);
        confirmDialog.setLeftBtn(android.R.string.ok);
        confirmDialog.setRigthBtn(android.R.string.no);
        confirmDialog.setText(R.string.network_warning);
        confirmDialog.setCallback(new ConfirmDialog.DialogCallback() {
            @Override
            public void submit() {
               swithLoginPage();
            }
            @Override
            public void cancel() {
                finish();
            }
        });
        confirmDialog.show();
    }
    /**
     * True when an active network exists and is connected or connecting. The network type is only
     * printed.
     */
    private boolean isOnline()
    {
        boolean bnet=false;
        ConnectivityManager manager=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info= manager.getActiveNetworkInfo();
        if(info!=null && info.isConnectedOrConnecting())
        {
            bnet=true;
            int netType = info.getType();
            System.out.println("Net Type ="+netType);
        }
        return bnet;
    }

    /**
     * Builds the download dialog, which an outside touch cannot dismiss, and binds mProgress for
     * onDownloadProgress. It then starts the download and shows the dialog. Cancel clears
     * mProgress so late progress callbacks are ignored, and stops the download. It then finishes
     * when the update is forced or must-update, and goes to login otherwise.
     */
    private void startUpdate() {
        downloadDialog=new Dialog(this, R.style.MyDialog);
        downloadDialog.setContentView(R.layout.layout_download_dialog);
        downloadDialog.setCanceledOnTouchOutside(false);
        mProgress = (ProgressBar)downloadDialog.findViewById(R.id.progressBar);
        downloadDialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadDialog.dismiss();
                mProgress = null;
                updateManger.cancelUpdate();
                if(mForce||updateManger.isMustUpdate())
                {
                    finish();
                }
                else
                {
                    swithLoginPage();
                }
            }
        });
        updateManger.startUpdate();
        downloadDialog.show();
    }
    /**
     * Shown when a forced check finds no newer package. Only the OK button is enabled, and both
     * callbacks finish the activity.
     */
    void showUnSupport()
    {
        final ConfirmDialog confirmDialog=new ConfirmDialog(this);
        confirmDialog.setCancelable(true);
        confirmDialog.setLeftBtn(android.R.string.ok);
        confirmDialog.setRightBtnEnable(false);
        confirmDialog.setText("无法找到适合该机型的版本，请和开发商联系！");
        confirmDialog.setCallback(new ConfirmDialog.DialogCallback() {
            @Override
            public void submit() {
                finish();
            }
            @Override
            public void cancel() {
                finish();
            }
        });
        confirmDialog.show();
    }
    /**
     * If native loading fails, the user is asked to try a forced update through
     * checkVersion(true), or to quit. Otherwise a normal, unforced check runs.
     */
    void checkSystem()
    {
        boolean bCoreLoad=loadCore();
        if(!bCoreLoad)
        {
            final ConfirmDialog confirmDialog=new ConfirmDialog(this);
            confirmDialog.setCancelable(true);
            confirmDialog.setLeftBtn(android.R.string.ok);
            confirmDialog.setRigthBtn(android.R.string.no);
            confirmDialog.setText("该版本暂时不支持您的机器，是否尝试强制更新版本？");
            confirmDialog.setCallback(new ConfirmDialog.DialogCallback() {
                @Override
                public void submit() {
                    checkVersion(true);
                }
                @Override
                public void cancel() {
                    finish();
                }
            });
            confirmDialog.show();
        }
        else {
            checkVersion(false);
        }
    }
    /**
     * With no new version, must-update shows the unsupported notice. Otherwise processExtraData
     * either sends a URI launch to login with its extras or falls back to plain login. With a new
     * version, a forced or must-update result starts the download directly, and anything else
     * shows the description with a choice. Example: a normal check that returns newversion=true
     * and force=false asks the user, and declining opens login.
     */
    @Override
    public void onCheckResult(Boolean newversion, Boolean force, String description) {
        if (!newversion)
        {
            if(updateManger.isMustUpdate())
            {
                showUnSupport();
            }
            else
            {
                if (!processExtraData()) {
                    swithLoginPage();
                }
            }
        }
        else {
            mForce=force;
            if(updateManger.isMustUpdate()||mForce) {
                startUpdate();
            }
            else
            {
                final ConfirmDialog confirmDialog=new ConfirmDialog(this);
                confirmDialog.setCancelable(true);
                confirmDialog.setLeftBtn(android.R.string.ok);
                confirmDialog.setRigthBtn(android.R.string.no);
                confirmDialog.setText(description);
                confirmDialog.setCallback(new ConfirmDialog.DialogCallback(){
                    @Override
                    public void submit() {
                        startUpdate();
                    }
                    @Override
                    public void cancel() {
                        if(mForce)
                            finish();
                        else
                            swithLoginPage();
                    }
                });
                confirmDialog.show();
            }
        }
    }
    /**
     * Ignored once mProgress is null, which happens after cancel or a successful download.
     */
    @Override
    public void onDownloadProgress(int val) {
        if(mProgress!=null)
        {
            mProgress.setProgress(val);
        }
    }
    /**
     * On success it dismisses the dialog, hands the package to installApk and finishes the splash.
     * On failure it offers a retry, which rebuilds the dialog through startUpdate. Declining the
     * retry finishes when forced or must-update, and opens login otherwise.
     */
    @Override
    public void onDownloadResult(boolean success) {
        if(success)
        {
            downloadDialog.dismiss();
            mProgress = null;
            updateManger.installApk();
            finish();
        }
        else
        {
            downloadDialog.dismiss();
            final ConfirmDialog confirmDialog=new ConfirmDialog(this);
            confirmDialog.setCancelable(true);
            confirmDialog.setLeftBtn(android.R.string.ok);
            confirmDialog.setRigthBtn(android.R.string.no);
            confirmDialog.setText("下载安装包出现错误，是否重试？");
            confirmDialog.setCallback(new ConfirmDialog.DialogCallback(){
                @Override
                public void submit() {
                    startUpdate();
                }
                @Override
                public void cancel() {
                    if(mForce||updateManger.isMustUpdate())
                    {
                        finish();
                    }
                    else
                    {
                        swithLoginPage();
                    }
                }
            });
            confirmDialog.show();
        }
    }
}
