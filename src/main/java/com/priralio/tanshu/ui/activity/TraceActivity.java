/*
 * Shows a location history on an AMap map for a chosen time window, replays it with a moving
 * marker and lists stay points in a bottom sheet. onCreate sets up the map, an optional marker
 * from the "geo" extra, a default window from midnight today to now, and a hidden sheet. A query
 * click first clamps the window in selectTime, then loads positions for the user, for the person
 * in the "refId" extra, or from bundled asset files when refId is "111". handleLocation rebuilds
 * the path from those positions into the shared mAllPoints list, and a second request fills the
 * stay-point list. Picking times is allowed only for VIP users, and the public setPositionsBean
 * highlights the positions inside one stay interval.
 */
package com.priralio.tanshu.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MultiPointItem;
import com.amap.api.maps.model.MultiPointOverlay;
import com.amap.api.maps.model.MultiPointOverlayOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.utils.SpatialRelationUtil;
import com.amap.api.maps.utils.overlay.MovingPointOverlay;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.priralio.tanshu.R;
import com.priralio.tanshu.base.BaseActivity;
import com.priralio.tanshu.bean.ArrestPointBean;
import com.priralio.tanshu.bean.UserActionReq;
import com.priralio.tanshu.bean.response.LocationInfoRes;
import com.priralio.tanshu.bean.response.StayPointRes;
import com.priralio.tanshu.datepicker.DateFormatUtils;
import com.priralio.tanshu.datepicker.TimePickerManager;
import com.priralio.tanshu.http.ApiCallBack;
import com.priralio.tanshu.http.HttpHelper;
import com.priralio.tanshu.ui.dialog.PermissionSettingDialogFragment;
import com.priralio.tanshu.ui.fragment.trace.HeightFragment;
import com.priralio.tanshu.ui.fragment.trace.TraceFragment;
import com.priralio.tanshu.util.LoadDialogUtils;
import com.priralio.tanshu.util.ProjectUtils;
import com.priralio.tanshu.util.StatusBarUtil;
import com.priralio.tanshu.util.UACollector;
import com.priralio.tanshu.util.UserManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TraceActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "GuijiActivity";
	private MapView mapView;
	/**
	 * 用于显示地图
	 */
	private AMap mAMap;

	/**
	 * 有序的全部坐标点
	 */
	private List<LatLng> mAllPoints;
	/**
	 * Latest position response, kept so setPositionsBean can filter its positions by time later;
	 * it is null until the first load finishes.
	 */
	private LocationInfoRes mLocationInfoRes;

	/**
	 * Created once by startMove and reused for every later load, then released in onDestroy.
	 */
	private MovingPointOverlay smoothMarker;

	/**
	 * Empty means the user's own trace, "111" means the bundled asset data, and any other value is
	 * sent as the other person's id.
	 */
	private String mRefID;

	/**
	 * Query window in epoch milliseconds, sent as "from" and "to"; selectTime keeps the span at 24
	 * hours or less and keeps the start no later than the end.
	 */
	private long mStartTime;
	private long mEndTime;

	/**
	 * Time labels show the window as "yyyy-MM-dd HH:mm"; updateTimeView and selectTime keep them
	 * in step with mStartTime and mEndTime.
	 */
	private TextView tv_start_time;
	private TextView tv_start_time_tip;
	private TextView tv_end_time;
	private TextView tv_end_time_tip;
	private ImageView iv_query;
	private TextView tv_vip_tip;
	private TextView tv_open_vip;
	private TextView tv_check_trace;

	/**
	 * Cached from UserManager by updateVipView; the time fields check it before opening a picker.
	 */
	private boolean isVip = false;
	public AMapLocationClient mLocationClient = null;
	private TimePickerManager mTimeManager;

	private ConstraintLayout cl_time;
	/**
	 * The full-path line; mPolylineDot is the wider highlight for one stay interval. Each is
	 * removed before it is redrawn so old lines do not pile up on the map.
	 */
	private Polyline mPolyline;
	private Polyline mPolylineDot;
	/**
	 * Makes sure the location tip toast is shown at most once per activity instance.
	 */
	private boolean isShowed = false;

	private ConstraintLayout llBottomSheet;
	BottomSheetBehavior bottomSheetBehavior;

	/**
	 * Stay points from the latest response (or asset file), shared by the sheet's trace tab and
	 * updateStayPoints; null until loaded.
	 */
	ArrayList<StayPointRes.PositionsBean> stayPoints;
	MultiPointOverlay multiPointOverlay;
	private TraceFragment traceFragment;
	/**
	 * Parsed from the "geo" extra; they stay 0 when the extra is missing or cannot be parsed.
	 */
	private double mLastLong;
	private double mLastLat;
	private Marker marker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		StatusBarUtil.setTransparent(this, true);
		setContentView(R.layout.guiji_layout);
		MobclickAgent.onEvent(mActivity, "trace");
		mapView = findViewById(R.id.mapView);
		// MapView must get every lifecycle call from its host, so onPause, onResume,
		// onSaveInstanceState and onDestroy below pass theirs on as well.
		mapView.onCreate(savedInstanceState);// 此方法必须重写
		if (mAMap == null) {
			mAMap = mapView.getMap();

			UiSettings uiSettings = mAMap.getUiSettings();
			uiSettings.setMyLocationButtonEnabled(false);
			uiSettings.setZoomControlsEnabled(false);

		}

		mAllPoints = new ArrayList<>();
		Intent intent = getIntent();
		mRefID = intent.getStringExtra("refId");
		String geo = intent.getStringExtra("geo");
		RelativeLayout toolbar = findViewById(com.chuangao.airtag.R.id.toolbar);
		cl_time = findViewById(R.id.cl_time);
		if (!TextUtils.isEmpty(mRefID)) {
			initToolBar(toolbar, getString(R.string.ta_guiji));
		} else {
			initToolBar(toolbar, getString(R.string.my_guiji));
		}
		// For "120.1,30.2" the comma sits at index 5, so lon is "120.1", lat is "30.2", and the
		// camera moves to that point at zoom 17 with 30 degrees of tilt.
		if (!TextUtils.isEmpty(geo)) {
			int position = geo.indexOf(",");
			// Needs at least two characters before the comma. The extra is "longitude,latitude". A
			// parse failure is swallowed, leaving no marker and the default camera.
			if (position > 1) {
				String lon = geo.substring(0, position);
				String lat = geo.substring(position + 1);
				try {
					mLastLong = Double.parseDouble(lon);
					mLastLat = Double.parseDouble(lat);
					LatLng mLastPoint = new LatLng(mLastLat, mLastLong);
					addMarker(mLastLong, mLastLat, R.mipmap.ic_trace_end);
					CameraUpdate mUpdate = CameraUpdateFactory
							.newCameraPosition(new CameraPosition(mLastPoint,
									17, 0, 30));
					mAMap.moveCamera(mUpdate);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// initView must run before the time labels are written below and before updateVipView,
		// which changes the visibility of the views it looks up.
		init();
		initView();
		// Default window: midnight today to now. At 14:37 the labels read today 00:00 and today
		// 14:37, found by formatting now as a date only and parsing it back.
		mEndTime = System.currentTimeMillis();
		String end = DateFormatUtils.long2Str(mEndTime, "yyyy-MM-dd HH:mm");
		mStartTime = DateFormatUtils.str2Long(DateFormatUtils.long2Str(mEndTime, "yyyy-MM-dd"), "yyyy-MM-dd");
		String start = DateFormatUtils.long2Str(mStartTime, "yyyy-MM-dd HH:mm");
		tv_start_time.setText(start);
		tv_end_time.setText(end);
		initBottomSheet();
		updateVipView();
		if (!TextUtils.isEmpty(UserManager.getInstance().getLocation_tips()) && !isShowed) {
			ToastUtils.showLong(UserManager.getInstance().getLocation_tips());
			isShowed = true;
		}
	}
	@Override
	public void onBackPressed() {
		if (bottomSheetBehavior != null) {
			if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
				super.onBackPressed();
			} else {
				bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
			}
		} else {
			super.onBackPressed();
		}
	}
	/**
	 * The sheet starts hidden with no peek height and takes 68% of the screen height, e.g. 1632 px
	 * on a 2400 px screen. Peek height rises to 80 dp only once stay points arrive.
	 */
	private void initBottomSheet() {
		llBottomSheet = findViewById(R.id.bottom_sheet);
		bottomSheetBehavior = BottomSheetBehavior.from(llBottomSheet);

		bottomSheetBehavior.setPeekHeight(0);
		bottomSheetBehavior.setHideable(false);
		bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
		ViewGroup.LayoutParams params = llBottomSheet.getLayoutParams();
		params.height = (int) (ScreenUtils.getScreenHeight() * 0.68);
		llBottomSheet.setLayoutParams(params);
		RadioGroup radioGroup = llBottomSheet.findViewById(R.id.radio_group);
		// Each tab switch swaps in a new fragment. The trace tab is built from the current
		// stayPoints, which may still be null if none have loaded.
		radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
			switch (radioGroup.getCheckedRadioButtonId()) {
				case R.id.rb_height:
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.fl_container, HeightFragment.newInstance(mRefID))
							.commit();
					break;
				case R.id.rb_trace:
					traceFragment = TraceFragment.newInstance(stayPoints);
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.fl_container, traceFragment)
							.commit();
					break;
				default:
					break;
			}
		});
	}
	/**
	 * Takes longitude before latitude, while LatLng takes latitude first, so the arguments are
	 * swapped when the point is built.
	 */
	private void addMarker(double lon, double lat, int res) {
		LatLng latLng = new LatLng(lat, lon);
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(latLng);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), res);
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
		mAMap.addMarker(markerOptions);
	}
	/**
	 * Type 1 sets the start and type 2 sets the end; any other type is ignored. The text must
	 * match "yyyy-MM-dd HH:mm" to be parsed.
	 */
	private void updateTimeView(String time, int type) {
		long millis = DateFormatUtils.str2Long(time, "yyyy-MM-dd HH:mm");

		if (type == 1) {
			mStartTime = millis;
			tv_start_time.setText(time);
		} else if (type == 2) {
			mEndTime = millis;
			tv_end_time.setText(time);
		}
	}

	/**
	 * Re-reads VIP state when the user comes back, for example after payOrLogin, so the query icon
	 * and VIP prompts match the new status.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		updateVipView();
	}

	private void updateVipView() {
		if (UserManager.getInstance().isVip()) {
			isVip = true;
			iv_query.setVisibility(View.VISIBLE);
			tv_vip_tip.setVisibility(View.GONE);
			tv_open_vip.setVisibility(View.GONE);
			tv_check_trace.setVisibility(View.GONE);
		} else {
			isVip = false;
			iv_query.setVisibility(View.GONE);
			tv_vip_tip.setVisibility(View.VISIBLE);
			tv_open_vip.setVisibility(View.VISIBLE);
			tv_check_trace.setVisibility(View.VISIBLE);
		}
		// For the "111" id, each call simulates a check-trace click, so the asset data loads on
		// create and again on every restart.
		if (TextUtils.equals(mRefID, "111")) {
			tv_check_trace.performClick();
		}
	}

	private void initView() {
		tv_start_time = findViewById(R.id.tv_start_time);
		tv_start_time_tip = findViewById(R.id.tv_start_time_tip);
		tv_end_time = findViewById(R.id.tv_end_time);
		tv_end_time_tip = findViewById(R.id.tv_end_time_tip);
		iv_query = findViewById(R.id.iv_query);
		tv_vip_tip = findViewById(R.id.tv_vip_tip);
		tv_open_vip = findViewById(R.id.tv_open_vip);
		tv_check_trace = findViewById(R.id.tv_check_trace);

		tv_start_time.setOnClickListener(this);
		tv_start_time_tip.setOnClickListener(this);
		tv_end_time_tip.setOnClickListener(this);
		tv_end_time.setOnClickListener(this);
		iv_query.setOnClickListener(this);
		tv_vip_tip.setOnClickListener(this);
		tv_check_trace.setOnClickListener(this);
		tv_open_vip.setOnClickListener(this);
		findViewById(com.chuangao.airtag.R.id.iv_back).setOnClickListener(this);
	}

	private void init() {
		if (mAMap == null) {
			mAMap = mapView.getMap();
		}
	}

	@Override
	public void onClick(View v) {
		// Any click first restarts location updates, but only when a location client has been set
		// on the public field.
		if (mLocationClient != null) {
			mLocationClient.startLocation();
		}

		switch (v.getId()) {
			// No break here: the open-VIP click logs a user action and then falls through to
			// payOrLogin with the VIP tip.
			case R.id.tv_open_vip:
				UACollector.Companion.getInstance().sendUserAction(new UserActionReq.Data(System.currentTimeMillis(),
						"tv_open_vip_click",
						"tv_open_vip", "click", "trace_activity"
				));
			case R.id.tv_vip_tip:
				payOrLogin();
				break;
			// Also falls through: the check-trace click logs a user action and then runs the same
			// query path as the query icon.
			case R.id.tv_check_trace:
				UACollector.Companion.getInstance().sendUserAction(new UserActionReq.Data(System.currentTimeMillis(),
						"tv_check_trace_click",
						"tv_check_trace", "click", "trace_activity"
				));
			case R.id.iv_query:
				// Clamps the window before it is used; the point list is then cleared because
				// handleLocation only appends to it.
				selectTime();
				mAllPoints.clear();
				if (TextUtils.equals(mRefID, "111")) {
					// Only the time of day of this constant is kept; it is joined with yesterday's
					// date. The start becomes yesterday at midnight, so the labels show
					// yesterday's window.
					mEndTime = 1598844314000L;
					String end = DateFormatUtils.long2Str(mEndTime, "yyyy-MM-dd HH:mm");
					String date = DateFormatUtils.long2Str(System.currentTimeMillis() - 86400000 + 1, "yyyy-MM-dd");
					String endTime = date + " " + end.split(" ")[1];
					mStartTime = DateFormatUtils.str2Long(date, "yyyy-MM-dd");
					mEndTime = DateFormatUtils.str2Long(endTime, "yyyy-MM-dd HH:mm");
					String start = DateFormatUtils.long2Str(mStartTime, "yyyy-MM-dd HH:mm");
					tv_start_time.setText(start);
					tv_end_time.setText(endTime);
					String locationsJson = ProjectUtils.getFromAssets("locations.json");
					LocationInfoRes infoRes = new Gson().fromJson(locationsJson, LocationInfoRes.class);
					handleLocation(infoRes);
					String stayPointsJson = ProjectUtils.getFromAssets("staypoints.json");
					StayPointRes stayPointRes = new Gson().fromJson(stayPointsJson, StayPointRes.class);
					stayPoints = stayPointRes.getPositions();
					// Asset data fills the sheet directly, because no network callback runs for
					// this branch.
					updateStayPoints();
				} else if (TextUtils.isEmpty(mRefID)) {
					getMyPosition();
				} else {
					getFriendsPosition(mRefID);
				}
				break;

			case R.id.tv_end_time:
			case R.id.tv_end_time_tip:
				// Non-VIP users are sent to payOrLogin and the picker never opens.
				if (!isVip) {
					ToastUtils.showShort("仅会员可选时间段");
					payOrLogin();
					return;
				}
				// Records which picker was opened last; selectTime reads this field to decide
				// which end of the window to keep.
				type = 2;
				MobclickAgent.onEvent(mActivity, "trace_end_time");
				if (mTimeManager == null) {
					mTimeManager = new TimePickerManager(this);
				}
				setTimePickerListener();
				Calendar endCalendar = Calendar.getInstance();
				endCalendar.setTimeInMillis(mEndTime);
				mTimeManager.show(2, endCalendar);
				break;
			case R.id.tv_start_time:
			case R.id.tv_start_time_tip:
				if (!isVip) {
					ToastUtils.showShort("仅会员可选时间段");
					payOrLogin();
					return;
				}
				type = 1;
				MobclickAgent.onEvent(mActivity, "trace_start_time");
				if (mTimeManager == null) {
					mTimeManager = new TimePickerManager(this);
				}
				setTimePickerListener();
				Calendar startCalendar = Calendar.getInstance();
				startCalendar.setTimeInMillis(mStartTime);
				mTimeManager.show(1, startCalendar);
				break;
			case com.chuangao.airtag.R.id.iv_back:
				onBackPressed();
				break;
			default:
				break;
		}
	}

	/**
	 * Shows the sheet at 80 dp the first time stay points exist, or refreshes the list on later
	 * calls and collapses an expanded sheet. With no points it removes the fragment and hides the
	 * sheet again.
	 */
	private void updateStayPoints() {
		if (stayPoints != null && stayPoints.size() > 0) {
			if (traceFragment == null) {
				bottomSheetBehavior.setPeekHeight(SizeUtils.dp2px(80), true);
				traceFragment = TraceFragment.newInstance(stayPoints);
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.fl_container, traceFragment)
						.commit();

			} else {
				traceFragment.updateAdapter(stayPoints);
				if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
					bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
				}
			}
		} else {
			if (traceFragment != null) {
				getSupportFragmentManager().beginTransaction().remove(traceFragment).commit();
				traceFragment = null;
			}
			bottomSheetBehavior.setPeekHeight(0);
		}
	}

	/**
	 * 1 for the start picker, 2 for the end picker; it defaults to 1 before any picker has been
	 * opened.
	 */
	private int type = 1;

	/**
	 * Keeps the edited end. With type 1, a start of 00:00 and an end of 06:00 the next day (30 h),
	 * the end becomes start + 24 h, capped at now. With type 2 the end is capped at now and the
	 * start becomes end − 24 h, here 06:00 on the first day.
	 */
	private void selectTime(){

		if (mEndTime - mStartTime > 86400000) {
			ToastUtils.showLong("时间跨度不能大于24小时");
			if (type == 1) {
				if (mStartTime > System.currentTimeMillis()) {
					mStartTime = System.currentTimeMillis() - 86400000;
					tv_start_time.setText(DateFormatUtils.long2Str(mStartTime, "yyyy-MM-dd HH:mm"));
				}
				mEndTime = mStartTime + 86400000;
				if (mEndTime > System.currentTimeMillis()) {
					mEndTime = System.currentTimeMillis();
				}
				tv_end_time.setText(DateFormatUtils.long2Str(mEndTime, "yyyy-MM-dd HH:mm"));
			} else {
				if (mEndTime > System.currentTimeMillis()) {
					mEndTime = System.currentTimeMillis();
				}
				tv_end_time.setText(DateFormatUtils.long2Str(mEndTime, "yyyy-MM-dd HH:mm"));
				mStartTime = mEndTime - 86400000;
				tv_start_time.setText(DateFormatUtils.long2Str(mStartTime, "yyyy-MM-dd HH:mm"));
			}
		}
		// A start after the end gets the same repair, except that with type 2 the end is not
		// capped at now first.
		if (mStartTime > mEndTime) {
			ToastUtils.showLong("开始时间必须早于结束时间");
			if (type == 1) {
				if (mStartTime > System.currentTimeMillis()) {
					mStartTime = System.currentTimeMillis() - 86400000;
					tv_start_time.setText(DateFormatUtils.long2Str(mStartTime, "yyyy-MM-dd HH:mm"));
				}
				mEndTime = mStartTime + 86400000;
				if (mEndTime > System.currentTimeMillis()) {
					mEndTime = System.currentTimeMillis();
				}
				tv_end_time.setText(DateFormatUtils.long2Str(mEndTime, "yyyy-MM-dd HH:mm"));
			} else {
				mStartTime = mEndTime - 86400000;
				tv_start_time.setText(DateFormatUtils.long2Str(mStartTime, "yyyy-MM-dd HH:mm"));
			}
		}
	}

	private void setTimePickerListener() {
		if (mTimeManager != null) {
			mTimeManager.setListener(new TimePickerManager.TimePickerInterface() {
				@Override
				public void setTimeSelectChangeListener(String time, int type) {
					updateTimeView(time, type);
				}

				@Override
				public void setTime(String startTime, int type) {
					selectTime();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		// The move listener is cleared before destroy so no callback reaches the activity while it
		// is being torn down.
		if (smoothMarker != null) {
			smoothMarker.setMoveListener(null);
			smoothMarker.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * Needs a login; the request asks for at most 1000 positions in the current window. On success
	 * the path is drawn first, then own stay points are requested with a null refId.
	 */
	private void getMyPosition() {
		if (!checkIsLogin(true)) {
			return;
		}
		LoadDialogUtils.showLoadingDialog(this);
		Map<String, Object> map = new HashMap<>();
		map.put("from", mStartTime);
		map.put("to", mEndTime);
		map.put("limit", 1000);
		// Analytics map that gets a "status" entry and is sent as the "trace_get" event on either
		// outcome.
		Map m = getStringObjectMap();

		HttpHelper.getApiService().getMyLocationInfos(map).enqueue(new ApiCallBack<LocationInfoRes>() {
			@Override
			public void onFail(int code, String msg) {
				super.onFail(code, msg);
				LoadDialogUtils.closeDialog();
				m.put("status", "onFail");
				MobclickAgent.onEventObject(mActivity, "trace_get", m);
			}

			@Override
			public void onSuccess(LocationInfoRes locationInfoRes) {
				LoadDialogUtils.closeDialog();
				m.put("status", "onSuccess");
				MobclickAgent.onEventObject(mActivity, "trace_get", m);
				handleLocation(locationInfoRes);
				getStayPoints(null);
			}
		});
	}

	/**
	 * Removes the old lines and highlight dots, then adds every position whose latitude and
	 * longitude are both positive to mAllPoints. A path is drawn only when the response has more
	 * than one position; otherwise a tip popup opens below the time bar.
	 */
	private void handleLocation(LocationInfoRes locationInfoRes) {
		mLocationInfoRes = locationInfoRes;
		if (mPolyline != null) {
			mPolyline.remove();
		}
		if (mPolylineDot != null) {
			mPolylineDot.remove();
		}
		if (multiPointOverlay != null) {
			multiPointOverlay.remove();
		}
		if (locationInfoRes.getPositions() != null && locationInfoRes.getPositions().size() > 1) {
			for (LocationInfoRes.PositionsBean positionsBean : locationInfoRes.getPositions()) {
				double lat = positionsBean.getLatitude();
				double lon = positionsBean.getLongitude();
				if (lat > 0 && lon > 0) {
					LatLng latLng = new LatLng(lat, lon);
					mAllPoints.add(latLng);
				}
			}
			//添加轨迹线
			addPolylineInPlayGround();
			//开始移动
			startMove();
		} else {
			showPopupWindow(cl_time);
		}
	}

	/**
	 * An empty or null refId picks the user's own stay-point endpoint; anything else asks for that
	 * person's. The "stayPoint" flag is sent along with the window.
	 */
	private void getStayPoints(String refId) {
		Map<String, Object> map = new HashMap<>();
		map.put("from", mStartTime);
		map.put("to", mEndTime);
		map.put("stayPoint", true);
		(TextUtils.isEmpty(refId) ? HttpHelper.getApiService().getMyStayPoints(map)
				: HttpHelper.getApiService().getStayPoints(refId, map)).enqueue(new ApiCallBack<StayPointRes>() {

			@Override
			public void onFail(int code, String msg) {
				super.onFail(code, msg);
				LoadDialogUtils.closeDialog();
			}

			@Override
			public void onSuccess(StayPointRes res) {
				LoadDialogUtils.closeDialog();
				stayPoints = res.getPositions();
				// Same sheet handling as updateStayPoints: first result adds the fragment with an
				// 80 dp peek, later ones refresh it, and an empty result removes it.
				if (stayPoints != null && stayPoints.size() > 0) {
					if (traceFragment == null) {
						bottomSheetBehavior.setPeekHeight(SizeUtils.dp2px(80), true);
						traceFragment = TraceFragment.newInstance(stayPoints);
						getSupportFragmentManager().beginTransaction()
								.replace(R.id.fl_container, traceFragment)
								.commit();

					} else {
						traceFragment.updateAdapter(stayPoints);
						if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
							bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
						}
					}
				} else {
					if (traceFragment != null) {
						getSupportFragmentManager().beginTransaction().remove(traceFragment).commit();
						traceFragment = null;
					}
					bottomSheetBehavior.setPeekHeight(0);
				}
			}
		});
	}

	/**
	 * Same flow as getMyPosition, plus an offset of 0; stay points are then fetched for the same
	 * refId.
	 */
	private void getFriendsPosition(String refId) {
		if (!checkIsLogin(true)) return;
		LoadDialogUtils.showLoadingDialog(this);

		Map<String, Object> map = new HashMap<>();
		map.put("offset", 0);
		map.put("limit", 1000);
		map.put("from", mStartTime);
		map.put("to", mEndTime);
		Map m = getStringObjectMap();

		HttpHelper.getApiService().getCarePersonPosition(refId, map).enqueue(new ApiCallBack<LocationInfoRes>() {
			@Override
			public void onFail(int code, String msg) {
				super.onFail(code, msg);
				LoadDialogUtils.closeDialog();
				m.put("status", "onFail");
				MobclickAgent.onEventObject(mActivity, "trace_get", m);
			}

			@Override
			public void onSuccess(LocationInfoRes locationInfoRes) {
				m.put("status", "onSuccess");
				LoadDialogUtils.closeDialog();
				MobclickAgent.onEventObject(mActivity, "trace_get", m);
				handleLocation(locationInfoRes);
				getStayPoints(refId);


			}
		});
	}

	/**
	 * Fits the camera to all points with 200 px padding and then replays the path; it does nothing
	 * with fewer than two points.
	 */
	public void startMove() {
		List<LatLng> points = mAllPoints;
		if (points.size() > 1) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (LatLng latLng : points) {
				builder.include(latLng);// 把所有点都include进去（LatLng类型）

			}

			mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 200));
			if (smoothMarker == null) {
				marker = mAMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_trace_start))
						.anchor(0.5f, 0.5f));
				smoothMarker = new MovingPointOverlay(mAMap, marker);
			}
			LatLng drivePoint = points.get(0);
			// The library returns the index of the path point nearest drivePoint; that entry is
			// replaced by drivePoint and the replay starts there. The sublist is a view backed by
			// mAllPoints.
			Pair<Integer, LatLng> pair = SpatialRelationUtil.calShortestDistancePoint(points, drivePoint);
			points.set(pair.first, drivePoint);
			List<LatLng> subList = points.subList(pair.first, points.size());
			smoothMarker.setPoints(subList);
			// The replay of the whole sublist is set to last 10 seconds.
			smoothMarker.setTotalDuration(10);
			smoothMarker.startSmoothMove();
			marker.showInfoWindow();
		}

	}

	/**
	 * 在地图上添加全部坐标点的轨迹线
	 */
	private void addPolylineInPlayGround() {
		List<LatLng> points = mAllPoints;
		// Drawn 4 dp wide in one solid colour; the stay highlight uses 6 dp so it stands out over
		// this line.
		mPolyline = mAMap.addPolyline(new PolylineOptions()
				.addAll(points).useGradient(false)
				.width(SizeUtils.dp2px(4)));
		mPolyline.setColor(ContextCompat.getColor(mActivity, R.color.colorPolyline));

	}

	private void showPopupWindow(View view) {
		View contentView = LayoutInflater.from(view.getContext()).inflate(R.layout.popup_window_permission_tip, null);
		TextView tv_tip = contentView.findViewById(R.id.tv_tip);
		// Own trace gets a permission hint that opens the permission dialog; another person's
		// trace opens the guide page, whose URL can be overridden in SPUtils under
		// "setting_guide_url".
		if (TextUtils.isEmpty(mRefID)) {
			tv_tip.setText("未获取到轨迹，请确认手机权限设置是否正确，点击查看");
		}
		tv_tip.setOnClickListener(view1 -> {
			if (TextUtils.isEmpty(mRefID)) {
				PermissionSettingDialogFragment dialogFragment = PermissionSettingDialogFragment.newInstance();
				dialogFragment.show(getSupportFragmentManager(), "PermissionSettingDialogFragment");
			} else {
				goWeb(getString(R.string.setting_course), SPUtils.getInstance().getString("setting_guide_url", "https://guide.example/mobile-setting"));
			}

		});
		PopupWindow popupWindow = new PopupWindow(contentView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable());
		int[] location = new int[2];
		view.getLocationInWindow(location);
		// Places the popup 24 dp below the anchor's bottom edge, e.g. y 100 px and height 150 px
		// at 3x density give 100 + 150 + 72 = 322 px.
		int y = location[1];
		popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, 0, y + view.getHeight() + SizeUtils.dp2px(24));

	}

	/**
	 * Only types above 1 draw a highlight: positions whose time lies inside the bean's start and
	 * end (inclusive) become white dots and a wider line. Any type collapses an expanded sheet so
	 * the map stays visible.
	 */
	public void setPositionsBean(ArrestPointBean bean) {
		if (bean.getType() > 1) {
			if (multiPointOverlay != null) {
				multiPointOverlay.remove();
			}
			MultiPointOverlayOptions overlayOptions = new MultiPointOverlayOptions();

			View view = new View(getApplicationContext());
			view.setBackgroundResource(R.drawable.dot_white);
			overlayOptions.icon(BitmapDescriptorFactory.fromView(view));
			multiPointOverlay = mAMap.addMultiPointOverlay(overlayOptions);

			List<MultiPointItem> multiPointItems = new ArrayList<>();
			// Uses the last response, not mAllPoints, so the position times are still there for
			// the window check.
			if (mLocationInfoRes.getPositions() != null && mLocationInfoRes.getPositions().size() > 1) {
				List<LatLng> points = new ArrayList<>();

				for (LocationInfoRes.PositionsBean positionsBean : mLocationInfoRes.getPositions()) {
					double lat = positionsBean.getLatitude();
					double lon = positionsBean.getLongitude();
					double time = positionsBean.getTime();
					if (time >= bean.getStartTime() && time <= bean.getEndTime()) {
						LatLng latLng = new LatLng(lat, lon);
						points.add(latLng);
						multiPointItems.add(new MultiPointItem(latLng));
					}
				}

				multiPointOverlay.setItems(multiPointItems);
				//添加轨迹
				if (mPolylineDot != null) {
					mPolylineDot.remove();
				}
				addHighlightPolyline(points);
			}
		}
		if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
		}

	}

	/**
	 * The camera fits the highlighted points with 360 px padding, more than the full path uses;
	 * with fewer than two points the line is drawn but the camera stays put.
	 */
	private void addHighlightPolyline(List<LatLng> points) {
		mPolylineDot = mAMap.addPolyline(new PolylineOptions()
				.addAll(points).useGradient(false)
				.width(SizeUtils.dp2px(6)));
		mPolylineDot.setColor(ContextCompat.getColor(mActivity, R.color.colorPolyline));
		if (points.size() > 1) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (LatLng latLng : points) {
				builder.include(latLng);// 把所有点都include进去（LatLng类型）

			}
			mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 360));
		}
	}

}
