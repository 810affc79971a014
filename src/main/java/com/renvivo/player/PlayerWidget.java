/*
 * Shows video from a RenvivoPlayer on a SurfaceView and lets the user drag and pinch-zoom it. A
 * player is created for the shared session at construction, and again on reattach. Attaching
 * registers the surface callback and the player and session handlers, which forward events to the
 * listener; detaching stops everything and releases the player. The surface is handed to the
 * player in surfaceChanged and taken back in surfaceDestroyed. Player event 260 reads the display
 * size through init, which queues a resize on mHandler; changeSurfaceSize then sets the layout
 * size from the render mode. Zoom and drag use that display size as their base.
 */
package com.renvivo.player;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.renvivo.sdk.RenvivoPlayer;
import com.renvivo.sdk.RenvivoSession;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * SurfaceView that shows RenvivoPlayer video and handles its own drag and pinch-zoom.
 */
public class PlayerWidget extends SurfaceView implements View.OnTouchListener {
	/**
	 * Render modes: passed to mPlayerCore.SetRenderMode and used by changeSurfaceSize to pick the
	 * sizing rule.
	 */
	public static final int SURFACE_FILL = 0;
	public static final int SURFACE_BEST_FIT = 1;
	public static final int SURFACE_ORIGINAL = 2;
	public static final int SURFACE_4_3 = 3;
	public static final int SURFACE_FIT_HORIZONTAL = 4;
	public static final int SURFACE_FIT_VERTICAL = 5;
	public static final int SURFACE_16_9 = 6;
	/**
	 * Network choices; only NETWORK_AUTO makes SetCurrentNetwork push a detected mode to the
	 * player.
	 */
	public static final int NETWORK_AUTO = 0;
	public static final int NETWORK_2G = 1;
	public static final int NETWORK_3G = 2;
	public static final int NETWORK_WIFI = 3;
	/**
	 * True between StartPlayer and StopPlay, so Stop runs at most once per start.
	 */
	private boolean m_bPlaying = false;

	/**
	 * Current render mode, one of the SURFACE_ values; starts at SURFACE_FILL.
	 */
	private int mCurrentSize = 0;
	private OnPlayerWidgetListener listener = null;

	/**
	 * Returned by GetNetworkMode when there is no active network or the mobile subtype is not
	 * listed.
	 */
	private int NETWORK_UNKOWN = -1;
	private int currentNetwork = NETWORK_AUTO;

	/**
	 * Shared session; its id is given to every player this view creates.
	 */
	private RenvivoSession mSession = RenvivoSession.shareInstance();
	public RenvivoPlayer mPlayerCore = null;

	/**
	 * Session events, registered on attach; the bundle's "event" and "param" go to onCommandState.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if(listener != null) {
				listener.onCommandState(msg.getData().getInt("event"), msg.getData().getInt("param"));		
			}

		}
	};

	/**
	 * Acts only when the value changes; choosing AUTO sends the detected mode, while other values
	 * are only stored.
	 */
	public void SetCurrentNetwork(int cur) {
		if (currentNetwork != cur) {
			currentNetwork = cur;
			if (currentNetwork == NETWORK_AUTO) {
				mPlayerCore.SetBitRateMode(GetNetworkMode());
			}
		}
	}

	public int GetCurrentNetwork() {
		return currentNetwork;
	}

