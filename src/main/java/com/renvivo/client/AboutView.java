package com.renvivo.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvivo.client31.R;

public class AboutView extends BaseFragment {

	AboutView(CameraMainActivity parent) {
		super(parent);
	}
	
	/**
	 * Looks up the installed package's versionName. It returns "" when that name is null or empty,
	 * and also when the lookup throws, since the exception is only logged. Callers therefore
	 * always get a non-null string.
	 */
	public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            // ---get the package info---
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
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		TextView txtVersion = (TextView)getView().findViewById(R.id.txtVersion);
		// version_info is used as a format pattern with one argument. An empty version name leaves
		// that placeholder blank rather than failing.
		String strVersion = String.format(getString(R.string.version_info), 
				AboutView.getAppVersionName(getParent().getApplicationContext()) );
		txtVersion.setText(strVersion);
		
		getParent().SetTitle("关于我们");
		
	    TextView txtTel = (TextView)getView().findViewById(R.id.txtTel);
	    TextView txtMail = (TextView)getView().findViewById(R.id.txtMail);
	    TextView txtUrl = (TextView)getView().findViewById(R.id.txtUrl);
	    TextView txtAddress = (TextView)getView().findViewById(R.id.txtAddress);
	    TextView txtCopyRight = (TextView)getView().findViewById(R.id.txtCopyRight);
	    
	    // These texts come from the layout, so a field left blank there is set to GONE and takes
	    // no space, instead of showing as an empty row.
	    if( txtTel.getText().length() == 0 )
	    	txtTel.setVisibility(View.GONE);
	    
	    if( txtMail.getText().length() == 0 )
	    	txtMail.setVisibility(View.GONE);
	    
	    if( txtUrl.getText().length() == 0 )
	    	txtUrl.setVisibility(View.GONE);
	    
	    if( txtAddress.getText().length() == 0 )
	    	txtAddress.setVisibility(View.GONE);
	    
	    if( txtCopyRight.getText().length() == 0 )
	    	txtCopyRight.setVisibility(View.GONE);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
     return inflater.inflate(R.layout.aboutview, null);
  }

}
