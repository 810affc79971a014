/*
 * Builds and runs the main screen after login, with a sliding left menu and a swappable content
 * fragment that shows the camera tree held by the shared RenvivoSession. ReloadCameraData and the
 * recursive fillNode flatten the session's nodes and cameras into two lists, keeping expansion
 * state across reloads and optionally dropping offline cameras and empty groups. Session events
 * arrive through the registered Handler, which ends a refresh started by doUpdate or logs out on a
 * failure event. Push registration, the player launch with its rights checks, and the logout and
 * exit confirmations all go through the session and the "config" preferences.
 */
package com.renvivo.client;

import android.app.ActionBar;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.renvivo.client.ui.ConfirmDialog;
import com.renvivo.client31.R;
import com.renvivo.sdk.RenvivoCamera;
import com.renvivo.sdk.RenvivoNode;
import com.renvivo.sdk.RenvivoSession;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.tencent.android.tpush.XGBasicPushNotificationBuilder;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraMainActivity extends SlidingFragmentActivity {
	private static final String LOG_TAG = CameraMainActivity.class.getSimpleName();
	/**
	 * Message code for the delayed logout that onPause schedules and onStart cancels.
	 */
	private int DELAY_STOP = 0x100;
	/**
	 * Set when PlayerActivity is launched and cleared on the next onStart; it decides whether
	 * onPause schedules DELAY_STOP and whether handleMessage acts on it.
	 */
	private boolean m_bPlayer = false;
	
	private RenvivoSession mSession = RenvivoSession.shareInstance();
    SlidingMenu sm;
    /**
     * Current content fragment; doUpdate and event 773 send it the update start and stop calls, so
     * setContent must keep it in step with what is shown.
     */
    protected BaseFragment mRightContent;
    /**
     * Every element of the tree, including ones under collapsed nodes.
     */
    public ArrayList<RenvivoTreeElement> elementsData=new ArrayList<RenvivoTreeElement>();
    /**
     * Only the elements whose ancestors are all expanded; always a subset of elementsData.
     */
    public ArrayList<RenvivoTreeElement> elements=new ArrayList<RenvivoTreeElement>();
 
    protected ToggleButton mMenuButton;
    protected Button mRefreshButton;
    
    protected TextView mTxtTitle;
    public String userName;
    protected LeftMenuView mLeftFrag;
    
    /**
     * Searches elementsData rather than elements, so cameras under collapsed nodes are still
     * found, but cameras dropped by HideOffline are not. A non-empty key decides alone and the
     * name is then ignored; both comparisons ignore case, and null comes back when nothing matches
     * or both arguments are null or empty.
     */
    RenvivoCamera findCameraWith(String cameraKey,String cameraName) {
    	for(RenvivoTreeElement node:elementsData) {
    		Object userData=node.getUserData();
    		if(!(userData instanceof RenvivoCamera)) {
    			continue;
    		}
    		
    		RenvivoCamera cam=(RenvivoCamera) userData;
    		// match by key when given, otherwise by name
    		if(cameraKey!=null&&cameraKey.length()>0) {
    			if(cam.Key.equalsIgnoreCase(cameraKey)) {
    				return cam;
    			}
    		} else if(cameraName!=null&&cameraName.length()>0) {
    			if(cam.Name.equalsIgnoreCase(cameraName)) {
    				return cam;
    			}
    		}
    	}
    	return null;
    }
    
    /**
     * Appends the subtree under key, sub-nodes first and then cameras, and returns the next free
     * id. Ids start at the parent's id plus one, and b says whether the new rows also go into
     * elements, so a row is visible only when every ancestor is expanded.
     */
    private int fillNode(String key,RenvivoTreeElement elemParent,Boolean b,Set<String> openNode) {
    	SharedPreferences pref=this.getSharedPreferences("config", Context.MODE_PRIVATE); 
    	boolean bHideOffline = pref.getBoolean("HideOffline", true);
    	
    	RenvivoNode nodes[]=mSession.GetNode(key);
    	int id=elemParent.getId()+1;
    	int level=elemParent.getLevel()+1;
    	if(nodes!=null){
    		// Sorting requires RenvivoNode to be Comparable, and it keeps the row order the same
    		// across reloads.
    		Arrays.sort(nodes);
    		for(RenvivoNode node:nodes){
    			Boolean hasChildren=mSession.GetCameraCount(node.Key)>0||mSession.GetNodeCount(node.Key)>0;
    			Boolean isExpanded=openNode.contains(node.Key);
    			
    			RenvivoTreeElement elem = new RenvivoTreeElement(node.Name, level,id,elemParent.getId(), hasChildren,isExpanded);
    			elem.setUserData(node);
    			elementsData.add(elem);
    			if(b) {
    				elements.add(elem);
    			}
    			// The child's own subtree starts at elem's id plus one, and the returned value
    			// becomes the id of the next sibling.
    			id=fillNode(node.Key,elem,b&&isExpanded,openNode);
    			// A return of exactly elem's id plus two means the call consumed no ids beneath
    			// elem: for elem id 5 it started at 6 and only the final increment ran, giving 7.
    			// Such a group is dropped when offline cameras are hidden; remove on elements is
    			// harmless when elem was never added there.
    			if(id==elem.getId()+2&&bHideOffline) {
    				elements.remove(elem);
    				elementsData.remove(elem);
    			}
    		}
    	}
    	
		RenvivoCamera cameras[]=mSession.GetCamera(key);
    	if(cameras!=null){
    		Arrays.sort(cameras);
    		
    		for(RenvivoCamera camera:cameras){
    			// With HideOffline (default true when unset) offline cameras get no element and
    			// use no id.
    			if(bHideOffline&&!camera.isOnline) {
    				continue;
    			}
    			
    			RenvivoTreeElement elem = new RenvivoTreeElement(camera.Name, level, id,elemParent.getId(),false,false);
    			Log.d(LOG_TAG, String.format("name = %s,level =%d,id=%d,parentid=%d",camera.Name, level, id, elemParent.getId()));
    			elem.setUserData(camera);
    			elementsData.add(elem);
    			
    			if(b) {
    				elements.add(elem);
    			}
    			id++;
    		}
    	}
    	
    	// The extra increment leaves a gap between subtrees: a root with id 0 and two online
    	// cameras gives them ids 1 and 2, and the next root gets id 4.
    	return ++id;

    }
    
    
	/**
	 * Rebuilds both lists from the session, called at startup and when event 773 arrives.
	 */
	public void ReloadCameraData() {
    	SharedPreferences pref=this.getSharedPreferences("config", Context.MODE_PRIVATE); 
    	boolean bHideOffline = pref.getBoolean("HideOffline", true);
    	
		// Expansion state is collected before the lists are cleared, so expanded nodes with
		// children reopen after the rebuild.
		Set<String> openNode=new HashSet<String>();
		for(RenvivoTreeElement elem:elementsData) {
			if(elem.isExpanded()&&elem.isHasChildren()) {
				Object userData=elem.getUserData();
				if(userData instanceof RenvivoNode) {
					RenvivoNode node=(RenvivoNode) userData;					
					openNode.add(node.Key);
				}
			}
		}
		
		elementsData.clear();
		elements.clear();
	    int id=0;
		int level=0;
		RenvivoNode[] rootNode=mSession.GetNode("");
		if(rootNode!=null){
			Arrays.sort(rootNode);
			
			for(RenvivoNode node:rootNode){
				Boolean hasChildren=mSession.GetCameraCount(node.Key)>0||mSession.GetNodeCount(node.Key)>0;
				Boolean isExpanded=openNode.contains(node.Key);
				// Roots use level 0 and parent id -1, and they are always added to elements
				// whatever their own expansion state.
				RenvivoTreeElement elem = new RenvivoTreeElement(node.Name, level,id,-1, hasChildren,isExpanded);
				elem.setUserData(node);
				elementsData.add(elem);
				elements.add(elem);
				id=fillNode(node.Key,elem,isExpanded,openNode);
				if(id==elem.getId()+2&&bHideOffline) {
					elements.remove(elem);
					elementsData.remove(elem);
				}
			}
		}
		
	}
	
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// Same logout sequence as the Logout dialog, but only if m_bPlayer is false when the
			// delayed message arrives.
			if (msg.what == DELAY_STOP && !m_bPlayer) {
				XGPushManager.unregisterPush(getApplicationContext());
				mSession.removeHandler(handler);
				mSession.Logout();
				SharedPreferences pref = getSharedPreferences("config",MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("AutoLogin", false);
				editor.commit();
    			finish();
			}
			
			// A message without an "event" entry, such as DELAY_STOP, yields 0 and matches no
			// case.
			switch(msg.getData().getInt("event")){
			case 771:
				{
					// The handler is detached before Logout, so no further session events reach
					// this activity.
					mSession.removeHandler(handler);
					mSession.Logout();
					showError("当前网络情况不佳，请稍后登录.");
					Handler h = new Handler();
					h.postDelayed(new Runnable(){
						public void run() {
							finish();
								
					    }
					}, 2);
				}
				break;
			case 773:
				// Closes the refresh begun in doUpdate: the tree is rebuilt, the fragment is told
				// the update stopped, and the button animation ends.
				ReloadCameraData();
				mRightContent.onUpdateStop();
				mRefreshButton.clearAnimation();
				break;
			}
		}
	};


	/**
	 * Registers two notification styles under ids 2 and 5, both with the app icon, an alarm sound
	 * and FLAG_NO_CLEAR so the user cannot swipe them away. Style 2 uses the default vibration,
	 * while style 5 waits 1000 ms and then alternates four 1000 ms on and off phases.
	 */
	private void initNotificationBuilder(Context context) {
		XGBasicPushNotificationBuilder build = new XGBasicPushNotificationBuilder();
		build.setIcon(R.drawable.ic_launcher)
             .setSound(RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(),RingtoneManager.TYPE_ALARM))
             .setDefaults(Notification.DEFAULT_VIBRATE)
             .setFlags(Notification.FLAG_NO_CLEAR);
		XGPushManager.setPushNotificationBuilder(this, 2, build);
	        
		XGBasicPushNotificationBuilder build5 = new XGBasicPushNotificationBuilder();
		build5.setIcon(R.drawable.ic_launcher)
               .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))  
               .setVibrate(new long[]{1000,1000,1000,1000,1000})
               .setFlags(Notification.FLAG_NO_CLEAR);   
		XGPushManager.setPushNotificationBuilder(this, 5, build5);
    }


	/**
	 * AlarmNotify defaults to true; when on, the push registration is bound to userName, so
	 * onCreate must set userName before calling this.
	 */
	public void CheckNotify() {
		SharedPreferences pref = getSharedPreferences("config",MODE_PRIVATE); 
		boolean bAlarmNotify = pref.getBoolean("AlarmNotify", true); 
		if(bAlarmNotify) {
			XGPushManager.registerPush(getApplicationContext(),userName);
		} else {
			XGPushManager.unregisterPush(getApplicationContext());
		}
	}

	/**
	 * Unlike the back-key exit, this path also drops push registration and stores AutoLogin as
	 * false before finishing.
	 */
	public void Logout() {
		ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setCancelable(true);
		dialog.setLeftBtn(android.R.string.ok);
		dialog.setRigthBtn(android.R.string.no);
		dialog.setText("确定注销当前帐号登录？");
		dialog.setCallback(new ConfirmDialog.DialogCallback() {
			
			@Override
			public void submit() {
				XGPushManager.unregisterPush(getApplicationContext());
				mSession.removeHandler(handler);
				mSession.Logout();
				
				SharedPreferences pref = getSharedPreferences("config",MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("AutoLogin", false);
				editor.commit();
    			finish();
			}
			
			@Override
			public void cancel() {
			}
		});
		dialog.show();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//设置横竖屏方向
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){        
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}        
		
		// 设置控件
		setBehindContentView(R.layout.menu_frame);
		setContentView(R.layout.content_frame);

		//将当前添加到Activity管理器
        AppUtils.getInstance().addActivity(this);
		
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		
		// getExtras is dereferenced directly, so the launching intent must carry extras.
		userName = extras.getString("name");

		
    	initNotificationBuilder(this);
    	CheckNotify();
		
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		mLeftFrag = new LeftMenuView(this);
		t.replace(R.id.menu_frame, mLeftFrag);
		t.commit();
		

        mRightContent=new CamearListView(this);
		// 设置slding menu的属性
        // 初始化滑动菜单
        sm = getSlidingMenu();

		
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setFadeDegree(0.35f);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        sm.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
        sm.setTouchmodeMarginThreshold(60);
        
        // 设置slding menu的宽度
        DisplayMetrics dm= getResources().getDisplayMetrics();
        int w_screen = dm.widthPixels;
        // The menu takes half the screen width, for example 540 px on a 1080 px wide display.
        sm.setBehindWidth(w_screen/2);
        
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mRightContent).commit();  
        
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.tabbar2));
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setCustomView(R.layout.tab_header);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // The handler is added before the first reload so session events are delivered from now
        // on.
        mSession.addHandler(handler);
        
        // The tree must be built before the FromUrl lookup below, since findCameraWith reads
        // elementsData.
        ReloadCameraData();

        mMenuButton = (ToggleButton)getSupportActionBar().getCustomView().findViewById(R.id.btn_left);
        mRefreshButton=(Button) getSupportActionBar().getCustomView().findViewById(R.id.refresh);
        mTxtTitle = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.header_title);
        
		sm.setOnOpenListener(onMenuOpen);
		sm.setOnCloseListener(onMenuClose);
		
		mMenuButton.setOnClickListener(onMenuClick);
		
		mRefreshButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doUpdate();
				
			}
		});
		
		Boolean fromUrl = extras.getBoolean("FromUrl", false);
		if (fromUrl) {
			final String cameraName = extras.getString("cameraName", "");
			final String cameraKey = extras.getString("cameraKey", "");
			RenvivoCamera playCamera = findCameraWith(cameraKey,cameraName);
			if(playCamera!=null) {
				onRenvivoCameraClick(playCamera);
			}
			// In this launch path push registration is dropped even when CheckNotify has just
			// registered it.
			XGPushManager.unregisterPush(getApplicationContext());
		}
    }

	public void SetTitle(String s) {
		mTxtTitle.setText(s);
	}

    @Override
	protected void onResume() {
		super.onResume();
	}
	@Override
    protected void onStart() {
        super.onStart();
        // Coming back from the player cancels any pending delayed logout, which makes the 60
        // second window in onPause a grace period.
        m_bPlayer = false;
        handler.removeMessages(DELAY_STOP);
        
        
        XGPushClickedResult click = XGPushManager.onActivityStarted(this);
        if (click != null) {
				Toast.makeText(this, "通知被点击:" + click.toString(), Toast.LENGTH_SHORT).show();
				String customContent = click.getCustomContent();
				if (customContent != null && customContent.length() != 0) {
					try {
						JSONObject obj = new JSONObject(customContent);
						Log.d("TPush", "自定义key-value:" + obj);					
						
						// A missing "key1" throws JSONException, which is caught and printed; the
						// value itself is discarded.
						obj.getString("key1");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
		}
    }
	
	protected void onStop() {
        super.onStop();
        XGPushManager.onActivityStoped(this);
    }


	 @Override
	    protected void onPause() {
	        super.onPause();
	        // The logout is scheduled only when the pause comes from launching the player, not
	        // when the activity is finishing.
	        if (!isFinishing()&&m_bPlayer) {
	            handler.sendEmptyMessageDelayed(DELAY_STOP, 60000);
	        }
	    }
	 
	 @Override
	public void onSaveInstanceState(Bundle outState) {
	    }

	/**
	 * Swaps the content fragment, records it for refresh callbacks, and closes the sliding menu 50
	 * ms later.
	 */
	public void  setContent(BaseFragment fragment) {
		mRightContent = fragment;
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		Handler h = new Handler();
		h.postDelayed(new Runnable(){
			public void run() {
				getSlidingMenu().showContent();
			}
		}, 50);
	}

	/**
	 * Positions 0 to 4 select a view. Any other value leaves the content unchanged.
	 */
	public void switchFragment(int pos) {
		// Each call builds a new fragment, so a view's earlier state is not reused.
		switch(pos) {
		case 0:
			setContent(new CamearListView(this));
			break;
		case 1:
			setContent(new CamearMapView(this));
			break;
		case 2:
			setContent(new CamearPreferencesView(this));
			break;
		case 3:
			setContent(new AboutView(this));
			break;
		case 4:
			setContent(new CamearPreviewView(this));
			break;
		default:
			break;
		}
	}

    /**
     * The two listeners keep the toggle's checked state matching the menu, whether it was moved by
     * swipe or by the button.
     */
    SlidingMenu.OnCloseListener onMenuClose =new SlidingMenu.OnCloseListener() {

		@Override
		public void onClose() {
			mMenuButton.setChecked(false);
			
		}
	};

    SlidingMenu.OnOpenListener onMenuOpen=new SlidingMenu.OnOpenListener() {

		@Override
		public void onOpen() {
			mMenuButton.setChecked(true);
			
		}
	};

	public void showError(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();
		
	}

	View.OnClickListener onMenuClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			sm.toggle();
		}
	};

	/**
	 * Checks run in order: offline camera, no free stream, then the viewing right bit, and the
	 * first failure shows its message and returns.
	 */
	public void onRenvivoCameraClick(RenvivoCamera cam) {
		if(!cam.isOnline){
			showError("摄像机离线，请稍候再试！");
			return;
		}
		if(mSession.GetMaxStream()<1) {
			showError("您打开的视频达到了最大限制，请和管理员联系！");
			return;
		}
		// bit 0 of the right mask allows live viewing
		if((mSession.GetRightMask()&1)==0) {
			showError("您在当前时间端无法观看视频，请和管理员联系！");
			return;
		}
		
		// Set before startActivity so the onPause that follows schedules DELAY_STOP.
		m_bPlayer  = true;
		Intent i = new Intent(this, PlayerActivity.class);
		i.putExtra("name", cam.Name);
		i.putExtra("key", cam.Key);
		i.putExtra("parent", cam.Parent);
		startActivity(i);
	}

	/**
	 * Starts the spinner and tells the fragment an update began, then asks the session to refresh
	 * 800 ms later; event 773 ends the cycle.
	 */
	public void doUpdate() {
		mRightContent.onUpdateStart();
		Animation anim=AnimationUtils.loadAnimation(this, R.anim.button_anim);
		LinearInterpolator lir=new LinearInterpolator();
		anim.setInterpolator(lir);
		anim.setFillAfter(false);
		mRefreshButton.startAnimation(anim);
		Handler h = new Handler();
		h.postDelayed(new Runnable(){
			public void run() {
				mSession.Refresh();
		    }
		}, 800);
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		// Only the first back press of a key repeat opens the dialog, and returning true keeps the
		// default back handling from finishing the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			ConfirmDialog dialog = new ConfirmDialog(this);
			dialog.setCancelable(true);
			dialog.setLeftBtn(android.R.string.ok);
			dialog.setRigthBtn(android.R.string.no);
			dialog.setText("是否退出程序？");
			dialog.setCallback(new ConfirmDialog.DialogCallback() {
				
				@Override
				public void submit() {
					// This exit logs out but neither drops push registration nor changes
					// AutoLogin, unlike Logout.
					mSession.removeHandler(handler);
	    			mSession.Logout();
	    			
	    			AppUtils.getInstance().exit();

				}
				
				@Override
				public void cancel() {
				}
			});
			dialog.show();
            return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	
}