	/**
	 * Wi-Fi gives NETWORK_WIFI; for mobile, the subtype is matched against the groups below, and
	 * unlisted subtypes stay at -1.
	 */
	int GetNetworkMode() {
		int nNetWorkMode = NETWORK_UNKOWN;
		ConnectivityManager connectMgr = (ConnectivityManager) getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectMgr.getActiveNetworkInfo();
		if (info == null) {
			return nNetWorkMode;
		}

		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			nNetWorkMode = NETWORK_WIFI;
		} else {
			switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
				nNetWorkMode = NETWORK_2G;
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				nNetWorkMode = NETWORK_3G;
				break;
			// These subtypes also yield NETWORK_3G; for example, an LTE connection returns
			// NETWORK_3G.
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				nNetWorkMode = NETWORK_3G;
				break;
			}
		}

		return nNetWorkMode;
	}

	public void setOnPlayerWidgetListener(OnPlayerWidgetListener listener) {
		this.listener = listener;

	}

	public int GetRenderMode() {		
		return mCurrentSize;
	}

	/**
	 * The layout is not resized here; changeSurfaceSize reads the stored mode on the next resize.
	 */
	public void SetRenderMode(int dSize) {
		mCurrentSize = dSize;
		mPlayerCore.SetRenderMode(mCurrentSize);
	}

	public void finalize() throws Throwable {
		mPlayerCore = null;
		super.finalize();
	}

	/**
	 * The event handlers are removed first so no events arrive during teardown. The superclass
	 * teardown, which destroys the surface, runs while the player still exists. Afterwards
	 * mPlayerCore is null until onAttachedToWindow makes a new one, and the player methods below
	 * cannot be called.
	 */
	protected void onDetachedFromWindow() {
		mPlayerCore.removeHandler(eventHandler);
		mSession.removeHandler(handler);

		// Talk stops before play; StopPlay does nothing unless a play is running.
		StopTalk();
		StopPlay();
		super.onDetachedFromWindow();
		try {
			// Any Throwable is only printed, so mPlayerCore is still cleared below.
			mPlayerCore.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		mPlayerCore = null;
	}

	public PlayerWidget(Context context) {

		super(context);

		// Each constructor creates a player at once, so player calls work before the view is
		// attached.
		mPlayerCore = new RenvivoPlayer(mSession.GetSessionId(), context);
	}

	public PlayerWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPlayerCore = new RenvivoPlayer(mSession.GetSessionId(), context);
	}

	public PlayerWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPlayerCore = new RenvivoPlayer(mSession.GetSessionId(), context);

	}

	// ///////life cycle//////////

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// attached again after a detach: the old player was released
		if (mPlayerCore == null) {
			mPlayerCore = new RenvivoPlayer(mSession.GetSessionId(), getContext());
		}
		// Sets up the holder and touch handling on every attach.
		initVideoView();
		// Paired with the removeHandler calls in onDetachedFromWindow.
		mPlayerCore.addHandler(eventHandler);
		mSession.addHandler(handler);
	}
	/**
	 * Forwards "event" and "wparam" to onPlayerState before reacting; event 260 clears the
	 * background and starts sizing.
	 */
	private final Handler eventHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(listener != null) {
			listener.onPlayerState(msg.getData().getInt("event"), msg.getData().getInt("wparam"));
			}
			switch (msg.getData().getInt("event")){
			case 260:
                setBackgroundDrawable(null);
				// Reads the display size and queues a resize through mHandler.
				init();
				break;
			}
		}
	};

	private SurfaceHolder mSurfaceHolder;

	// /////private//////////////

	private void initVideoView() {

		mSurfaceHolder = getHolder();
		// The surface callback drives attaching and detaching the player; this view is its own
		// touch listener.
		mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
		mSurfaceHolder.addCallback(mSurfaceCallback);

		setOnTouchListener(this);

	}

	private void changeSurfaceSize() {
		// get screen size
		int dw = ((WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		// The full display is the box the video is fitted into.
		int dh = ((WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
		
		changeSurfaceSize(dw, dh);

	}

	private void changeSurfaceSize(int dw, int dh) {
		// sanity check
		if (mVideoWidth == 0 || mVideoHeight == 0) {
			return;
		}

		double ar = (double) mVideoWidth / (double) mVideoHeight;
		double dar = (double) dw / (double) dh;

		int width = dw;
		int height = dh;

		switch (mCurrentSize) {
		// Letterbox: keep the side the box limits. With a 1280x720 video (ar 1.78) in a 1080x1920
		// box (dar 0.56), dar < ar, so the height becomes 1080/1.78 = 607 and the width stays
		// 1080.
		case SURFACE_BEST_FIT:
			if (dar < ar) {
				height = (int) ((double) dw / ar);
			} else {
				width = (int) ((double) dh * ar);
			}
			break;
		// Keeps the box width and derives the height; FIT_VERTICAL does the reverse.
		case SURFACE_FIT_HORIZONTAL:
			height = (int) ((double) dw / ar);
			break;
		case SURFACE_FIT_VERTICAL:
			width = (int) ((double) dh * ar);
			break;
		case SURFACE_ORIGINAL:
			height = mVideoHeight;
			width = mVideoWidth;
			break;
		case SURFACE_FILL:
			break;
		case SURFACE_16_9:
			ar = 16.0 / 9.0;
			if (dar < ar) {
				height = (int) ((double) dw / ar);
			} else {
				width = (int) ((double) dh * ar);
			}
			break;
		case SURFACE_4_3:
			// Same letterbox with a fixed ratio: in a 1920x1080 box, dar 1.78 is not below 1.33,
			// so the width becomes 1080*4/3 = 1440.
			ar = 4.0 / 3.0;
			if (dar < ar) {
				height = (int) ((double) dw / ar);
			} else {
				width = (int) ((double) dh * ar);
			}
			break;
		}

		// The surface buffer stays at the video size while the view's layout size changes, so the
		// system scales the buffer into the view. getLayoutParams must return params, so this runs
		// only once the view is in a layout.
		mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.width = width;
		lp.height = height;

		setLayoutParams(lp);
		invalidate();
	}

	/**
	 * Stores the size as the video size and posts SURFACE_SIZE so the resize runs on mHandler's
	 * thread. init passes the display size here.
	 */
	public void setSurfaceSize(int width, int height) {
		mVideoHeight = height;
		mVideoWidth = width;
		Message msg = mHandler.obtainMessage(SURFACE_SIZE);
		mHandler.sendMessage(msg);
	}

	private int mVideoHeight;

	private int mVideoWidth;

	private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {

		public void surfaceCreated(SurfaceHolder holder) {

		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {

			// The surface is attached only while no drag or zoom is under way.
			if (mStatus == NONE) {
				mPlayerCore.attachSurface(holder.getSurface());
				Log.e(getClass().getName(), "surfaceChanged");
			}

			// init
			if (mSurfaceWidth <= mSurfaceWidthInit) {
				setX(0);
				setY(0);
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			mPlayerCore.detachSurface();
		}
	};

	private static final int SURFACE_SIZE = 1;

	/**
	 * Created on the thread that builds the view, so queued resizes run on that thread's looper.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SURFACE_SIZE:
				changeSurfaceSize();
				break;
			}
		}
	};

	/**
	 * Applies the stored render mode before starting, then passes cameraKey before cameraName and
	 * keeps the screen on while playing.
	 */
	public void StartPlayer(String cameraName, String cameraKey, Object listener)
    {
		mPlayerCore.SetRenderMode(mCurrentSize);		
		// Also here: the activities start playing in onResume, before onAttachedToWindow.
		mPlayerCore.addHandler(eventHandler);
		mPlayerCore.Start(cameraKey, cameraName);
		this.setKeepScreenOn(true);
		m_bPlaying = true;
	}

	public void StopPlay() {
		if (m_bPlaying) {
			m_bPlaying = false;
			this.setKeepScreenOn(false);

			mPlayerCore.Stop();
		}
	}

	public void StartTalk() {

		mPlayerCore.StartTalk();
	}

	public void StopTalk() {
		mPlayerCore.StopTalk();
	}

	public void PtzCommand(int nCmd) {
		// The second PTZ argument is always 0.
		mPlayerCore.Ptz(nCmd, 0);
	}

	public boolean isAudioEnable() {
		return mPlayerCore.isAudioEnable();
	}

	public boolean isAudio() {
		return mPlayerCore.hasAudio();
	}

	public void EnableAudio(boolean b) {

		mPlayerCore.SetAudioEnable(b);
	}

	public void EnableAlarm(boolean b) {
		mPlayerCore.EnableAlarm(b);

	}

	/**
	 * Saves to a Renvivo folder under public Pictures, named with a yyyyMMddHHmmss timestamp plus
	 * .jpg; two shots in the same second get the same name. Returns null if the folder can't be
	 * made or SnappicEx fails.
	 */
	public String saveScreenshotEx() {
		File parentFile = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"Renvivo");
		if (!parentFile.exists() && !parentFile.mkdirs()) {

			return null;
		}
		

		SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmmss");
		String curTime = dateformat.format(new Date());

		String fname = parentFile.getAbsolutePath() + File.separator + curTime
				+ ".jpg";

		boolean ok = mPlayerCore.SnappicEx(fname);
		if (!ok) {
			fname = null;
		}
		return fname;

	}

	/**
	 * Passes only the folder path ending in a separator, and returns Snappic's result; returns
	 * false if the folder can't be made.
	 */
	public boolean saveScreenshot() {
		File parentFile = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"Renvivo");
		if (!parentFile.exists() && !parentFile.mkdirs()) {

			return false;
		}
		String fname = parentFile.getAbsolutePath() + File.separator
				+ "";

		return mPlayerCore.Snappic(fname);

	}

	/**
	 * Current zoomed size and the display size it started from; all four stay zero until init runs
	 * on event 260.
	 */
	int mSurfaceWidth;
	int mSurfaceHeight;
	int mSurfaceWidthInit;
	int mSurfaceHeightInit;

	/**
	 * Resets the zoom to the display size and resizes the view to it.
	 */
	private void init() {
		mSurfaceWidthInit = ((WindowManager) getContext()
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getWidth();
		mSurfaceHeightInit = ((WindowManager) getContext()
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getHeight();
		mSurfaceWidth = mSurfaceWidthInit;
		mSurfaceHeight = mSurfaceHeightInit;
		setSurfaceSize(mSurfaceWidth, mSurfaceHeight);
	}

	// 缩放的标志字段
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	/**
	 * Set by onTouch: DRAG on the first finger, ZOOM on the second, NONE when any finger lifts.
	 */
	private int mStatus = NONE;

	private long mStartPressTime = 0;

	/**
	 * The last touch point, and the last distance between two fingers, are the bases for the next
	 * drag or zoom step.
	 */
	private PointF mStartPoint = new PointF();
	private float mStartDistance = 0;

	/**
	 * Moves by the change since the last event, clamped so the view's left and top stay at or
	 * below 0 and its right and bottom edges reach the display's. With width 2160, display width
	 * 1080, x -1000 and a delta of -200: -1200+2160 = 960 < 1080, so x = -1080. The lock is the
	 * class, so it is shared by every instance.
	 */
	private void dragAction(MotionEvent event) {
		synchronized (PlayerWidget.class) {
			PointF curPoint = new PointF();
			curPoint.set(event.getX(), event.getY());
			int distanceX = (int) curPoint.x - (int) mStartPoint.x;
			int distanceY = (int) curPoint.y - (int) mStartPoint.y;
			mStartPoint = curPoint;
			float x = getX();
			float y = getY();
			if (x + distanceX >= 0) {
				x = 0;
			} else if (x + distanceX + mSurfaceWidth < mSurfaceWidthInit) {
				x = mSurfaceWidthInit - mSurfaceWidth;
			} else {
				x = x + distanceX;
			}
			setX(x);
			if (y + distanceY >= 0) {
				y = 0;
			} else if (y + distanceY + mSurfaceHeight < mSurfaceHeightInit) {
				y = mSurfaceHeightInit - mSurfaceHeight;
			} else {
				y = y + distanceY;
			}
			setY(y);
		}
	}

	/**
	 * Scales by the ratio of the new to the old finger distance and caps at 8 times the display
	 * width (integer division). The height follows the display's ratio, and the display size is
	 * the floor. Display 1080x1920, width 1080, distance 200→300: scale 1.5, width 1620, height
	 * 1620*1920/1080 = 2880.
	 */
	private void zoomAcition(MotionEvent event) {
		synchronized (PlayerWidget.class) {

			float newDist = spacing(event);// 滑动后的两点距离
			float scale = newDist / mStartDistance;// 滑动前后的距离比
			mStartDistance = newDist;
			mSurfaceWidth = (int) (mSurfaceWidth * scale);
			if (mSurfaceWidth / mSurfaceWidthInit >= 8) {
				mSurfaceWidth = mSurfaceWidthInit * 8;
			}
			mSurfaceHeight = mSurfaceWidth * mSurfaceHeightInit
					/ mSurfaceWidthInit;
			if (mSurfaceWidth < mSurfaceWidthInit) {
				mSurfaceWidth = mSurfaceWidthInit;
			}
			if (mSurfaceHeight < mSurfaceHeightInit) {
				mSurfaceHeight = mSurfaceHeightInit;
			}
			changeSurfaceSize(mSurfaceWidth, mSurfaceHeight);

		}
	}

	/**
	 * Distance between the first two pointers; the event must hold at least two.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			mStartPoint.set(event.getX(), event.getY());

			mStatus = DRAG;
			mStartPressTime = System.currentTimeMillis();

			break;

		// 非主要的手指抬起时
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any second finger ends the gesture; the remaining finger does not drag until
			// a new press.
			mStatus = NONE;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// The baseline distance for the first zoom step.
			mStartDistance = spacing(event);
			mStatus = ZOOM;

			break;

		// 主要的手指抬起时
		case MotionEvent.ACTION_UP:

			mStatus = NONE;

			break;

		case MotionEvent.ACTION_MOVE:
			// After a second finger goes down, the state is ZOOM, so moves go to zoom; a single
			// pointer outside DRAG is ignored. Requiring mSurfaceWidthInit > 0 keeps zoomAcition's
			// integer division by mSurfaceWidthInit away from zero.
			if (mStatus == DRAG) {

				dragAction(event);
			} else if (event.getPointerCount() == 1) {
			} else if (ZOOM == mStatus && mSurfaceWidthInit > 0) { // the sizes come with state 260
				zoomAcition(event);
			}

			break;

		}

		return true;
	}
}
