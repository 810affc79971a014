/*
 * Supplies one page of camera cells to a GridView. The constructor copies the page's slice of the
 * full camera list, and getView binds each cell through a Holder that labels the camera with an
 * online or offline marker and shows its cached snapshot or a placeholder. hasKey lets the preview
 * screen decide whether a finished snapshot belongs to this page.
 */
package com.renvivo.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivo.client31.R;
import com.renvivo.sdk.RenvivoCamera;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * mGridWidth and mGridHeight are filled in by CalcPageCount after construction and applied to
 * every cell.
 */
public class CameraGridAdapter extends BaseAdapter {
	private CamearPreviewView mContext;
	private List<RenvivoCamera> mLists;
	public int mGridHeight;
	public int mGridWidth;
	
	/**
	 * Case-insensitive match against the cameras of this page only.
	 */
	public boolean hasKey(String key){
		for(RenvivoCamera c:mLists){
			if(c.Key.compareToIgnoreCase(key)==0){
				return true;
			}
		}
		return false;
	}
	
	public CameraGridAdapter(CamearPreviewView pContext, List<RenvivoCamera> pConf, int page, int pageSize) {
		this.mContext = pContext;
		mLists = new ArrayList<RenvivoCamera>();
		// Page 1 of size 8 over 13 cameras copies indices 8 to 12, five items; a page past the end
		// copies nothing.
		int i=page*pageSize;
		int end = i+pageSize;
		for(;i<pConf.size() && i < end;i++){
			mLists.add(pConf.get(i));
		}
	}

	@Override
	public int getCount() {
		return mLists.size();
	}

	@Override
	public Object getItem(int position) {
		return mLists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	/**
	 * Stored as the view tag, so a recycled cell keeps its widgets and only its camera changes.
	 */
	private static class Holder  {
		RenvivoCamera cam;
		ImageView img;
		TextView contentText;
		private CamearPreviewView mContext;
		
		Holder(CamearPreviewView context){
			this.mContext = context;
		}
		
		 /**
		  * The offline label differs, but a missing snapshot shows the same placeholder whatever
		  * the camera's status.
		  */
		 void UpdateImage(){
			 Log.d("", "UpdateImage");
			 String fileName = mContext.GetCacheFilePath(cam);
			 if(cam.isOnline){
				 contentText.setText(cam.Name+"(在线)");
			 } else{
				 contentText.setText(cam.Name+"(离线)");
			 }

			 File snappicPic = new File(fileName);
			 if(!snappicPic.exists()){
				if(cam.isOnline){
					img.setImageResource(R.drawable.noimage);
				    img.setScaleType(ImageView.ScaleType.FIT_XY);
				} else{
					img.setImageResource(R.drawable.noimage);
				    img.setScaleType(ImageView.ScaleType.FIT_XY);
				}
			 } else{	 
				 BitmapFactory.Options op=new BitmapFactory.Options();
				 // Decodes at half width and half height, e.g. a 640x480 snapshot becomes 320x240,
				 // a quarter of the pixels.
				 op.inSampleSize=2;
				 Bitmap bm = BitmapFactory.decodeFile(fileName,op);
				 img.clearAnimation();
				 img.setImageBitmap(bm);
				 img.setScaleType(ImageView.ScaleType.FIT_XY);
			 }
			 img.invalidate();
		 }
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder(this.mContext);
			convertView = LayoutInflater.from(mContext.getActivity()).inflate(R.layout.item_camera_preview, null);
			holder.img = (ImageView) convertView.findViewById(R.id.row_icon);
			holder.contentText = (TextView) convertView.findViewById(R.id.row_title);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.cam  = mLists.get(position);
		holder.UpdateImage();
		// Set on every bind so reused cells also take the size computed for this page.
		convertView.setLayoutParams(new AbsListView.LayoutParams(mGridWidth,mGridHeight));
		return convertView;
	}
}
