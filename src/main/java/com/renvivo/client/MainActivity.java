/*
 * Shows the session's nodes and cameras both as an indented, collapsible list and as map pins,
 * with two tabs choosing which one is visible. ReloadCameraData flattens the session's tree into
 * two lists: elementsData holds every node and camera, parents first, and elements holds only the
 * rows whose ancestors are all expanded. The list adapter, its click listener and the markers all
 * read these lists. Session events reach a Handler registered in initWidget: 773 rebuilds the
 * lists, the list view and the markers, and 771 logs out and closes. A camera picked in the list,
 * in a marker's info window or from a launch link always goes through onRenvivoCameraClick before
 * PlayerActivity opens.
 */
package com.renvivo.client;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renvivo.client.ui.ConfirmDialog;
import com.renvivo.client31.R;
import com.renvivo.sdk.RenvivoCamera;
import com.renvivo.sdk.RenvivoNode;
import com.renvivo.sdk.RenvivoSession;
import com.tencent.android.tpush.XGBasicPushNotificationBuilder;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own map listener, info-window adapter and camera-click target for the tree list. Of
 * the map callbacks only getInfoWindow and onMapLoaded do any work, and onMarkerClick returning
 * false leaves the map's default marker-click handling in place.
 */
public class MainActivity extends Activity implements ExpandableListView.OnChildClickListener 
        ,AMap.OnMarkerDragListener, AMap.OnMapLoadedListener, AMap.OnInfoWindowClickListener , AMap.OnMarkerClickListener
        ,AMap.InfoWindowAdapter , MainTreeViewItemClickListener.OnRenvivoCameraClick 

