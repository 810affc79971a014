/*
 * Shows the user's cameras as a paged grid of snapshot thumbnails and keeps those snapshots fresh
 * in the background. LoadAllCamera copies cameras out of the parent's tree elements, CalcPageCount
 * fits them into screen-sized pages of two columns, and each page becomes a CameraGridViewFragment
 * that the ViewPager shows. A SnappicThread runs while the fragment is resumed, writes a JPEG per
 * camera into the cache directory, and posts a message so the visible page redraws. A
 * pull-to-refresh gesture calls the parent's doUpdate, and onUpdateStart and onUpdateStop stop the
 * thread, rebuild the pages and start it again.
 */
package com.renvivo.client;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.renvivo.client31.R;
import com.renvivo.sdk.RenvivoCamera;
import com.renvivo.sdk.RenvivoCameraSnappic;
import com.renvivo.sdk.RenvivoSession;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.io.File;
import java.util.ArrayList;

public class CamearPreviewView extends BaseFragment {
	/**
	 * Shared with the snapshot thread, which iterates it while LoadAllCamera may clear and refill
	 * it under its own lock.
	 */
	public ArrayList<RenvivoCamera> mAllCamera = new ArrayList<RenvivoCamera>();
	private ViewPager mViewPager;
	private ArrayList<CameraGridViewFragment> mPreviewViews = new ArrayList<CameraGridViewFragment>();
	CameraPreviewViewPageAdapter mPageAdapter;
	private RenvivoSession mSession = RenvivoSession.shareInstance();
	PageIndicator mIndicator;
	SnappicThread mSnappicThread;

	public CamearPreviewView(CameraMainActivity parent) {
		super(parent);
	}
	
	
	/**
	 * Creates RenvivoCache under the app cache directory on demand, so a call after ClearCache
	 * returns a fresh empty folder.
	 */
	public String GetCacheDirectory(){
		File path = new File(getActivity().getCacheDir(),"RenvivoCache");
		if(!path.exists()){
			path.mkdirs();
		}
	    return path.getAbsolutePath(); 
	}
	
	/**
	 * Deletes depth-first because a directory must be emptied before its own delete can succeed;
	 * anything that is not a directory is left untouched.
	 */
	public void DeleteDirectory(File dir){
		if(dir.isDirectory()){
			String[] children = dir.list();
			for(int i=0;i<children.length;i++){
	   	    	 File file = new File(dir,children[i]);
	   	    	 if(file.isDirectory()){
	   	    		 DeleteDirectory(file);
	   	    		 file.delete();
	   	    	 } else{
	   	    		file.delete(); 
	   	    	 }
	  		}
			dir.delete();
		}
	}
	
	public void ClearCache(){
		DeleteDirectory(new File(GetCacheDirectory()));
	}
	
	/**
	 * One file per camera key, so the snapshot thread overwrites the same path that the grid
	 * holder reads.
	 */
	public String GetCacheFilePath(RenvivoCamera cam){
		return GetCacheDirectory()+File.separator+cam.Key+".jpg";
	}
	
	/**
	 * Shows the spinner on the visible page and stops the snapshot thread so no capture writes
	 * into the cache while the camera list is being updated.
	 */
	public void onUpdateStart(){
		PullToRefreshGridView gvParent = (PullToRefreshGridView)mPreviewViews.get(mViewPager.getCurrentItem()).getView().findViewById(R.id.myGrid);
		if(gvParent!=null){
			gvParent.setRefreshing();
		}
		if(mSnappicThread!=null){
			mSnappicThread.cancel();
			mSnappicThread = null;
		}
	}
	
	 public void onUpdateStop(){
		 // Looked up before the pages are rebuilt, so this is the grid of the page that was
		 // showing when the update began.
		 PullToRefreshGridView gvParent = (PullToRefreshGridView)mPreviewViews.get(mViewPager.getCurrentItem()).getView().findViewById(R.id.myGrid);
		 LoadAllCamera();
		 CalcPageCount();
	     mPageAdapter.notifyDataSetChanged();
	      
	     // onUpdateStart cancels the running thread, so when the two calls come in order only one
	     // snapshot thread runs at a time.
	     mSnappicThread = new SnappicThread();
	     mSnappicThread.start();
	     
	     if(gvParent!=null){
	    	 gvParent.onRefreshComplete();
	     }
	 }
	
	private void doUpdate(){	
		getParent().doUpdate();
	}
	
