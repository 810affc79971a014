/*
 * Plays one camera full-screen in landscape. A horizontal fling moves between the online cameras
 * of a parent group, and a two-finger pinch resizes the PlayerWidget. onCreate builds camList from
 * the session cameras of the parent extra, sorted and filtered to online ones, and starts at the
 * camera whose Key matches the key extra. Session events arrive through sessionHandler, registered
 * in onResume and removed in onPause, while player states arrive through onPlayerState. Listed
 * failures show a dialog that finishes the activity. Pausing without finishing queues a finish 30
 * seconds later, and onResume cancels it.
 */
package com.renvivo.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.renvivo.client.ui.ConfirmDialog;
import com.renvivo.client31.R;
import com.renvivo.player.OnPlayerWidgetListener;
import com.renvivo.player.PlayerWidget;
import com.renvivo.sdk.RenvivoCamera;
import com.renvivo.sdk.RenvivoSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class TestPlayerActivity extends Activity implements
        OnPlayerWidgetListener, View.OnTouchListener {
    PlayerWidget m_Player;
    /**
     * Holds online cameras only, in sorted order. camIndex indexes this list, and loadVideo wraps
     * the index around both ends.
     */
    ArrayList<RenvivoCamera> camList = new ArrayList<RenvivoCamera>();
    int camIndex = 0;
    private boolean m_bTalking = false;

    /**
     * The session is shared across screens, so a handler added here must be removed, or events
     * keep reaching this activity after it pauses.
     */
    private RenvivoSession mSession = RenvivoSession.shareInstance();

    /**
     * Message code for the delayed finish posted in onPause. It shares sessionHandler with the
     * session event messages.
     */
    private int DELAY_STOP = 256;

    /**
     * Handles both the delayed stop and session events, whose code sits under the "event" key of
     * the message data. A DELAY_STOP message carries no data, so getData yields an empty bundle
     * and the event reads as 0. The switch therefore does nothing after finish().
     */
    private Handler sessionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == DELAY_STOP) {
                finish();
            }

            Bundle data = msg.getData();
            int eEvent = data.getInt("event");

            switch (eEvent) {
            // Event 771 unregisters the handler before showing the exiting error, so no further
            // session events are delivered to this activity.
            case 771:
                mSession.removeHandler(sessionHandler);
                showModelError("网络连接已经中断,请稍候重试!", true);
                break;
            // Event 775 stops playback before showing the exiting error.
            case 775:
                m_Player.StopPlay();
                showModelError("当前时间摄像头已被禁止观看，请在指定时间段访问！", true);
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.getInstance().addActivity(this);
        setContentView(R.layout.test_activity_player);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        String parent = bundle.getString("parent");
        String key = bundle.getString("key");
        // Sorting uses the cameras' natural order. camIndex becomes the position within camList,
        // not within cameras, of the online camera matching key. Example: with online A, B, C and
        // key of B, camIndex is 1. If the match is offline or absent, camIndex stays 0.
        RenvivoCamera[] cameras = mSession.GetCamera(parent);
        if (cameras != null) {
            Arrays.sort(cameras);
            for (RenvivoCamera cam : cameras) {
                if (cam.isOnline) {
                    camList.add(cam);
                    if (cam.Key.compareTo(key) == 0) {
                        camIndex = camList.size() - 1;
                    }
                }
            }
        }
        // With no online camera there is nothing to play, so the activity finishes before
        // initWidget runs.
        if (camList.isEmpty())
        {
            finish();
            return;
        }
        initWidget();
    }

    private boolean isOpen;
    private boolean isPlaying;
    

    /**
     * Wraps camIndex first, so flings past either end cycle around. An index equal to the size
     * becomes 0, and -1 becomes size-1. It then starts the selected camera in automatic network
     * mode.
     */
    private void loadVideo() {
        if (camIndex >= camList.size()) {
            camIndex = 0;
        }
        if (camIndex < 0) {
            camIndex = camList.size() - 1;
        }
        
        showOverlay();
        
        RenvivoCamera cam = camList.get(camIndex);
        isOpen = true;
        isPlaying = false;

        // The AlarmDisplay flag lives in the private "config" preferences and defaults to true
        // when never set.
        boolean bAlaramDisplay = getSharedPreferences("config",
                Context.MODE_PRIVATE).getBoolean("AlarmDisplay", true);

        m_Player.SetCurrentNetwork(PlayerWidget.NETWORK_AUTO);
        m_Player.StartPlayer(cam.Name, cam.Key, this);
        m_Player.EnableAlarm(bAlaramDisplay);
    }

    /**
     * Hit-tests screen coordinates against the view's on-screen rectangle, edges included.
     * Example: a view at (100,50) sized 200x100 contains (300,150) but not (301,150).
     */
    public boolean isViewContains(View view, float px, float py) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        int w = view.getWidth();
        int h = view.getHeight();
        return !(px < x || px > (x + w) || py < y || py > (y + h));
    }

    /**
     * Wires up the overlays, the fling detector and the player. The player gets this activity as
     * its touch listener, so pinch tracking goes through onTouch.
     */
    private void initWidget() {
        mOverlayHeader = findViewById(R.id.player_overlay_header);
        mOverlay = findViewById(R.id.player_overlay);

        mDetector = new GestureDetector(getApplicationContext(),
                new FlingListener());

        m_Player = (PlayerWidget) findViewById(R.id.playerWidget);
        m_Player.setOnPlayerWidgetListener(this);
        m_Player.setOnTouchListener(this);
    }
 
    public void onStop() {
        super.onStop();
    }

    /**
     * Removes any pending delayed finish from onPause, forces full-screen landscape, registers for
     * session events and reloads the current camera. Playback therefore restarts on every resume.
     */
    public void onResume() {
        Log.i("debug", "onResume");
        sessionHandler.removeMessages(DELAY_STOP);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onResume();
        mSession.addHandler(sessionHandler);
        loadVideo();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first back-key event stops playback and finishes. The method returns false
        // without calling super for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            m_Player.StopPlay();
            finish();
        }

        return false;
    }

    /**
     * Stops playback and unregisters from the session.
     */
    public void onPause() {
        if (m_Player != null) {
            m_Player.StopPlay();
        }
        mSession.removeHandler(sessionHandler);
        // If the activity is only being hidden, a finish is queued for 30 seconds later. onResume
        // removes it if the user returns in time.
        if(!isFinishing())
        {
            sessionHandler.sendEmptyMessageDelayed(DELAY_STOP, 30*1000);
        }
        super.onPause();
    }

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    public void onRestoreInstanceState(Bundle bundle) {
    }

    /* -------------------------------------------------------------------- */
    /* Uimanager */
    /* -------------------------------------------------------------------- */

    private final static int OVERLAY_TIMEOUT = 0;
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    private static final int FADE_OUT_INFO = 3;
    private static final int FADE_OUT_BUFFER = 4;

    private View mOverlay;
    private View mOverlayHeader;

    private void showOverlay() {
        showOverlay(OVERLAY_TIMEOUT);
    }

    /**
     * Posts SHOW_PROGRESS at once. A FADE_OUT is scheduled only for a non-zero timeout, replacing
     * any pending one, so the no-argument form with OVERLAY_TIMEOUT 0 schedules no fade.
     */
    private void showOverlay(int timeout) {
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
        Message msg = mHandler.obtainMessage(FADE_OUT);
        if (timeout != 0) {
            mHandler.removeMessages(FADE_OUT);
            mHandler.sendMessageDelayed(msg, timeout);
        }
    }

    private void showInfo(String text) {
    	mHandler.removeMessages(FADE_OUT_INFO);
    }

    /**
     * Queues FADE_OUT_INFO after delay milliseconds. The no-argument form queues it at once, and
     * showInfo removes any still pending.
     */
    private void hideInfo(int delay) {
        mHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, delay);
    }

    private void hideInfo() {
        hideInfo(0);
    }

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            default:
                return;
            }
        }
    };

    /**
     * Finishes the activity on command states 771, 775 and 776. Every other state is ignored.
     */
    public void onCommandState(int state, int error) {
        switch (state) {

        case 771:
        case 775:
        case 776:
            finish();
            break;
        }
    }

    /**
     * Renders camera rows from maps keyed by "name". The row at camIndex is orange and the others
     * are white. getItem returns the position itself rather than the map.
     */
    @SuppressLint("ResourceAsColor")
    public class CameraListAdapter extends SimpleAdapter {
        private List<HashMap<String, Object>> data;

        public CameraListAdapter(Context context,
                List<HashMap<String, Object>> data, int resource,
                String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a row only when no recycled view is offered. The TextView is cached in a
            // ViewHolder tag so reuse skips findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(TestPlayerActivity.this)
                        .inflate(R.layout.layout_cam_item, null);
                holder.tv = (TextView) convertView
                        .findViewById(R.id.item_child_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (position == camIndex) {
                holder.tv.setTextColor(Color.rgb(222, 133, 74));
            } else {
                holder.tv.setTextColor(Color.rgb(255, 255, 255));
            }

            holder.tv.setText(data.get(position).get("name").toString());
            return convertView;
        }

    }

    class ViewHolder {
        private TextView tv;
    }


    private GestureDetector mDetector;

    long start = 0l;
    float textSize = 0.0f;
    /**
     * Tracks fingers down. ACTION_DOWN sets 1, each extra pointer adds 1, each pointer lift
     * subtracts 1, and ACTION_UP resets to 0. Pinch zoom runs only at 2 or more.
     */
    private int mode = 0;// 初始状态
    float oldDist;

    /**
     * Consumes every touch on the player by returning true. While two or more fingers move, it
     * zooms only when the distance has changed by more than 1 pixel from the stored base, then
     * moves the base. Example: oldDist 100 and newDist 120 give ratio 1.2. The base moves even
     * when zoom skips the resize inside its 200 ms window.
     */
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            mode = 1;
            break;
        case MotionEvent.ACTION_UP:
            mode = 0;
            break;
        case MotionEvent.ACTION_POINTER_UP:
            mode -= 1;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            oldDist = spacing(event);
            mode += 1;
            break;
        case MotionEvent.ACTION_MOVE:
            if (mode >= 2) {
                float newDist = spacing(event);
                if (newDist > oldDist + 1) {
                    float ratio = newDist / oldDist;

                    oldDist = newDist;
                    zoom(ratio);
                }
                if (newDist < oldDist - 1) {
                    float ratio = newDist / oldDist;
                    oldDist = newDist;

                    zoom(ratio);
                }
            }
            break;
        }
        return true;
    }

    // 获取两根手指间距离
    private float spacing(MotionEvent event) {
        // Only pointer indices 0 and 1 are measured, so a third finger does not affect the
        // distance.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Resizes at most once per 200 ms. It scales the current width and height by ratio and
     * truncates to int, so 800x450 at ratio 1.2 becomes 960x540.
     */
    private void zoom(float ratio) {
        if (System.currentTimeMillis() - start >= 200) {
            start = System.currentTimeMillis();
            ViewGroup.LayoutParams plp = m_Player.getLayoutParams();
            int w = (int) (m_Player.getWidth() * ratio);
            int h = (int) (m_Player.getHeight() * ratio);
            plp.width = w;
            plp.height = h;
            m_Player.setLayoutParams(plp);
            m_Player.invalidate();
        }
    }

    /**
     * Touches that reach the activity itself are passed to the fling detector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return mDetector.onTouchEvent(event);
    }

    /**
     * Horizontal swipes longer than 200 pixels switch cameras. A rightward swipe (positive diffX)
     * goes to the previous camera and a leftward one to the next, with loadVideo wrapping the
     * index. Shorter swipes return false as unhandled.
     */
    private class FlingListener extends GestureDetector.SimpleOnGestureListener {
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            boolean flag = true;
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();

            if (diffX > 200) {

                camIndex--;
                m_Player.StopPlay();
                loadVideo();

            } else if (diffX < -200) {
                camIndex++;
                m_Player.StopPlay();
                loadVideo();
            } else {
                flag = false;
            }

            return flag;
        }
    }

    /**
     * State 260 hides the info and marks playing. State 266 marks closed and maps errors 513, 514,
     * 515 and 767 to exiting error dialogs. Any other error on 266 leaves the activity open with
     * no message.
     */
    @Override
    public void onPlayerState(int eState, int error) {

        switch (eState) {
        case 257:
            showInfo("正在连接...");
            break;
        case 258:
            showInfo("正在打开...");
            break;
        case 267:
            showInfo("正在登录...");
            break;
        case 260:
            hideInfo();
            isPlaying = true;
            break;
        case 263:
            showInfo("正在重连...");
            break;
        case 266:

            isOpen = false;
            switch (error) {
            case 513: {
                showModelError("网络连接失败，请稍后重试！", true);
            }
                break;
            case 515: {
                showModelError("摄像头当前离线或者网络不可用，请稍后重试！",true);
            }
                break;
            case 514: {
                showModelError("用户校验失败，请稍后重试！", true);
            }
                break;
            case 767: {
                showModelError("播放时出现错误，请稍后重试！", true);
            }
                break;
            default:
                break;
            }
            
            break;
        }
    }

    /**
     * Shows a single-button dialog. When exit is true, either callback finishes the activity.
     * Otherwise the callbacks do nothing.
     */
    private void showModelError(String msg,final boolean exit)
    {
        final ConfirmDialog confirmDialog = new ConfirmDialog(TestPlayerActivity.this);
        confirmDialog.setCancelable(true);
        confirmDialog.setLeftBtn(android.R.string.ok);
        confirmDialog.setRightBtnEnable(false);
        confirmDialog.setText(msg);
        confirmDialog.setCallback(new ConfirmDialog.DialogCallback() {
            @Override
            public void submit() {
                if(exit)
                    finish();
            }

            @Override
            public void cancel() {
                if(exit)
                finish();
            }
        });
        confirmDialog.show();
    }

}
