package com.renvivo.client;

import android.support.v4.app.Fragment;

import com.renvivo.sdk.RenvivoSession;

/**
 * Base for screens hosted by CameraMainActivity. It keeps the parent activity and the shared
 * RenvivoSession.
 */
public class BaseFragment extends Fragment {
	CameraMainActivity mParent;
	RenvivoSession m_Session;
	
	public BaseFragment(CameraMainActivity parent)
	{
		m_Session = RenvivoSession.shareInstance();
		mParent = parent;
	}
	
	public CameraMainActivity getParent() {
		return mParent;
	}
	
	public RenvivoSession getSession() {
		return m_Session;
	}
	
	/**
	 * No-op hooks for when a data update starts and stops. Subclasses override them.
	 */
	public void onUpdateStart() {
		
	}

	public void onUpdateStop() {
		
	}

}