	private final PullToRefreshBase.OnRefreshListener<GridView> OnRefreshListener = new PullToRefreshBase.OnRefreshListener<GridView>() {
		@Override
		public void onRefresh(PullToRefreshBase<GridView> refreshView) {
			doUpdate();
		}
	};
	
	CameraGridViewFragment.OnPlayRenvivoCameraItemClick OnCameraClick = new CameraGridViewFragment.OnPlayRenvivoCameraItemClick() {
		@Override
		public void onRenvivoCamera(RenvivoCamera cam) {
			getParent().onRenvivoCameraClick(cam);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.camera_preivew_view, null);
	}
	
	/**
	 * Only tree elements whose user data is an RenvivoCamera become grid items.
	 */
	private void LoadAllCamera(){
		// Locks the list so a concurrent reader that also synchronizes on it never sees a
		// half-filled list.
		synchronized(mAllCamera){
			 mAllCamera.clear();
		     for( RenvivoTreeElement node : getParent().elementsData){
		    	 Object userData = node.getUserData();
		     	 if(userData instanceof RenvivoCamera){
		     	 	RenvivoCamera cam = (RenvivoCamera)userData;
		     	 	mAllCamera.add(cam);
		     	 }
		     }
		}
	}
	
	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel, e.g. 40 dip at density 2.0 gives
	 * 80.5, which becomes 80.
	 */
	public static int dip2px(Context context, float dipValue) {      
        final float scale = context.getResources().getDisplayMetrics().density;      
        return (int) (dipValue * scale + 0.5f);      
    }      
  
    public static int px2dip(Context context, float pxValue) {      
        final float scale = context.getResources().getDisplayMetrics().density;      
        return (int) (pxValue / scale + 0.5f);      
    }  
	
	private void CalcPageCount(){
		synchronized(this){
			// Example at density 2 on 720x1280 with a 96 px action bar: height 1280-96-80=1104,
			// gridWidth ceil(660/2)=330, gridHeight ceil(330*240/320)=248 plus 20 gives 268, and
			// 1104/268 gives 4 rows.
			DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
		 	int height = dm.heightPixels - getActivity().getActionBar().getHeight()-dip2px(getActivity(),40);
		 	int gridWidth = (int) Math.ceil((dm.widthPixels-dip2px(getActivity(),30))/2.0f);
		 	// Cell height keeps a 320:240 aspect ratio for the image plus 10 dip of spacing.
		 	int gridHeight = (int) Math.ceil((gridWidth*240)/320.0) + dip2px(getActivity(),10);
		 	int row = height/gridHeight;
		 	  
		 	// Two columns per row, so the example gives 8 cameras a page; 13 cameras need
		 	// ceil(13/8.0)=2 pages, and no cameras give no pages.
		 	int pageSize = row*2;
		 	int PageCount = (int) Math.ceil(mAllCamera.size()/(pageSize*1.0));
		 	mPreviewViews.clear();
		 	  
		 	for(int i=0;i<PageCount;i++){
		 		// Each adapter takes its own slice of mAllCamera, and its cell height drops the 10
		 		// dip spacing, so the example cell is 248 px tall.
		 		CameraGridAdapter adapter = new CameraGridAdapter(this,mAllCamera,i,pageSize);
		 		adapter.mGridHeight =  gridHeight - dip2px(getActivity(),10);
		 		adapter.mGridWidth = gridWidth;
		 		CameraGridViewFragment view = new CameraGridViewFragment(adapter);
		 		view.setOnRefreshListener(OnRefreshListener);
		 		view.setOnItemClickListener(OnCameraClick);
		 		mPreviewViews.add(view);
		 	}
		}
	 }
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Cameras are loaded before CalcPageCount because the page count depends on them.
		LoadAllCamera();
		mViewPager = (ViewPager) getView().findViewById(R.id.pager);
	    CalcPageCount();
	    // The pager adapter gets the same list that CalcPageCount later clears and refills, which
	    // is why onUpdateStop only needs notifyDataSetChanged.
	    mPageAdapter = new CameraPreviewViewPageAdapter(getChildFragmentManager(),mPreviewViews);
	    mViewPager.setAdapter(mPageAdapter);
	    mViewPager.setOnPageChangeListener(new OnPageChanger());
	    mViewPager.setCurrentItem(0);
	    
