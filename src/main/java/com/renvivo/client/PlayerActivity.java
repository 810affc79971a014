/*
 * Shows live video from one camera of a group in a full-screen landscape screen and lets the user
 * step through the group's online cameras. onCreate builds a sorted list of online cameras and
 * wires the controls; each onResume registers the session handler and calls loadVideo, which
 * starts the PlayerWidget on camList[camIndex], and onPause stops it again. Player progress comes
 * back through onPlayerState, which enables the controls once playback runs and shows a closing
 * dialog on failure, while session events reach sessionHandler. Three lazily built popups (PTZ,
 * settings, camera list) exclude each other: opening one dismisses the others, and each dismissal
 * unchecks its toggle button.
 */
package com.renvivo.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.renvivo.client.ui.ConfirmDialog;
import com.renvivo.client31.R;
import com.renvivo.player.OnPlayerWidgetListener;
import com.renvivo.player.PlayerWidget;
import com.renvivo.sdk.RenvivoCamera;
import com.renvivo.sdk.RenvivoPlayer;
import com.renvivo.sdk.RenvivoSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the PlayerWidget's listener, registered in initWidget and also passed to StartPlayer, so
 * player and command states arrive in onPlayerState and onCommandState.
 */
public class PlayerActivity extends Activity implements OnPlayerWidgetListener {
	PlayerWidget m_Player;
	/**
	 * Both values are recomputed each time a popup is toggled, from a 10dp padding and the width
	 * of a toolbar button, and only feed the popup offsets.
	 */
	private int m_padding = 10;
	private int m_buttonWidth = 10;
	private View mOverlayHeader;
	private View mOverlay;
	private Button m_btnAudio;
	private Button m_btnScreenshot;
	private Button m_btnPlayPause;
	private Button m_btnReturn;
	private Button m_btnTalk;
	private Button m_btnNext;
	private Button m_btnPrev;
	private ToggleButton m_btnSetting;
	private ToggleButton m_btnCamList;
	private ToggleButton m_btnPtz;
	private ProgressBar m_progressInfo;
	/**
	 * Used as a timeout in milliseconds, not as a message code; its value of 0 means showOverlay
	 * posts no delayed FADE_OUT.
	 */
	private static final int OVERLAY_TIMEOUT = 0;
	/**
	 * Message codes for mHandler; FADE_OUT and FADE_OUT_INFO are the ones it acts on.
	 */
	private static final int FADE_OUT = 1;
	private static final int SHOW_PROGRESS = 2;
	private static final int FADE_OUT_INFO = 3;
	private static final int FADE_OUT_BUFFER = 4;
	
