/*
 * Lets the user pick a location on a map and returns it to the caller. The start point comes from
 * the sdkX and sdkY extras, with x used as latitude and y as longitude, and each defaults to 1
 * when absent. A draggable marker is placed there. Each drag end updates x and y and starts a
 * reverse-geocode that, on success, stores the address in nowLocation. Confirming returns the
 * coordinates, that address and the current zoom with RESULT_OK, while Back or the return button
 * gives RESULT_CANCELED.
 */
package com.elrivel.cgproject;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

public class Map extends Activity implements AMap.OnMarkerDragListener,
		GeocodeSearch.OnGeocodeSearchListener {
	private MapView mapView;
	private AMap aMap;
	private LocationManager locationManager;
	private GeocodeSearch gs;
	private MarkerOptions mar;
	private String nowLocation = "";
	private double x, y;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_map);
		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);// 此方法必须调用
		x = getIntent().getDoubleExtra("sdkX", 1);
		y = getIntent().getDoubleExtra("sdkY", 1);
		init();
	}

	/**
	 * 根据传入的坐标设置地图的默认定位和标记
	 */
	private void init() {
		findViewById(R.id.this_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent();
				// "mapy" carries the latitude x and "mapx" the longitude y, both as strings, while
				// zoom is passed as a float.
				intent.putExtra("mapy", x+"");
				intent.putExtra("mapx", y+"");
				// nowLocation is still empty if no reverse-geocode has succeeded yet.
				intent.putExtra("adr", nowLocation);
				intent.putExtra("zoom", aMap.getCameraPosition().zoom);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		findViewById(R.id.this_return).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		gs = new GeocodeSearch(this);
		gs.setOnGeocodeSearchListener(this);
		mar = new MarkerOptions();
		// Looks up the address of the start point with a radius of 200; the answer arrives later
		// in onRegeocodeSearched.
		gs.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(x, y), 200,
				GeocodeSearch.AMAP));
		if (aMap == null) {
			aMap = mapView.getMap();
			addMarkersToMap(x, y);
			setUpMap();
		}
	}

	private void setUpMap() {
		aMap.setOnMarkerDragListener(this);// 设置marker可拖拽事件监听器
	}

	/**
	 * mapView was started with mapView.onCreate, so these lifecycle calls forward each activity
	 * stage to it.
	 */
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	private void addMarkersToMap(double x, double y) {
		LatLng ll = new LatLng(x, y);
		// An anchor of 0.5, 0.5 centres the marker image on the point, and draggable lets drags
		// reach onMarkerDragEnd.
		mar.anchor(0.5f, 0.5f).position(ll).draggable(true);
		aMap.addMarker(mar);
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 30));
	}

	@Override
	public void onMarkerDrag(Marker arg0) {

	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		LatLng ll = marker.getPosition();
		y = ll.longitude;
		x = ll.latitude;
		gs.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(ll.latitude,
				ll.longitude), 200, GeocodeSearch.AMAP));
	}

	@Override
	public void onMarkerDragStart(Marker arg0) {
	}

	@Override
	public void onGeocodeSearched(GeocodeResult arg0, int arg1) {
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// A failed query (no network, for example) comes with an error code and no result.
		if (rCode == AMapException.CODE_AMAP_SUCCESS) {
			nowLocation = result.getRegeocodeAddress().getFormatAddress();
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
		super.onBackPressed();
	}
}