	    mIndicator = (CirclePageIndicator) getView().findViewById(R.id.indicator);
	    mIndicator.setViewPager(mViewPager);
	    getParent().SetTitle("预览模式");
	}
	
	/**
	 * The snapshot thread lives only between onResume and onPause.
	 */
	public void onResume(){
		super.onResume();
		mSnappicThread = new SnappicThread();
	    mSnappicThread.start();
	}
	
	public void onPause(){
		super.onPause();
		// cancel joins the thread, so onPause returns only after the current capture has stopped.
		if(mSnappicThread!=null){
			mSnappicThread.cancel();
			mSnappicThread = null;
		}
	}
	
	class SnappicThread extends Thread{
		boolean bRun;
		/**
		 * Created with the SnappicThread object on the thread that constructs it, so handleMessage
		 * runs there rather than on the capture thread; each missing piece of the visible page
		 * ends the handler quietly.
		 */
		private Handler handler = new Handler(){
		    public void handleMessage(Message msg) {
		    	View view = mPreviewViews.get(mViewPager.getCurrentItem()).getView();
		    	if(view==null){
		    		return;
		    	}
		    	PullToRefreshGridView gvParent = (PullToRefreshGridView)view.findViewById(R.id.myGrid);
		    	if(gvParent==null){
		    		return;
		    	}
		    	GridView gv = (GridView)gvParent.findViewById(R.id.gridview);
		    	if(gv==null){
		    		return;
		    	}
		    	CameraGridAdapter adapter = (CameraGridAdapter) gv.getAdapter();    
		    	if(adapter==null){
		    		return;
		    	}
		    	String key = msg.getData().getString("camKey"); 
		    	// Only the visible page redraws, and only when the captured camera is on it.
		    	if(adapter.hasKey(key)){
		    		adapter.notifyDataSetChanged();
		    	}
		    }
		};
		
		public RenvivoCameraSnappic renvivoCameraSnappic = new RenvivoCameraSnappic(m_Session.GetSessionId());

	    /**
	     * Ten minutes in milliseconds, 600000.
	     */
	    private long comtimelong = 10*60*1000; //10分钟
		/**
		 * A missing file counts as expired; a file written 11 minutes ago gives 660000 > 600000,
		 * so it is captured again.
		 */
		private boolean CheckFileExpire(String filePath){
			boolean expire = true;
			File snappicPic = new File(filePath);
			if(snappicPic.exists()){
				long lastModified = snappicPic.lastModified();
				long currentTimeMillis = System.currentTimeMillis();
			    expire = (currentTimeMillis-lastModified)>comtimelong;
			}
			return expire;
		}
		
		/**
		 * Captures one camera at a time, skipping offline cameras, snapshots younger than ten
		 * minutes, and every camera when bit 0 of the session right mask is clear.
		 */
		public void run() {
	    	 for(RenvivoCamera camera:mAllCamera){
	    		 if(!bRun){
	    			 break;
	    		 }
	    		 if(!camera.isOnline){
	    			 continue;
	    		 }
	    		 String fileName = GetCacheFilePath(camera);
	    		 if(!CheckFileExpire(fileName)){
	    			 continue;
	    		 }
	    		 if((mSession.GetRightMask()&1)==0){
	    			 continue;
	    		 }
	    		 renvivoCameraSnappic.SnappicAsync(camera.Key, fileName);
	    		 boolean result = renvivoCameraSnappic.WaitComplete(-1);
	    		 // cancel clears bRun and cancels the capture, so a capture ended by cancel posts
	    		 // no message.
	    		 if(!bRun){
	    			break;
	    		 }
		    	 Message msg = handler.obtainMessage();
		    	 Bundle b = new Bundle();
		    	 b.putBoolean("result", result);
		    	 b.putString("camKey", camera.Key);
		    	 msg.setData(b);
		    	 handler.sendMessage(msg);
	    	 }
	     }
		 
		 public void start(){
			 bRun = true;
			 super.start();
		 }
		 
		 /**
		  * bRun is cleared before the capture is cancelled so that run stops at its next check
		  * instead of moving on to the next camera.
		  */
		 public void cancel(){
			 bRun = false;
			 renvivoCameraSnappic.Cancel();
			 try {
				join();
			 } catch (InterruptedException e) {
				e.printStackTrace();
			 }
		 }
	}
	
	/**
	 * Page changes need no action, so every callback is empty.
	 */
	class OnPageChanger implements ViewPager.OnPageChangeListener{
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
		}

		@Override
		public void onPageSelected(int position) {
			
		}
	}
}