	/**
	 * Built in initWidget; onTouchEvent feeds it first so a horizontal fling switches camera
	 * before any tap handling.
	 */
	private GestureDetector mDetector;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.getInstance().addActivity(this);
		this.setContentView(R.layout.activity_player);
	
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// parent selects the camera group from the session and key names the camera to open first;
		// if no online camera's Key matches, camIndex stays 0.
		String parent = extras.getString("parent");
		String key = extras.getString("key");
		RenvivoCamera[] cameras = mSession.GetCamera(parent);
		if( null != cameras ){
			// Sort before filtering so that camList, camIndex and the list popup positions all
			// follow RenvivoCamera's natural ordering.
			Arrays.sort(cameras);
			// Offline cameras are skipped, so camIndex counts online cameras only: sorted [A
			// offline, B online, C online with the key] gives camList [B, C] and camIndex 1.
			for( RenvivoCamera p : cameras ){
				if( p.isOnline ){
					camList.add(p);
					if( p.Key.compareTo(key) == 0 )	
						camIndex = camList.size() - 1;
				}
			}
			// Views and listeners are bound here once, before the first onResume calls loadVideo.
			initWidget();
		}
		if( camList.isEmpty() ){
			// finish() called from onCreate skips onResume, so loadVideo never runs without
			// initWidget or an online camera.
			finish();
		}
	}
	
	/**
	 * Filled only in onCreate, so the positions in the camera-list popup stay valid for the
	 * activity's life; camIndex may sit one step out of range until loadVideo wraps it.
	 */
	ArrayList<RenvivoCamera> camList = new ArrayList<RenvivoCamera>();
	int camIndex = 0;
	
	private void loadVideo(){	/** 加载视频 */
		// Next, previous and fling move camIndex by one step before calling here, so one step of
		// wrap is enough: with 3 cameras, 2+1 becomes 0 and 0-1 becomes 2. onCreate finishes when
		// camList is empty, so it holds at least one camera here.
		if( camIndex >= camList.size() )
			camIndex = 0;
		if( camIndex < 0 )
			camIndex = camList.size() - 1;
		// The controls are shown while the new stream connects; hideOverlay cannot hide them until
		// state 260 sets isPlaying.
		showOverlay();
		RenvivoCamera cam = camList.get(camIndex);
		TextView infoText = (TextView) findViewById(R.id.player_title_info);
		// These stay disabled until onPlayerState reports state 260, which enables them again for
		// the new camera.
		m_btnAudio.setEnabled(false);
		m_btnTalk.setEnabled(false);
		m_btnPtz.setEnabled(false);
		m_btnScreenshot.setEnabled(false);
		infoText.setText(String.format("%s", cam.Name));
		
		// isOpen marks a stream requested or running; isPlaying stays false until the player
		// reports it is running, which also keeps the overlay up.
		isOpen = true;
		isPlaying = false;
		SharedPreferences settings = getSharedPreferences("config",MODE_PRIVATE); 
		// Alarm display follows the AlarmDisplay entry of the private config preferences, on when
		// the entry is unset.
		boolean bAlaramDisplay = settings.getBoolean("AlarmDisplay", true);
		// Every camera starts on network index 0, whatever was picked in the settings popup for
		// the previous one; the popup, once built, is set back to match.
		m_Player.SetCurrentNetwork(PlayerWidget.NETWORK_AUTO);
		if (m_PopSetting != null)
			((RadioButton) ((RadioGroup) m_PopSetting.getContentView().findViewById(R.id.radioGroupBandWidth)).getChildAt(0)).setChecked(true);
		// This activity is passed as the listener, so state changes for this camera arrive in
		// onPlayerState.
		m_Player.StartPlayer(cam.Name, cam.Key, this);
		m_Player.EnableAlarm(bAlaramDisplay);
		// The play/pause handler decides by isOpen, not by the icon set here.
		m_btnPlayPause.setBackgroundResource(R.drawable.selector_btn_pause);
	}

	
	/**
	 * Set true only when the player confirms talk (state 268, param 1) and false when it ends or
	 * the user stops it; it decides whether the talk button starts or stops talking.
	 */
	private boolean m_bTalking = false;
	
	private void setTalkState(boolean b){
		m_bTalking = b;
		if(m_bTalking){
			m_btnTalk.setBackgroundResource(R.drawable.selector_btn_talk_active);
		}
		else{
			m_btnTalk.setBackgroundResource(R.drawable.selector_btn_talk);
		}
		// The audio button is re-synced from the player's own flags on every talk change.
		m_btnAudio.setEnabled(m_Player.isAudio());
		m_btnAudio.setSelected(m_Player.isAudioEnable());
	}
	
	/**
	 * Plays the system camera-click sound unless the notification stream volume is 0; nothing
	 * plays if create returns null, and the MediaPlayer releases itself when the sound completes.
	 */
	public void shootSound(){
	      AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
	      int volume = audioManager.getStreamVolume( AudioManager.STREAM_NOTIFICATION);
	      if (volume != 0)
	      {
	         MediaPlayer shootMP = MediaPlayer.create(getBaseContext(), Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
	         if (shootMP!= null) {
	            shootMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	               public void onCompletion(MediaPlayer mp) {
	                  mp.release();
	               }
	            });
	            shootMP.start();
	         }
	      }
	}
	
	private boolean isOpen;
	private boolean isPlaying;
	/**
	 * Cached overlay visibility; onTouchEvent re-reads it from mOverlay before deciding to show or
	 * hide.
	 */
	private boolean mShowing = true;
	
	/** 判断坐标是否落在某view范围内 */
	public boolean isViewContains(View view, float rx, float ry) {
		int[] l = new int[2];
		view.getLocationOnScreen(l);
		int x = l[0];
		int y = l[1];
		int w = view.getWidth();
		int h = view.getHeight();

		if (rx < x || rx > x + w || ry < y || ry > y + h) {
			return false;
		}
		return true;
	}
	
	/**
	 * Looks up the controls and attaches their listeners; m_Player is bound at the end, before any
	 * click can reach the handlers that use it.
	 */
	private  void initWidget(){
		m_btnCamList = (ToggleButton) findViewById(R.id.btn_list);
		m_btnSetting = (ToggleButton) findViewById(R.id.btn_setting);
		m_btnPtz = (ToggleButton) findViewById(R.id.btn_ptz);
		m_btnPlayPause = (Button) findViewById(R.id.btn_playpause);
		m_btnReturn = (Button) findViewById(R.id.btn_return);
		m_btnNext = (Button) findViewById(R.id.btn_next);
		m_btnPrev = (Button) findViewById(R.id.btn_prev);
		mInfo = (TextView) findViewById(R.id.player_overlay_info);
		mOverlayHeader = findViewById(R.id.player_overlay_header);
		mOverlay = findViewById(R.id.player_overlay);

		m_btnAudio = (Button) findViewById(R.id.btn_audio);
		m_btnScreenshot = (Button) findViewById(R.id.btn_screenshots);

		m_progressInfo = (ProgressBar) findViewById(R.id.player_overlay_progressBar);
		
		mDetector = new GestureDetector(getApplicationContext(),new FlingListener());
		// Audio stays disabled until playback starts and the player reports audio.
		m_btnAudio.setEnabled(false);
		m_btnScreenshot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Bit 0x20 of the session right mask must be set before a screenshot is tried; the
				// success message shows only when a stream is open and saveScreenshot returns
				// true.
				int right  = mSession.GetRightMask();
				String msg = "保存照片失败.";
				if(((right & 0x20) == 0)){
					msg = "你当前没有权限截图！";
					showToask(msg);
				}
				else{
					if (isOpen
							&& m_Player.saveScreenshot()) {
						msg = "成功保存照片.";
					}
					showToask(msg);
				}
			}
		});
		m_btnAudio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles from the player's audio state rather than the button's, then mirrors the
				// result in the selected state.
				if (m_Player
						.isAudioEnable()) {
					m_Player.EnableAudio(false);
					m_btnAudio.setSelected(false);
				} else {
					m_Player.EnableAudio(true);
					m_btnAudio.setSelected(true);
				}
			}
		});
		
		m_btnPlayPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stopping keeps camIndex, so the next press calls loadVideo on the same camera.
				if(isOpen){
					m_Player.StopPlay();
					isOpen = false;
					m_btnPlayPause.setBackgroundResource(R.drawable.selector_btn_play);
				}
				else{
					loadVideo();
				}
		    }
		 });
		
		m_btnTalk = (Button) findViewById(R.id.btn_talk);
		m_btnTalk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Bit 0x04 gates talk. Starting only shows a pending toast and m_bTalking turns
				// true when onPlayerState confirms, while stopping clears it at once.
				int rightMask = mSession.GetRightMask();
				if ((rightMask & 0x04) == 0) {
					showToask("你当前没有权限语音对讲！");
				} else if (!m_bTalking) {
					showToask("申请通话中...");
					m_Player.StartTalk();
				} else {
					setTalkState(false);
					m_Player.StopTalk();
				}
			}
		});
		
		m_btnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The index moves first and loadVideo wraps it, so Next on the last camera returns
				// to the first.
				camIndex++;
				m_Player.StopPlay();
				loadVideo();
			}
		});
		
		m_btnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Prev on the first camera gives -1, which loadVideo turns into the last index.
				camIndex--;
				m_Player.StopPlay();
				loadVideo();
			}
		});
		
		m_btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		m_btnPtz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int right  = mSession.GetRightMask();
				// Bit 0x02 of the right mask gates the PTZ popup.
				if((right & 0x02) == 0){
					showToask("你当前没有权限操作云台！");
				}
				else{
				switchPtz();
				}
			}
		});

		m_btnCamList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchCamList();
			}
		});

        m_btnSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchSetting();
			}
		});
		m_Player = (PlayerWidget) findViewById(R.id.playerWidget);
		m_Player.setOnPlayerWidgetListener(this);
    }
	
	
	/**
	 * Rounds to nearest by adding 0.5 before truncating: 15px at density 2.0 gives 7.5 + 0.5 = 8.
	 */
	public int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 根据手机的分辨率从dp 的单位 转成为px
	 */
	public int dip2px(Context context, float dpValue) {
		// Same rounding the other way: 10dp at density 1.5 gives 15.5, truncated to 15.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
    private PopupWindow m_PopPtz;
	/**
	 * Builds the PTZ popup on first use, then toggles it on each call. It is placed from the
	 * bottom-right of the main view: with m_padding 20 and a 60px play button it sits 40px from
	 * the right and 40 + 60 - 11 = 89px from the bottom.
	 */
	private void switchPtz(){
		// Sizes here come from the play button, while the other two popups measure the camera-list
		// button.
		m_buttonWidth = m_btnPlayPause.getWidth();
		m_padding = dip2px(this, 10);
		if (m_PopPtz == null) {
			View linearpop;
			// If inflating or creating the popup throws, m_PopPtz stays null and the next click
			// tries again.
			try {
				linearpop = LinearLayout.inflate(this, R.layout.ptz_menu, null);
				m_PopPtz = new PopupWindow(linearpop, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			/** 点击返回键，PopupWindow自动消失 */
			m_PopPtz.setBackgroundDrawable(new BitmapDrawable());
			// Each direction sends its start code on press and its stop code on release, so the
			// camera moves only while the button is held; returning false leaves the button's own
			// touch handling in place.
			m_PopPtz.getContentView().findViewById(R.id.btn_right).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						m_Player.PtzCommand(RenvivoPlayer.PtzCode.ptzRightStop.ordinal());
					}
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						m_Player.PtzCommand(RenvivoPlayer.PtzCode.ptzRight.ordinal());
					}
					return false;
				}
			});
			m_PopPtz.getContentView().findViewById(R.id.btn_left).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						m_Player.PtzCommand(RenvivoPlayer.PtzCode.ptzLeftStop.ordinal());
					}
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						m_Player.PtzCommand(RenvivoPlayer.PtzCode.ptzLeft.ordinal());
					}
					return false;
				}
			});
			m_PopPtz.getContentView().findViewById(R.id.btn_up).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						m_Player.PtzCommand(RenvivoPlayer.PtzCode.ptzUpStop.ordinal());
					}
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						m_Player.PtzCommand(RenvivoPlayer.PtzCode.ptzUp.ordinal());
					}
					return false;
				}
			});
			m_PopPtz.getContentView().findViewById(R.id.btn_down).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						m_Player.PtzCommand(RenvivoPlayer.PtzCode.ptzDownStop.ordinal());
					}
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						m_Player.PtzCommand(RenvivoPlayer.PtzCode.ptzDown.ordinal());
					}
					return false;
				}
			});

			// Centering is a single click command with no stop code.
			m_PopPtz.getContentView().findViewById(R.id.btn_reset).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					m_Player.PtzCommand(RenvivoPlayer.PtzCode.ptzCenter.ordinal());
				}
			});
			m_PopPtz.getContentView().findViewById(R.id.btn_zoomin).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						m_Player.PtzCommand(RenvivoPlayer.PtzCode.ptzZoomInStop.ordinal());
					}
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						m_Player.PtzCommand(RenvivoPlayer.PtzCode.ptzZoomIn.ordinal());
					}
					return false;
				}
			});
			m_PopPtz.getContentView().findViewById(R.id.btn_zoomout).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						m_Player.PtzCommand(RenvivoPlayer.PtzCode.ptzZoomOutStop.ordinal());
					}
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						m_Player.PtzCommand(RenvivoPlayer.PtzCode.ptzZoomOut.ordinal());
					}
					return false;
				}
			});
			// Focusable plus outside-touchable lets a tap outside close the popup, and the dismiss
			// listener then unchecks the PTZ toggle.
			m_PopPtz.setOutsideTouchable(true);
			m_PopPtz.setFocusable(true);
			m_PopPtz.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					m_btnPtz.setChecked(false);
				}
			});
		}
		
		if (m_PopPtz.isShowing()) {
			m_PopPtz.dismiss();
		} else {
			int y = m_padding*2+m_buttonWidth-11;
			// The other two popups are dismissed first, so at most one popup shows at a time.
			if (m_PopCamList != null && m_PopCamList.isShowing()) {
				m_PopCamList.dismiss();
			}
			if (m_PopSetting != null && m_PopSetting.isShowing()) {
				m_PopSetting.dismiss();
			}
			m_PopPtz.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM
					| Gravity.RIGHT, m_padding*2, y);
		}
	}
	private PopupWindow m_PopSetting;
	/**
	 * Builds the render-mode and bandwidth popup on first use, then toggles it; opening it closes
	 * the other popups.
	 */
	private void switchSetting()
	{
		m_buttonWidth = m_btnCamList.getWidth();
		m_padding = dip2px(this, 10);
		if(m_PopSetting==null){
			LayoutInflater layoutInflater = getLayoutInflater();
			View setting_menu = layoutInflater.inflate(R.layout.setting_menu, null);
			m_PopSetting = new PopupWindow(setting_menu, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			m_PopSetting.setBackgroundDrawable(new BitmapDrawable());
			m_PopSetting.setFocusable(true);
			m_PopSetting.setOutsideTouchable(true);
			m_PopSetting.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					 	m_btnSetting.setChecked(false);
				}
			});
			 
			
			// Choices are mapped by child position, so the radios must be direct children of each
			// group, in the player's index order.
			final RadioGroup radioGroupVideo = (RadioGroup) 
				m_PopSetting.getContentView().findViewById(R.id.radioGroupVideo);
			final RadioGroup radioGroupBandWidth = (RadioGroup) 
					m_PopSetting.getContentView().findViewById(R.id.radioGroupBandWidth);
			
			// The radios are checked before the listeners below are attached, so this first
			// selection does not call SetRenderMode or dismiss the popup. The values are read only
			// once, when the popup is first built; loadVideo sets the network back to 0.
			int current = m_Player.GetRenderMode();
			RadioButton radioButton = (RadioButton)radioGroupVideo.getChildAt(current);
			radioButton.setChecked(true);					
			
			int bandWidth = m_Player.GetCurrentNetwork();
			RadioButton radioButtonBandWidth = (RadioButton)radioGroupBandWidth.getChildAt(bandWidth);
			radioButtonBandWidth.setChecked(true);
			
			// The checked child's position is the value passed to the player, and picking any
			// choice also closes the popup.
			radioGroupVideo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					int radioButtonId = group.getCheckedRadioButtonId();
					View rb = group.findViewById(radioButtonId);
					int index = group.indexOfChild(rb);
					m_Player.SetRenderMode(index);
					m_PopSetting.dismiss();
				}
			});
			
			radioGroupBandWidth.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					int radioButtonId = group.getCheckedRadioButtonId();
					View rb = group.findViewById(radioButtonId);
					int index = group.indexOfChild(rb);
					m_Player.SetCurrentNetwork(index);
					m_PopSetting.dismiss();
					
				}
			});
		}
		
		if(m_PopSetting.isShowing()){
			m_PopSetting.dismiss();
		}else{
			// Placed from the top-right of the main view: with m_padding 20 and an 80px button, x
			// = 20 + 80 + 40 = 140 and y = 100.
			int x = m_padding+m_buttonWidth;
			int y = m_padding+m_buttonWidth;
			if(m_PopCamList!=null&&m_PopCamList.isShowing())
				m_PopCamList.dismiss();
			if(m_PopPtz!=null&&m_PopPtz.isShowing())
				m_PopPtz.dismiss();
			m_PopSetting.showAtLocation((View) findViewById(R.id.main), Gravity.TOP
					| Gravity.RIGHT, x+m_padding*2, y);
		}
	}
	private PopupWindow m_PopCamList;
	/**
	 * Builds the camera-list popup once from camList, then toggles it.
	 */
	private void switchCamList()		//摄像头列表
	{
		m_buttonWidth = m_btnCamList.getWidth();
		m_padding = dip2px(this, 10);
		if(m_PopCamList==null){
			// Each row holds the camera's name and its camList position; building the rows once is
			// enough because camList does not change after onCreate.
			List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < camList.size(); i++) {
				HashMap<String, Object> dataMap = new HashMap<String, Object>();
				dataMap.put("name", camList.get(i).Name);
				dataMap.put("index", i);
				data.add(dataMap);
			}
			LayoutInflater layoutInflater = (LayoutInflater) getBaseContext()
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			CameraListAdapter listAdapter = new CameraListAdapter(this, data,
					R.layout.layout_cam_item, new String[] { "name" },
					new int[] { R.id.item_child_text});

			View popView=layoutInflater.inflate(R.layout.camlist_menu, null);
			// Measuring with unspecified specs gives the layout's natural size, which then fixes
			// the popup's width and height.
			popView.measure(0, 0);
			int popViewHeight=popView.getMeasuredHeight();
	      	int popViewWidth=popView.getMeasuredWidth();
			
			m_PopCamList = new PopupWindow(popView,popViewWidth, popViewHeight, true);
			ListView listView = (ListView) m_PopCamList.getContentView().findViewById(R.id.listView);
			listView.setAdapter(listAdapter);
			listView.setDivider(null);
			listView.setDividerHeight(1);
			m_PopCamList.setBackgroundDrawable(new BitmapDrawable());
			m_PopCamList.setFocusable(true);
			m_PopCamList.setOutsideTouchable(true);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					m_PopCamList.dismiss();
					// Rows follow camList order, so the clicked position is the camera index;
					// playback stops before the new camera loads.
					camIndex =  position;
					m_Player.StopPlay();
					loadVideo();
				}
			});

			m_PopCamList.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					m_btnCamList.setChecked(false);
				}
			});
		}
		
		
		if (m_PopCamList.isShowing()) {
			m_PopCamList.dismiss();
		} else {
			// Placed from the top-right, 2 paddings from the right edge and one padding plus one
			// button width from the top.
			int y = m_padding+m_buttonWidth;
			if(m_PopSetting!=null&&m_PopSetting.isShowing())
				m_PopSetting.dismiss();
			if(m_PopPtz!=null&&m_PopPtz.isShowing())
				m_PopPtz.dismiss();
			m_PopCamList.showAtLocation((View) findViewById(R.id.main), Gravity.TOP
					| Gravity.RIGHT, m_padding*2, y);
			// Scrolls so the playing camera's row is in view; the adapter colours that row.
			ListView listView = (ListView) m_PopCamList.getContentView().findViewById(R.id.listView);
			listView.setSelection(camIndex);
		}
	}
	
	@SuppressLint("ResourceAsColor")
	public class CameraListAdapter extends SimpleAdapter {
		private List<HashMap<String, Object>> data;

		public CameraListAdapter(Context context, List<HashMap<String, Object>> data, int resource,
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
			// Recycled rows keep their TextView in the tag, so only new rows are inflated; the
			// colour is set on every bind because a reused row may still carry the highlight from
			// another position.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(PlayerActivity.this).inflate(
						R.layout.layout_cam_item, null);
				holder.tv = (TextView) convertView.findViewById(R.id.item_child_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			if(position == camIndex){
			    holder.tv.setTextColor(Color.rgb(222, 133, 74));
			}else{
				holder.tv.setTextColor(Color.rgb(255, 255, 255));
			}
			holder.tv.setText(data.get(position).get("name").toString());
			return convertView;
		}
	}

	 /**
	  * Holds a row's TextView for reuse in getView.
	  */
	 class ViewHolder {
		private TextView tv;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		// Each resume forces full screen and landscape, re-adds the session handler removed in
		// onPause and restarts the current camera.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.onResume();
		mSession.addHandler(sessionHandler);
		loadVideo();
	}
	

	
	
	/**
	 * Field initializers run when the activity is constructed, so mSession is set before onCreate
	 * uses it, although it is declared further down.
	 */
	private RenvivoSession mSession = RenvivoSession.shareInstance();
	/**
	 * Dispatches on the int "event" in the message data, not on msg.what; events other than 771
	 * and 775 are only logged.
	 */
	private Handler sessionHandler = new Handler(){
		@Override
		  public void handleMessage(Message msg) {
			Log.e("sessionHandler finish",String.valueOf(msg.what) + "<<<<<<<<>>>>>>>>" + String.valueOf(msg.getData().getInt("event")));
			switch(msg.getData().getInt("event")){
			case 771:{//会话连接中断
				mSession.removeHandler(sessionHandler);	//掉线之后不再需要监听会话状态
				showModelError("网络连接已经中断,请稍候重试!",true);
				break;
			}
			case 775:{//当前时段禁止观看
				// Playback stops before the dialog, and closing the dialog finishes the activity.
				m_Player.StopPlay();
				showModelError("当前时间摄像头已被禁止观看，请在指定时间段访问！",true);
				break;
			}
			default:
				break;
			}
		}
	};
	
	
	 @Override  
	    public boolean onKeyDown(int keyCode, KeyEvent event) {  
	        // Only the first Back press, not its held repeats, stops playback and finishes.
	        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {  
	        	m_Player.StopPlay();
				finish();
	        }  
	        return false;  
	    }
	
	@Override
	public void onPause() {
		// Guarded because m_Player is assigned only in initWidget; the handler removed here is
		// added again in onResume.
		if (m_Player != null)
			m_Player.StopPlay();
		mSession.removeHandler(sessionHandler);
		super.onPause();
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
	
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}
	/**
	 * Handles the overlay fade and the info fade on the looper of the thread that constructs the
	 * activity.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FADE_OUT:
				hideOverlay(false);
				break;
			case FADE_OUT_INFO:
				// The fade animation plays only if the text was visible, but both info views are
				// hidden either way.
				if (mInfo.getVisibility() == View.VISIBLE) {
					mInfo.startAnimation(AnimationUtils.loadAnimation(PlayerActivity.this,
							android.R.anim.fade_out));
				}
				mInfo.setVisibility(View.INVISIBLE);
				m_progressInfo.setVisibility(View.INVISIBLE);
				break;
			}
		}
	};
	private TextView mInfo;
	
	/** 显示提示 */
	public void showToask(String text) {
		Toast toast = Toast.makeText(PlayerActivity.this, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/** 显示控件 */
	private void showOverlay() {
		showOverlay(OVERLAY_TIMEOUT);
	}

	/**
	 * Sends SHOW_PROGRESS, fades the controls in only if they are hidden, and for a nonzero
	 * timeout replaces any pending FADE_OUT with one after that many milliseconds; with a timeout
	 * of 0 the controls stay until a tap hides them.
	 */
	private void showOverlay(int timeout) {
		mHandler.sendEmptyMessage(SHOW_PROGRESS);

		if (!mShowing) {
			mShowing = true;
			mOverlayHeader.startAnimation(AnimationUtils
					.loadAnimation(this, android.R.anim.fade_in));
			mOverlay.startAnimation(AnimationUtils
					.loadAnimation(this, android.R.anim.fade_in));
			mOverlayHeader.setVisibility(View.VISIBLE);
			mOverlay.setVisibility(View.VISIBLE);
			mOverlay.bringToFront();
		}

		Message msg = mHandler.obtainMessage(FADE_OUT);
		if (timeout != 0) {
			mHandler.removeMessages(FADE_OUT);
			mHandler.sendMessageDelayed(msg, timeout);
		}
	}

	/** 隐藏控件 */
	private void hideOverlay(boolean fromUser) {
		// Hides only while a stream is open, playing and shown, so the controls stay during
		// connecting and after a stop; a tap hides them at once, while FADE_OUT fades them out.
		if (isOpen && isPlaying && mShowing) {
			mHandler.removeMessages(SHOW_PROGRESS);
			if (!fromUser) {
				mOverlayHeader.startAnimation(AnimationUtils
						.loadAnimation(this, android.R.anim.fade_out));
				mOverlay
						.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
			}
			mOverlayHeader.setVisibility(View.INVISIBLE);
			mOverlay.setVisibility(View.INVISIBLE);
			mShowing = false;
		}
	}

	private void showInfo(String text) {
		// Removing a pending FADE_OUT_INFO keeps an earlier hide request from blanking the new
		// text.
		m_progressInfo.setVisibility(View.VISIBLE);
		mInfo.setVisibility(View.VISIBLE);
		mInfo.setText(text);
		mHandler.removeMessages(FADE_OUT_INFO);
	}

	private void hideInfo(int delay) {
		// Even with delay 0 the hide goes through mHandler, so a showInfo before it runs cancels
		// it.
		mHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, delay);
	}

	private void hideInfo() {
		hideInfo(0);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mDetector.onTouchEvent(event)) {
			return true;
		}

		  switch(event.getAction()){
		   case MotionEvent.ACTION_UP:
			   mShowing = mOverlay.getVisibility() == View.VISIBLE;
			   if (!mShowing) {
					showOverlay();
				 } else {
					if (isViewContains(mOverlayHeader, event.getX(), event.getY()) 
							|| isViewContains(mOverlay, event.getX(), event.getY())) 
						break;
					hideOverlay(true);
				 }
			   return true;
		  }
	
		return false;
	}
	
	/** 右滑 -> 上一视频  左滑 ->下一视频 */
	private class FlingListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// A horizontal drag of more than 200px switches camera, right to the previous and left
			// to the next; shorter flings return false so tap handling goes on.
			float x = e2.getX() - e1.getX();
			float y = e2.getY() - e1.getY();
			if (x > 200) { // 向右滑动
				camIndex--;
				m_Player.StopPlay();
				loadVideo();
			} else if (x < -200) { // 向左滑动
				camIndex++;
				m_Player.StopPlay();
				loadVideo();
			} else {
				return false;
			}
			return true;
		}
	}
	
	
	@Override
	public void onPlayerState(int state, int param) {
		switch (state) {
		case 257://正在连接..
			showInfo("正在连接...");
			break;
		case 267:
			showInfo("正在登录...");
			break;
		case 258:
			showInfo("正在打开...");
			break;
		case 260:
			hideInfo();
			isPlaying = true;
			
			m_btnTalk.setEnabled(true);
			m_btnPtz.setEnabled(true);
			m_btnScreenshot.setEnabled(true);
			m_btnAudio.setEnabled(m_Player.isAudio());
			break;
		case 263://重新连接
			showInfo("正在重连...");
			break;
		case 266://关闭
			// The play icon returns so the next press reloads the camera; params not listed below
			// close without a dialog and leave the screen open.
			isOpen = false;
			m_btnPlayPause.setBackgroundResource(R.drawable.selector_btn_play);
			
			switch(param){
			case 513:
				showModelError("网络连接失败，请稍后重试！",true);
				break;
			case 514:
				showModelError("用户校验失败，请稍后重试！",true);
				break;
			case 515:
				showModelError("摄像头当前离线或者网络不可用，请稍后重试！",true);
				break;
			case 767:
				showModelError("播放时出现错误，请稍后重试！",true);
				break;
			}
			break;
		case 268:
			// For 517 the toast falls through into the case 0 handling, so talk is marked stopped
			// too; 516 leaves the talk state as it was.
			switch(param){
			case 1:{
				showToask("开始通话。");
				setTalkState(true);
				break;
			}
			case 516:{
				showToask("对讲通道使用中，请稍候再试。");
				break;
			}
			case 517:{
				showToask("本地音频设备给占用，请关闭其他音频程序。");
				// 继续执行下面的结束通话处理
			}
			case 0:{
				showToask("对方停止通话。");
				setTalkState(false);
				break;
			}
			}
		}
	
	}
	
	/**
	 * Shows a dialog with only the left (OK) button; both of its callbacks finish the activity.
	 */
	private void showModelError(String content, boolean flag){
		ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setCancelable(true);
		dialog.setLeftBtn(android.R.string.ok);
		dialog.setRightBtnEnable(false);
		dialog.setText(content);
		dialog.setCallback(new ConfirmDialog.DialogCallback(){
			@Override
			public void submit() {
				finish();
			}
			@Override
			public void cancel() {
				finish();
			}
			
		});
		dialog.show();
	}
	
	/** 访问错误 */
	@Override
	public void onCommandState(int state, int param) {
		// States 771, 775 and 776 finish the activity at once, without the dialog that
		// sessionHandler shows; any other state is only logged.
		Log.e("onCommandState finish",String.valueOf(state) + "<<<<<<<<>>>>>>>>" + String.valueOf(param));
		switch(state){
		case 771:{
			finish();
			break;
		}
		case 775:{
			finish();
			break;
		}
		case 776:{
			finish();
			break;
		}
		default:
			break;
		}
	}
}
