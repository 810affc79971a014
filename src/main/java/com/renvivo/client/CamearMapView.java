/*
 * Places cameras that have coordinates as pins on an AMap 2D map, which is hosted in a child
 * SupportMapFragment. onActivityCreated adds the map fragment. onResume fetches the map and, when
 * it exists, clears it, attaches the listeners and adds one marker per located camera from the
 * parent's elementsData. onUpdateStop repeats that rebuild. When the map has loaded, the view is
 * fitted to all located cameras. The play icon in a marker's info window hands that marker's
 * camera to the parent.
 */
package com.renvivo.client;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.renvivo.client31.R;
import com.renvivo.sdk.RenvivoCamera;

public class CamearMapView extends BaseFragment
		implements AMap.OnMarkerDragListener, AMap.OnMapLoadedListener, AMap.OnMarkerClickListener,
				AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter {
	AMap aMap;
	SupportMapFragment mapFragment;

	CamearMapView(CameraMainActivity parent) {
		super(parent);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.camear_map_view, null, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mapFragment = SupportMapFragment.newInstance();
		getChildFragmentManager().beginTransaction().replace(R.id.flAMap, mapFragment).commit();
		getParent().SetTitle("地图模式");
	}

	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		// aMap is set only here. setUpMapIfNeeded checks it for null, so if no map is available
		// yet nothing is drawn until a later resume or onUpdateStop.
		aMap = mapFragment.getMap();
		super.onResume();
		setUpMapIfNeeded();
	}
	
	private void initMapMarker() {
		// Only tree nodes whose user data is a RenvivoCamera count, and cameras with an empty x or
		// y are skipped. x is used as latitude and y as longitude. A non-numeric value makes
		// parseFloat throw NumberFormatException.
		for (RenvivoTreeElement node : getParent().elementsData) {
			Object userData = node.getUserData();
			if (userData instanceof RenvivoCamera) {
				RenvivoCamera cam = (RenvivoCamera) userData;
				if (cam.x.length() > 0 && cam.y.length() > 0) {
					float x = Float.parseFloat(cam.x);
					float y = Float.parseFloat(cam.y);
					Marker marker = aMap.addMarker(new MarkerOptions().position(new LatLng(x, y)).title(cam.Name)
							.draggable(false).icon(BitmapDescriptorFactory.fromResource(R.drawable.greenpin)));
					// Attaching the camera to its marker lets the info window's play button get it
					// back later.
					marker.setObject(cam);
				}
			}
		}
	}

	public void onUpdateStop() {
		setUpMapIfNeeded();
	}

	private void setUpMapIfNeeded() {
		if (aMap != null) {
			// Clearing first removes the previous pins, so repeated rebuilds do not stack
			// duplicate markers.
			aMap.clear();
			setUpMap();
			initMapMarker();
		}
	}

	private void setUpMap() {
		if (aMap != null) {
			UiSettings mUiSettings = aMap.getUiSettings();

			aMap.setOnMarkerDragListener(this);// 设置marker可拖拽事件监听器
			aMap.setOnMapLoadedListener(this);// 设置amap加载成功事件监听器
			aMap.setOnMarkerClickListener(this);// 设置点击marker事件监听器
			aMap.setOnInfoWindowClickListener(this);// 设置点击infoWindow事件监听器
			aMap.setInfoWindowAdapter(this);// 设置自定义InfoWindow样式

			mUiSettings.setScrollGesturesEnabled(true);
			mUiSettings.setZoomGesturesEnabled(true);
			mUiSettings.setCompassEnabled(true);
		}
	}

	@Override
	public View getInfoContents(Marker marker) {
		// 不改变窗口
		return null;
	}

	// 定制infowindow窗口的view加入下面代码
	@Override
	public View getInfoWindow(final Marker marker) {

		// A new view is inflated on every call. It shows the marker's title and wires the play
		// icon to this marker.
		View infoWindow = getParent().getLayoutInflater().inflate(R.layout.custom_info_window, null);

		String title = marker.getTitle();

		TextView titleUi = ((TextView) infoWindow.findViewById(R.id.title));

		titleUi.setText(title);

		// OnInfoWindowClick实现功能
		ImageView button = ((ImageView) infoWindow.findViewById(R.id.play));
		 button.setOnClickListener(new View.OnClickListener() {

		 @Override
		 public void onClick(View v) {
			 
			 	// The marker object was set in initMapMarker, so the cast recovers the camera that
			 	// placed this pin.
			 	RenvivoCamera cam = (RenvivoCamera) marker.getObject();
				getParent().onRenvivoCameraClick(cam);
			}
		 });
		return infoWindow;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false leaves the click to the map's default handling instead of consuming it.
		return false;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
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

	@Override
	public void onMapLoaded() {

		// This applies the same filter and coordinate parsing as initMapMarker, so the bounds
		// cover exactly the cameras that got markers.
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		
		int cnt = 0;
		for (RenvivoTreeElement node : getParent().elementsData) {
			Object userData = node.getUserData();
			if (userData instanceof RenvivoCamera) {
				RenvivoCamera cam = (RenvivoCamera) userData;
				if (cam.x.length() > 0 && cam.y.length() > 0) {
					float x = Float.parseFloat(cam.x);
					float y = Float.parseFloat(cam.y);
					bounds.include(new LatLng(x, y));
					cnt++;
				}
			}
		}
		
		// cnt is also passed as the padding argument, so three cameras give 3 pixels of padding.
		// With no located cameras the builder would be empty, so the camera move is skipped.
		if (cnt > 0) aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), cnt));
	}
}