{

    static final String LOG_TAG = "MainActivity";
    private AMap aMap;
    private MapView mMapView = null;
    private boolean m_bPlayer = false;

    RenvivoTreeViewAdapter treeViewAdapter;
    private PullToRefreshListView listView = null;    
    private LinearLayout tabList;
    private LinearLayout tabMap;
    private RenvivoSession mSession = RenvivoSession.shareInstance();
    /**
     * Every node and camera of the tree, each parent before its children; expanding a row copies
     * its children from here.
     */
    ArrayList<RenvivoTreeElement> elementsData = new ArrayList<RenvivoTreeElement>();
    /**
     * The rows currently shown, in display order; ReloadCameraData adds a row here only when all
     * its ancestors are expanded.
     */
    ArrayList<RenvivoTreeElement> elements = new ArrayList<RenvivoTreeElement>();    
    private static Context context =null;
    
    /**
     * Consumes the first Back press and asks whether to log out of the current account; only a
     * confirmed dialog logs out and finishes. Repeats of a held Back key and every other key fall
     * through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
        	ConfirmDialog dialog = new ConfirmDialog(MainActivity.this);
        	dialog.setCancelable(true);
        	dialog.setLeftBtn(android.R.string.ok);
        	dialog.setRigthBtn(android.R.string.no);
        	dialog.setText("是否退出当前帐号登录？");
        	dialog.setCallback(new ConfirmDialog.DialogCallback() {
				@Override
				public void submit() {
	                // Detaching the handler before logging out keeps later session events from
	                // reaching an activity that is finishing.
	                mSession.removeHandler(handler);
	                mSession.Logout();
	                finish();
				}
					
				@Override
				public void cancel() {
				}
			});
        	dialog.show();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }
    
    /**
     * Searches all of elementsData, collapsed rows included, and returns the first matching
     * camera, or null. A non-empty key decides alone, and the name is then ignored even when no
     * key matches. The name is compared only when the key is null or empty, and both comparisons
     * ignore case, so key "" with name "Gate" finds a camera named "gate".
     */
    RenvivoCamera findCameraWith(String cameraKey , String cameraName){
    	
    	RenvivoCamera cam = null;
    	for(RenvivoTreeElement node :elementsData){
    		Object userData = node.getUserData();
    		if((userData instanceof RenvivoCamera) == false)
    			continue;
    		cam = (RenvivoCamera)userData;
    		if(cameraKey != null && cameraKey.length()> 0){
    			if(cam.Key.equalsIgnoreCase(cameraKey))
    				return cam;
    		}else{
    			if(cameraName != null && cameraName.length()>0){
    				if(cam.Name.equalsIgnoreCase(cameraName))
    					return cam;
    			}
    					
    			
    		}
    	}
		return null;
    	
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // initWidget must run first, since it looks up mMapView and creates the adapter over the
        // lists that the next steps fill.
        initWidget();
        mMapView.onCreate(savedInstanceState);
        ReloadCameraData();
        context=getApplicationContext();
        initNotificationBuilder(this);
        
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        boolean fromUrl = bundle.getBoolean("FromUrl",false);
        if(fromUrl){
        	final String cameraName = bundle.getString("cameraName","");
        	final String cameraKey = bundle.getString("cameraKey","");
        	final RenvivoCamera playCamera = findCameraWith(cameraKey,cameraName);
        	// The camera is opened in a posted callback 100 ms later rather than during onCreate,
        	// and only when the link names a camera of the tree. Launches opened from a URL skip
        	// push registration.
        	new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                    	if(playCamera != null)
                    		onRenvivoCameraClick(playCamera);
                    }
                },
            100);
        } else {
	        String name = bundle.getString("name");
	        XGPushManager.registerPush(getApplicationContext(), name);
        }
    }

    public void showError(String msg) {
    	Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
    	toast.setGravity(Gravity.BOTTOM, 0, 0);
    	toast.show();
    }
    
    private Button mRefreshButton;
    /**
     * Starts the list's refreshing header and spins the refresh button, then asks the session to
     * refresh 800 ms later. Neither is stopped here; both end in the handler's 773 branch once the
     * session reports new data. Pulling the list and tapping the button both land here.
     */
    private void doUpdate() {
        final Animation anim = AnimationUtils.loadAnimation(MainActivity.this,
                R.anim.button_anim);
        LinearInterpolator lir = new LinearInterpolator();
        anim.setInterpolator(lir);
        anim.setFillAfter(false);
        listView.setRefreshing();
        mRefreshButton.startAnimation(anim);
        //抛出异步更新列表数据任务
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        mSession.Refresh();
                    }
                },
            800);
    }
    
    private void initWidget(){
    	listView = (PullToRefreshListView)findViewById(R.id.listView);
    	tabList = (LinearLayout) findViewById(R.id.tab_list);
    	tabMap = (LinearLayout) findViewById(R.id.tab_map);
        tabList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setBackgroundResource(R.drawable.hover);
				mMapView.setVisibility(View.GONE);
				listView.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, android.R.anim.fade_in));
				listView.setVisibility(View.VISIBLE);
				tabMap.setBackgroundDrawable(null);
			}
		});
        tabMap.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				v.setBackgroundResource(R.drawable.hover);
				listView.setVisibility(View.GONE);
				mMapView.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, android.R.anim.fade_in));
				mMapView.setVisibility(View.VISIBLE);
				tabList.setBackgroundDrawable(null);
			}
        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            //下拉刷新
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            	doUpdate();
            }
        });
        mRefreshButton = (Button) findViewById(R.id.refresh);
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	doUpdate();
            }
        });
        
        mMapView = (MapView)findViewById(R.id.bmapsView);
        // The handler is added once here and removed on the logout paths: the confirmed Back
        // dialog, onPause while finishing, and the 771 event.
        mSession.addHandler(handler);
                    
    	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);    	
    	// The adapter keeps references to both lists, which is why ReloadCameraData clears and
    	// refills them in place instead of assigning new ones.
    	treeViewAdapter = new RenvivoTreeViewAdapter(elements,elementsData, inflater);    	
    	ListView treeview = (ListView) listView.findViewById(android.R.id.list);    	
    	MainTreeViewItemClickListener treeViewItemClickListener = new MainTreeViewItemClickListener(treeViewAdapter);
        treeViewItemClickListener.listener = this;
    	treeview.setAdapter(treeViewAdapter);
       	treeview.setOnItemClickListener(treeViewItemClickListener);
    }
    
    /**
     * Adds one green, non-draggable pin for each camera in elementsData, whether or not it is
     * visible in the list, and skips cameras whose x or y text is empty. x becomes the latitude
     * and y the longitude; text that is not a number makes parseFloat throw.
     */
    private void initMapMarker(){
    	for(RenvivoTreeElement node :elementsData){
    		Object userData = node.getUserData();
    		if((userData instanceof RenvivoCamera) == false)
    			continue;
    		RenvivoCamera cam = (RenvivoCamera)userData;
    		if(cam.x.length() <= 0 || cam.y.length() <=0 )
    			continue;
            float x = Float.parseFloat(cam.x);
            float y = Float.parseFloat(cam.y);

            Marker marker = aMap.addMarker(new MarkerOptions()
            .position(new LatLng(x, y))
            .title(cam.Name)
            .draggable(false)
            .icon(BitmapDescriptorFactory
                    .fromResource(R.drawable.greenpin)));
            // The camera rides on the marker so that the info window's play button can get it
            // back.
            marker.setObject(cam);
    	}
    }
    
    /**
     * Appends the children of key below elemParent to elementsData, depth first: sorted child
     * nodes, each followed at once by its own subtree, then sorted cameras. b tells whether these
     * rows are visible, and the method returns the next free id. Example: a parent with id 0, one
     * empty child node and one camera gives the node id 1; the empty recursion returns 3, the
     * camera gets id 3, and the call returns 5. Ids keep gaps but never repeat, which the click
     * listener needs when it matches rows by parent id.
     */
    private int fillNode(String key, RenvivoTreeElement elemParent, Boolean b , Set<String> openNode) {
    	RenvivoNode[] nodes = mSession.GetNode(key);
    	int id = elemParent.getId()+1;
    	int level = elemParent.getLevel()+1;
    	if (nodes!=null){
    		Arrays.sort(nodes);
    		for(RenvivoNode node: nodes){
    			Boolean hasChildren = (mSession.GetCameraCount(node.Key) > 0 || mSession.GetNodeCount(node.Key) > 0);
    			Boolean isExpanded = openNode.contains(node.Key);
    			RenvivoTreeElement elem = new RenvivoTreeElement(node.Name,level,id, elemParent.getId(),hasChildren,isExpanded);
                elem.setUserData(node);
    			elementsData.add(elem);
    			if(b)
    				elements.add(elem);
    			
    			Log.d("MainActivity", String.format("name = %s,level =%d,id=%d,parentid=%d",node.Name,level,id,elemParent.getId()));
    			// Children are visible only when this row is both visible and expanded; the
    			// returned id continues the numbering for the next sibling.
    			id = fillNode(node.Key, elem, b && isExpanded , openNode );
    		}    		
    	}
    	
    	RenvivoCamera[] cameras = mSession.GetCamera(key);
    	if (cameras!=null){
    		Arrays.sort(cameras);
    		for(RenvivoCamera camera: cameras){
    			RenvivoTreeElement elem = new RenvivoTreeElement(camera.Name,level,id, elemParent.getId(),false,false);
    			Log.d("MainActivity",String.format("name = %s,level =%d,id=%d,parentid=%d",camera.Name,level,id, elemParent.getId()));
    			
    			elem.setUserData(camera);
    			elementsData.add(elem);
    			if(b)
    				elements.add(elem);
    			id++;
    		}
    	}
    	id +=1;
    	return id;
    }
    
    /**
     * Rebuilds both lists from the session's root nodes and keeps open every node that was
     * expanded before, so a refresh does not collapse the tree. Root rows are always visible, sit
     * at level 0 and take parent id -1. When the session has no root nodes, both lists are left
     * empty.
     */
    private void ReloadCameraData()
    {
    	Set<String> openNode = new HashSet<String>();
    	for(RenvivoTreeElement elem : elementsData){
    		if(elem.isExpanded() && elem.isHasChildren()){
	    		Object userData = elem.getUserData();
	    		if((userData instanceof RenvivoNode) == false)
	    			continue;
	    		RenvivoNode node = (RenvivoNode)userData;
	    		openNode.add(node.Key);
    		}
    	}
    	
    	elementsData.clear();
    	elements.clear();
    	RenvivoNode[] rootNode = mSession.GetNode("");
    	if (rootNode==null )
    		return;
    	Arrays.sort(rootNode);
    	int level =0 ,id =0;
    	for(RenvivoNode node: rootNode){
    		Boolean hasChildren = mSession.GetCameraCount(node.Key) > 0 || mSession.GetNodeCount(node.Key) > 0;
    		Boolean isExpanded = openNode.contains(node.Key);
    		RenvivoTreeElement elem = new RenvivoTreeElement(node.Name,level,id,-1,hasChildren,isExpanded);
    		Log.d("MainActivity", String.format("name = %s,level =%d,id=%d",node.Name,level,id));
    		elem.setUserData(node);
    		elementsData.add(elem);
    		elements.add(elem);
    		// Each root's subtree continues the numbering from the previous call's return value,
    		// so ids stay unique across all roots.
    		id = fillNode(node.Key,elem,isExpanded,openNode);
    	}

    }    

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		return false;
	}
	
	@Override
	public void onResume(){
		super.onResume();
        mMapView.onResume();
        setUpMapIfNeeded();
	}
	
    /**
     * The body runs only while aMap is null, so listeners and the first markers are added once;
     * later marker changes come from the handler's 773 branch.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (aMap == null) {
        	aMap = mMapView.getMap();
            setUpMap();
            initMapMarker();
        }
    }
    
    private void setUpMap() {
        aMap.setOnMarkerDragListener(MainActivity.this); 
        aMap.setOnMapLoadedListener(MainActivity.this); 
        aMap.setOnMarkerClickListener(MainActivity.this);
        aMap.setOnInfoWindowClickListener(MainActivity.this);
        aMap.setInfoWindowAdapter(MainActivity.this);
        
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        XGPushClickedResult click = XGPushManager.onActivityStarted(this);
        if (click != null) {// 判断是否来自信鸽的打开方式
            Toast.makeText(this, "通知被点击:" + click.toString(),
                    Toast.LENGTH_SHORT).show();
        	// The custom content is parsed as JSON and key1 is read but not kept; content that is
        	// not JSON, or that lacks key1, only prints a stack trace.
        	String customContent = click.getCustomContent();
            if (customContent != null && customContent.length() != 0) {
                try {
                    JSONObject obj = new JSONObject(customContent);
                    Log.d("TPush","自定义key-value:"+obj);
                    obj.getString("key1");                     

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // 离开当前Activity时：
        XGPushManager.onActivityStoped(this);

    }   
    
    /**
     * Registers two notification styles with the push library under ids 2 and 5, both
     * non-clearable and with an alarm sound. Style 2 uses the alarm tone currently set on the
     * device and the default vibration. Style 5 uses the default alarm URI and the pattern
     * 1000,1000,1000,1000,1000, which Android reads as wait 1 s, buzz 1 s, wait 1 s, buzz 1 s,
     * wait 1 s.
     */
    private void initNotificationBuilder(Context context) {

        XGBasicPushNotificationBuilder builder = new XGBasicPushNotificationBuilder();
        builder.setIcon(R.drawable.ic_launcher)
        .setSound(RingtoneManager.getActualDefaultRingtoneUri(
                getApplicationContext(), RingtoneManager.TYPE_ALARM))

                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setFlags(Notification.FLAG_NO_CLEAR);
        XGPushManager.setPushNotificationBuilder(this, 2, builder);
        XGBasicPushNotificationBuilder builder5 = new XGBasicPushNotificationBuilder();
        builder5.setIcon(R.drawable.ic_launcher)
        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
        .setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000})
        .setFlags(Notification.FLAG_NO_CLEAR);
        XGPushManager.setPushNotificationBuilder(this, 5, builder5);
    }
	
	/**
	 * Logs out and detaches the handler only when the activity is finishing, so leaving it for
	 * PlayerActivity or the background keeps the session alive.
	 */
	@Override
	public void onPause(){
		if(isFinishing()) {
			mSession.Logout();
            mSession.removeHandler(handler);
		}		
		super.onPause();
		mMapView.onPause();
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    mMapView.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
	    super.onLowMemory();
	    mMapView.onLowMemory();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    mMapView.onSaveInstanceState(outState);
	}

    /**
     * Created on the main thread while the activity is constructed, so handleMessage runs there
     * and may touch views. Each message carries its event code as the int "event" in its data
     * bundle; a missing code reads as 0 and, like any other unlisted code, is ignored.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) { 
            Bundle data = msg.getData();
            int nEvent = data.getInt("event");
            
            switch (nEvent) {	
            	case 771: // network connection lost
            		mSession.removeHandler(handler);
            		mSession.Logout();
            		showError("网络连接已经中断.."); 
               		
               		new Handler().postDelayed(
               				new Runnable() {
               					
               					@Override
               					public void run() {
               						finish();
               					}
               				}, 
            				2
            		);
            		break;
            	case 773: // camera data loaded
            		ReloadCameraData();
        			treeViewAdapter.notifyDataSetChanged(); 
        			// All markers are removed before the rebuilt camera list is marked again, so
        			// each camera keeps a single pin after a refresh.
        			aMap.clear();
        			initMapMarker();
        			
        			//刷新完毕
        			mRefreshButton.clearAnimation();
        			// Ends the refresh that doUpdate started, for the header and the button alike.
        			listView.onRefreshComplete();	
        			break;
        		default:
        			break;
            }          
        }         
    };


    /**
     * Applies three checks in order and stops at the first one that fails, with a toast: the
     * camera is offline, the session's stream limit is 2 or less, or bit 0 of the rights mask is
     * clear (mask 6 fails, 7 passes). PlayerActivity starts only when all three pass, with the
     * camera's name, key and parent.
     */
    @Override
    public void onRenvivoCameraClick(RenvivoCamera cam) {
        if(cam.isOnline == false){
            showError("摄像机离线，请稍候再试！");
        }
        else if(mSession.GetMaxStream() <= 2){
            showError("您打开的视频达到了最大限制，请和管理员联系！");           
        }
        else if((mSession.GetRightMask() & 1) == 0){
            showError("您在当前时间端无法观看视频，请和管理员联系！");
        }
        else { 
            Intent intent = new Intent(MainActivity.this, PlayerActivity.class);
            intent.putExtra("name", cam.Name);
            intent.putExtra("key", cam.Key);
            intent.putExtra("parent", cam.Parent);
            startActivity(intent);
        }
        
    }


	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}


	/**
	 * Inflates a fresh custom window for each marker shown, with the marker's title and a play
	 * image that sends the marker's camera through the same checks as a tap in the list.
	 */
	@Override
	public View getInfoWindow(final Marker marker) {
	    View view = getLayoutInflater().inflate(R.layout.custom_info_window, null);     
	    final String title = marker.getTitle(); 
        TextView titleUi = ((TextView) view.findViewById(R.id.title)); 
        titleUi.setText(title);
        
        ImageView button = (ImageView) view.findViewById(R.id.play);
        button.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
              // The object was attached in initMapMarker, so it is always an RenvivoCamera.
              RenvivoCamera cam = (RenvivoCamera)marker.getObject();
              onRenvivoCameraClick(cam);
            }
        });
        return view;
	}


	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}


	@Override
	public void onInfoWindowClick(Marker marker) {
		return ;
	}


	@Override
	public void onMarkerDrag(Marker marker) {
		
	}


	@Override
	public void onMarkerDragEnd(Marker marker) {
		
	}


	@Override
	public void onMarkerDragStart(Marker marker) {
		
	}


	/**
	 * When the map finishes loading, moves it to fit every camera in elementsData that has both
	 * coordinates; the move is skipped when no camera has them.
	 */
	@Override
	public void onMapLoaded() {
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        int cnt = 0;
        for(RenvivoTreeElement node :elementsData){
            Object userData = node.getUserData();
            if((userData instanceof RenvivoCamera) == false)
                continue;
            RenvivoCamera cam = (RenvivoCamera)userData;
            if(cam.x.length() <= 0 || cam.y.length() <=0 )
                continue;
            
            float x = Float.parseFloat(cam.x);
            float y = Float.parseFloat(cam.y);
            bounds.include(new LatLng(x, y));
            cnt++;
        }        
        if(cnt > 0)
            aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), cnt));
	}
}
