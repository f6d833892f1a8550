/*
 * Shows a Google map for a ride service in which one fragment serves two roles, chosen by the
 * stored "is_user" flag. A rider sees nearby drivers polled every 30 seconds, can drop and drag a
 * destination pin, and can message a driver. A driver reports position or seat availability every
 * 30 seconds and gets incoming riders drawn as markers plus two route legs. GPS fixes arrive in
 * onLocationChanged, which keeps CURRENT_POS and mLatLng current and redraws routes through
 * AsyncTasks that add polylines on the UI thread. Server calls go through JSONRequestResponse with
 * a request code and return to SuccessResponse or ErrorResponse; onCreate must create
 * locationManager and onCreateView must set gMap before onActivityCreated starts the timers.
 */
package me.obroto.map.fragments;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.examples.toolbox.updated.IParseListener;
import com.android.volley.examples.toolbox.updated.JSONRequestResponse;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import me.obroto.map.BaseApplication;
import me.obroto.map.R;
import me.obroto.map.activities.ChatActivity;
import me.obroto.map.activities.LoginActivity;
import me.obroto.map.adapters.PopupAdapter;
import me.obroto.map.anim.CustomAnimation;
import me.obroto.map.anim.CustomZoomAnimation;
import me.obroto.map.maputils.Constant;
import me.obroto.map.maputils.GMapV2Direction;
import me.obroto.map.maputils.IMessageReceived;
import me.obroto.map.maputils.ServiceURL;
import me.obroto.map.maputils.Utils;
import me.obroto.map.models.MapWrapperLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class FragmentCarMap extends Fragment implements LocationListener,
		IParseListener, IMessageReceived
{

	/**
	 * Map taken from the SupportMapFragment in onCreateView; every marker and polyline in this
	 * class is added through it, so it must be set before any route or marker code runs.
	 */
	private GoogleMap gMap;
	/**
	 * Bounds spanning SELECTED_LOCATION and the current position, rebuilt on each location update
	 * while a location is selected; null when either end is null.
	 */
	private LatLngBounds latlngBounds;
	/**
	 * Static target set by clicking the destination marker's info window; once non-null, every
	 * location update requests a driving route from the current fix to it.
	 */
	public static LatLng SELECTED_LOCATION;
	/**
	 * Driver markers from the last nearest-driver response; the whole list is removed from the map
	 * and replaced each time a new list arrives.
	 */
	List<Marker> markers;
	String provider;
	View v;
	/**
	 * Public static flag that is true only between onResume and onPause.
	 */
	public static boolean isVisible = false;
	/**
	 * newPolyline is the single route drawn by handleGetDirectionsResult; the other two are the
	 * rider-to-destination and driver-to-rider legs. Each is removed before its replacement is
	 * added, so at most one of each stays on the map.
	 */
	Polyline newPolyline, lineDriverToUser, lineUserToDest;
	/**
	 * userMarker is an incoming rider on a driver's map; destMarker is either that rider's
	 * destination or the draggable pin a rider drops.
	 */
	public Marker userMarker, destMarker;
	/**
	 * Destination sent with a contact request; set by dragging the pin or by an incoming rider's
	 * bundle, and sendMsg refuses to send while it is null.
	 */
	LatLng destLatLng;
	MarkerOptions destMarkerOptions;
	Circle circle;
	Button btnDropPin;
	/**
	 * Maps a marker id to the image_thumb string for that marker; the same table is handed to
	 * popupAdapter so the info window can look it up by marker.
	 */
	private Hashtable<String, String> markersHash;
	PopupAdapter popupAdapter;
	MapWrapperLayout mapWrapperLayout;
	/**
	 * The update timer posts the driver's position every 30 s and the get timer polls nearest
	 * drivers for a rider; only the one matching the role is scheduled, and onDetach cancels both.
	 */
	Timer updateDriverLocationTimer, getDriverLocationTimer;
	TimerTask updateDriverLocationTimerTask, getDriverLocationTimerTask;
	ValueAnimator vAnimator;
	/**
	 * Destination pin bitmap decoded once in onCreateView and reused each time a rider drops a
	 * pin.
	 */
	Bitmap destBmp;
	protected boolean gps_enabled, network_enabled;
	protected LocationManager locationManager;
	protected String latitude, longitude;
	private int width, height;
	Utils utils;
	/**
	 * Progress dialog of the latest pending send; whichever response arrives next, success or
	 * error, dismisses it.
	 */
	ProgressDialog pd;
	WebView advertWebView;

	/**
	 * Lets only the first fix move the camera, so later updates leave the user's pan and zoom
	 * alone.
	 */
	boolean hasLocationOnce = false;
	/**
	 * For a rider, whether a pin is dropped (toggled by btnDropPin); for a driver, whether an
	 * incoming rider with a destination is shown.
	 */
	boolean hasDestination = false;
	/**
	 * Latest incoming rider bundle; the delayed runnable in showNewUserPopup reads this field
	 * rather than its parameter.
	 */
	Bundle bundle;
	/**
	 * Static last known position, always assigned together with mLatLng; it stays null until the
	 * first fix, and several methods dereference it inside try blocks.
	 */
	static LatLng CURRENT_POS;
	CheckBox chkTrafficData;

	public FragmentCarMap()
	{

	}

	static FragmentCarMap carMap;

	/**
	 * Returns the instance held in CustomZoomAnimation.fragmentCarMap instead of creating one,
	 * caching it in carMap; the result is null whenever that field is null.
	 */
	public static FragmentCarMap getInstance()
	{
		carMap = CustomZoomAnimation.fragmentCarMap;
		return carMap;
	}

	/**
	 * Position sent by the driver's periodic update and by the rider's nearest-driver query; both
	 * skip or fail quietly while it is null.
	 */
	LatLng mLatLng;

	@Override
	public void onPause()
	{
		// Cleared before super so the flag already reads false while the pause proceeds.
		isVisible = false;
		super.onPause();
	}

	@Override
	public void onResume()
	{
		isVisible = true;
		super.onResume();
		// back from the location settings with GPS now on: set up what onActivityCreated skipped
		if (updateDriverLocationTimer == null
				&& locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			onActivityCreated(null);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	/**
	 * Registers for GPS updates with no minimum interval and a 100 m minimum distance, so
	 * onLocationChanged fires only after the device moves at least 100 m. The manager is created
	 * here because onResume and onActivityCreated read it.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		locationManager = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		locationManager.requestLocationUpdates("gps", 0L, 100f, this);
		
		getScreenDimensions();
	}

	/**
	 * Clears the rider shown on a driver's map. Markers are removed right away on the UI thread,
	 * the three polylines 10 ms later, and the state fields reset after 200 ms; each step has its
	 * own try so one failure does not stop the rest.
	 */
	public void removeUser()
	{
		// Remove user marker and directions from map
		try
		{
			getActivity().runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					/* Remove the destination marker as well */
					if (hasDestination && destMarker != null)
					{
						destMarker.remove();
						destMarker = null;
					}
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			getActivity().runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					if (userMarker != null)
					{
						userMarker.remove();
						userMarker = null;
					}
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					new Handler().postDelayed(new Runnable()
					{

						@Override
						public void run()
						{
							try
							{
								if (lineUserToDest != null)
								{
									lineUserToDest.remove();
									lineUserToDest = null;
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}, 10);
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						new Handler().postDelayed(new Runnable()
						{

							@Override
							public void run()
							{
								try
								{
									if (lineDriverToUser != null)
									{
										lineDriverToUser.remove();
										lineDriverToUser = null;
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}, 10);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			getActivity().runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					try
					{
						new Handler().postDelayed(new Runnable()
						{

							@Override
							public void run()
							{
								try
								{
									if (newPolyline != null)
									{
										newPolyline.remove();
										newPolyline = null;
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}, 10);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		getActivity().runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				try
				{

					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{

								// Reset last so that the immediate destMarker check above still
								// saw hasDestination as true.
								userMarker = null;
								destLatLng = null;
								hasDestination = false;
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}

						}
					}, 200);
				}
				catch (Exception e)
				{
				}
			}
		});
	}

	/**
	 * Runs only on a driver's device. After 500 ms on the UI thread it swaps the previous rider
	 * and destination markers for new ones parsed from the bundle, draws both route legs from
	 * CURRENT_POS, toasts the message and opens a dialog that can start ChatActivity. A missing or
	 * unparsable coordinate throws into the outer catch, which skips the markers, but the toast
	 * and dialog still follow.
	 */
	public void showNewUserPopup(Bundle newUserBundle)
	{
		// Stored in the field so the delayed runnable sees the most recent bundle when it finally
		// runs.
		bundle = newUserBundle;
		if (!utils.getBooleanValue("is_user"))
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								if (bundle == null)
									return;
							}
							catch (Exception e)
							{
								e.printStackTrace();
								return;
							}
							try
							{
								try
								{
									// The old markers are taken off the map here, while the fields
									// keep pointing at them until they are reassigned below.
									if (hasDestination && destMarker != null)
									{
										destMarker.remove();
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								try
								{
									if (userMarker != null)
									{
										userMarker.remove();
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								LatLng userLatLng = new LatLng(
										Double.parseDouble(bundle
												.getString("latitude")),
										Double.parseDouble(bundle
												.getString("longitude")));
								MarkerOptions markerOptions = new MarkerOptions()
										.position(userLatLng)
										.title("" + bundle.getString("first_name"));
								// Snippet suffix of the form ":" + telephone + "*", for example
								// telephone 555 gives ":555*"; it stays empty when the key is
								// missing or its value is empty.
								String phone = "";
								if (bundle.containsKey("telephone")
										&& bundle.getString("telephone")
												.toString().equalsIgnoreCase("") == false)
									phone = ":"
											+ bundle.getString("telephone")
													.toString() + "*";
								int imageRes = R.drawable.user_pin;
								Bitmap bmp = BitmapFactory.decodeResource(
										getActivity().getResources(), imageRes);
								addCircleWithAnimation(markerOptions
										.getPosition());
								markerOptions.icon(BitmapDescriptorFactory
										.fromBitmap(bmp));
								userMarker = gMap.addMarker(markerOptions);
								destLatLng = new LatLng(
										Double.parseDouble(bundle
												.getString("dest_lat")),
										Double.parseDouble(bundle
												.getString("dest_long")));
								MarkerOptions destMmarkerOptions = new MarkerOptions()
										.position(destLatLng)
										.title("" + getActivity().getString(R.string.destination));

								try
								{
									if (markersHash == null)
										markersHash = new Hashtable<String, String>();
									// Keyed by marker id so popupAdapter can find the thumbnail; a
									// null image_thumb throws here and is caught, and the marker
									// stays on the map without an entry.
									markersHash.put(
											userMarker.getId(),
											"" + bundle.getString("image_thumb")
													.toString());
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								// Add destination marker
								try
								{
									Bitmap destBmp = BitmapFactory
											.decodeResource(getActivity()
													.getResources(),
													R.drawable.destination_pin);
									addCircleWithAnimation(markerOptions
											.getPosition());
									destMmarkerOptions.icon(BitmapDescriptorFactory
											.fromBitmap(destBmp));
									destMarker = gMap
											.addMarker(destMmarkerOptions);
									userMarker.setSnippet(phone);
									destMarker.setSnippet(phone);
									/* Draw directions for new User added */
									findDirectionsForDriverToUser(
											CURRENT_POS.latitude,
											CURRENT_POS.longitude,
											userLatLng.latitude,
											userLatLng.longitude,
											destLatLng.latitude,
											destLatLng.longitude, "driving");
									hasDestination = true;
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							try
							{
								// Shown before the dialog so the message is visible even if
								// building the dialog fails.
								Toast.makeText(
										getActivity(),
										""
												+ getActivity().getString(
														R.string.message_from_)
												+ bundle.getString(
														"first_name")
												+ "\n"
												+ bundle.getString("message"),
										Toast.LENGTH_LONG).show();

								final Dialog dialog = new Dialog(getActivity());
								dialog.setContentView(R.layout.chat_confirm_popup_layout);
								dialog.setTitle(getActivity()
										.getString(R.string.message_from_) + bundle.getString("first_name"));
								// set the custom dialog components - text
								// and buttons
								TextView txtMessage = (TextView) dialog
										.findViewById(R.id.txtMessage);
								txtMessage.setText(""
										+ bundle.getString("message"));
								Button btnCancel = (Button) dialog
										.findViewById(R.id.btnCancel);
								btnCancel
										.setOnClickListener(new View.OnClickListener()
										{
											@Override
											public void onClick(View v)
											{
												dialog.dismiss();
											}
										});

								Button btnStartChat = (Button) dialog
										.findViewById(R.id.btnStartChat);
								btnStartChat
										.setOnClickListener(new View.OnClickListener()
										{
											@Override
											public void onClick(View v)
											{
												// A new local bundle that shadows the field, filled
												// only from the parameter, so a later rider arriving
												// does not change what this button sends.
												Bundle bundle = new Bundle();
												bundle.putString("message",
														newUserBundle
																.getString("message"));
												bundle.putString("name",
														newUserBundle
																.getString("first_name"));
												bundle.putString("last_name",
														newUserBundle
																.getString("last_name"));
												bundle.putString("address",
														newUserBundle
																.getString("address"));
												bundle.putString("email",
														newUserBundle
																.getString("email"));
												bundle.putString(
														"latitude",
														newUserBundle
																.getString("latitude"));
												bundle.putString(
														"longitude",
														newUserBundle
																.getString("longitude"));
												String image_thumb = newUserBundle
														.getString("image_thumb");
												if (image_thumb != null)
												{
													if (image_thumb
															.startsWith("http://"))
													{
														image_thumb = image_thumb
																.substring(
																		7,
																		image_thumb
																				.length());
													}
													else if (image_thumb
															.startsWith("https://"))
														image_thumb = image_thumb
																.substring(
																		8,
																		image_thumb
																				.length());
												}
												bundle.putString("image_thumb",
														image_thumb);
												bundle.putString("uid",
														newUserBundle
																.getString("uid"));
												bundle.putString("did",
														utils.getStringValue("driver_id"));
												// The rider's uid becomes the chat target before the
												// activity starts; is_outgoing false marks the chat
												// as opened from an incoming message.
												BaseApplication
														.setTargetId(newUserBundle
																.getString("uid"));
												bundle.putBoolean(
														"is_outgoing", false);
												try
												{
													Intent intent = new Intent();
													intent.setClass(
															getActivity(),
															ChatActivity.class);
													intent.putExtras(bundle);
													startActivity(intent);
													dialog.dismiss();
												}
												catch (Exception e)
												{
													e.printStackTrace();
												}
											}
										});
								dialog.show();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}, 500);
				}
			});
		}
	}

	/**
	 * Routes link clicks through MyBrowser, enables images and JavaScript, and loads the fixed
	 * advert page; advertWebView must already be set by onCreateView.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	void loadWebView()
	{
		advertWebView.setWebViewClient(new MyBrowser());
		advertWebView.getSettings().setLoadsImagesAutomatically(true);
		advertWebView.getSettings().setJavaScriptEnabled(true);
		advertWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		advertWebView.loadUrl("http://www.cabservice.example/work/taxi/advert/demo/");
	}

	/**
	 * Inflates the map layout and wires the map, info window adapter, drop-pin button, traffic
	 * checkbox, map controls and the drag listener. If inflation throws, it finishes the activity
	 * and starts LoginActivity, or CustomZoomAnimation when the id matching last_logged_in
	 * (user_id if true, driver_id if false) is non-empty, then returns v, which is null on that
	 * path.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState)
	{
		utils = new Utils(getActivity());
		try
		{
			v = inflater.inflate(R.layout.map_layout, container, false);
		}
		catch (Exception e)
		{
			Intent loginIntent = new Intent();
			loginIntent.putExtra("isUser",
					utils.getBooleanValue("last_logged_in"));
			loginIntent.setClass(getActivity(), LoginActivity.class);
			if (utils.getBooleanValue("last_logged_in"))
			{
				if (utils.getStringValue("user_id").length() > 0)
					loginIntent.setClass(getActivity(),
							CustomZoomAnimation.class);
			}
			else
			{
				if (utils.getStringValue("driver_id").length() > 0)
					loginIntent.setClass(getActivity(),
							CustomZoomAnimation.class);
			}
			getActivity().finish();
			startActivity(loginIntent);
			return v;
		}
		mapWrapperLayout = (MapWrapperLayout) v
				.findViewById(R.id.map_relative_layout);
		gMap = ((SupportMapFragment) getFragmentManager().findFragmentById(
				R.id.map)).getMap();
		if (markersHash == null)
			markersHash = new Hashtable<String, String>();
		// 39 + 20 dp goes through getPixelsFromDp; at density 2.0 that is 59 × 2 + 0.5 = 118.5,
		// truncated to 118 px.
		mapWrapperLayout.init(gMap, getPixelsFromDp(getActivity(), 39 + 20));
		popupAdapter = new PopupAdapter(getActivity().getLayoutInflater(),
				mapWrapperLayout, this);
		popupAdapter.setMarkerHash(markersHash);
		gMap.setInfoWindowAdapter(popupAdapter);
		destBmp = BitmapFactory.decodeResource(getActivity().getResources(),
				R.drawable.destination_pin);
		// A transparent FrameLayout filling the whole root is added as the last child, so it is
		// drawn above everything else in the layout.
		FrameLayout frameLayout = new FrameLayout(getActivity());
		frameLayout.setBackgroundColor(getResources().getColor(
				android.R.color.transparent));
		((ViewGroup) v).addView(frameLayout, 
		new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		btnDropPin = (Button) v.findViewById(R.id.btnDropPin);
		btnDropPin.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		advertWebView = (WebView) v.findViewById(R.id.advertWebView);

		utils = new Utils(getActivity());
		if (utils.getBooleanValue("is_user"))
			btnDropPin.setVisibility(View.VISIBLE);
		else
			btnDropPin.setVisibility(View.GONE);

		// Toggles hasDestination first and removes any existing route. Turning on with a fix adds
		// a draggable pin at CURRENT_POS and relabels the button; turning off relabels, removes
		// the pin and cancels BaseApplication.selectedDID. Turning on without a fix leaves
		// hasDestination true with no pin and the label unchanged.
		btnDropPin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hasDestination = !hasDestination;
				try
				{
					// Throws when no route exists yet; the catch lets the toggle continue.
					newPolyline.remove();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				if (hasDestination && CURRENT_POS != null)
				{
					btnDropPin.setText(getActivity().getString(
							R.string.remove_destination));
					destMarker = gMap.addMarker(new MarkerOptions()
							.position(CURRENT_POS)
							.title(getActivity().getString(
								R.string.destination))
							.draggable(true)
							.icon(BitmapDescriptorFactory.fromBitmap(destBmp)));
					destMarker.setDraggable(true);
				}
				else
				{
					btnDropPin.setText(getActivity().getString(
							R.string.set_destination));
					if (destMarker != null)
					{
						destMarker.remove();
						// Only sends a cancel on a rider's device and only when a driver has been
						// selected through sendMsg.
						removeSelectedDriver(BaseApplication.selectedDID);
					}
				}
			}
		});

		chkTrafficData = (CheckBox) v.findViewById(R.id.chkTrafficData);
		chkTrafficData
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked)
					{
						// Guarded because the listener can fire before gMap has been set.
						if (gMap != null)
							gMap.setTrafficEnabled(isChecked);
					}
				});
		gMap.getUiSettings().setZoomControlsEnabled(true);
		gMap.getUiSettings().setMyLocationButtonEnabled(true);
		gMap.getUiSettings().setCompassEnabled(true);
		gMap.getUiSettings().setAllGesturesEnabled(true);
		gMap.setBuildingsEnabled(true);
		gMap.setMyLocationEnabled(true);
		// Only the end of a drag matters: the drop point becomes destLatLng for sendMsg and a
		// route is requested from CURRENT_POS, and a missing fix makes that request throw into the
		// empty catch.
		gMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener()
		{

			@Override
			public void onMarkerDragStart(Marker marker)
			{
			}

			@Override
			public void onMarkerDragEnd(final Marker marker)
			{
				destLatLng = marker.getPosition();
				try
				{
					FragmentCarMap.this
							.findDirections(CURRENT_POS.latitude,
									CURRENT_POS.longitude,
									marker.getPosition().latitude,
									marker.getPosition().longitude, "driving");
				}
				catch (Exception e)
				{

				}
			}

			@Override
			public void onMarkerDrag(Marker marker)
			{
			}
		});
		return v;
	}

	/**
	 * Returns null unless both points are given; otherwise the smallest bounds containing both.
	 */
	private LatLngBounds createLatLngBoundsObject(
			final LatLng firstLocation, final LatLng secondLocation)
	{
		if (firstLocation != null && secondLocation != null)
		{
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			return builder.include(firstLocation).include(secondLocation)
					.build();
		}
		return null;
	}

	/**
	 * Called from onCreate, where getActivity() is already attached, and caches the display size
	 * in width and height.
	 */
	private void getScreenDimensions()
	{
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();
	}

	/**
	 * With GPS off it opens the location settings and skips all setup; onResume calls it again
	 * with null once GPS is on while the timers are still unset. With GPS on it seeds the position
	 * from the last known fix, builds both timers, schedules the one for the current role, sets
	 * the info window listener and loads the advert.
	 */
	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		if (utils == null)
			utils = new Utils(getActivity());
		super.onActivityCreated(savedInstanceState);
		((CustomAnimation) getActivity()).getSlidingMenu()
				.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		boolean enabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!enabled)
		{
			// ask user to enable location in settings
			Intent intent = new Intent(
					Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(intent);
		}
		else
		{
			Criteria criteria = new Criteria();
			// false allows a provider that is currently disabled to be picked, so the last known
			// fix can come from any provider.
			provider = locationManager.getBestProvider(criteria, false);
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null)
			{
				System.out.println("Provider " + provider
						+ " has been selected.");
				mLatLng = CURRENT_POS = new LatLng(location.getLatitude(),
						location.getLongitude());
				// Feeds the cached fix through the normal update path so the camera centres at
				// once instead of waiting for a first GPS fix.
				onLocationChanged(location);
			}
			else
			{
				/* Show when no gps location is available */
				Toast.makeText(getActivity(),
							getString(R.string.location_not_available_),
							Toast.LENGTH_SHORT).show();
			}
			try
			{
				updateDriverLocationTimer = new Timer();
				// Runs on the Timer thread and does nothing until mLatLng is set. If
				// CURRENT_STATUS is not "shared" it sends taxi_master with status, driver id and
				// position under UPDATE_LOCATION_CODE; if it is "shared" it posts to the UI thread
				// and sends seat_avail with the seat count under UPDATE_SHARE_SEAT_CODE.
				updateDriverLocationTimerTask = new TimerTask()
				{
					@Override
					public void run()
					{
						Bundle parms = new Bundle();
						if (utils.getBooleanValue("is_user") == false)
						{
							if (mLatLng != null)
							{
								if (!LeftMenuOptionFragment.CURRENT_STATUS
											.equalsIgnoreCase("shared"))
								{
									parms.putString("method", "taxi_master");
									parms.putString("status", ""
												+ LeftMenuOptionFragment.CURRENT_STATUS);
									parms.putString(
												"id",
												""
														+ utils.getStringValue("driver_id"));
									parms.putString("latitude", ""
												+ mLatLng.latitude);
									parms.putString("longitude", ""
												+ mLatLng.longitude);
									try
									{
										JSONRequestResponse mResponse = new JSONRequestResponse(
													getActivity());
										mResponse
													.getResponse(
																ServiceURL
																		.encodeUrl(
																					"http://cabservice.example/work/taxi/webservices.php?",
																					parms),
																Constant.UPDATE_LOCATION_CODE,
																FragmentCarMap.this);
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}
								else
								{
									// the seats request shows a dialog: it is sent from the UI thread
									getActivity().runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
									try
									{
										parms.putString("method",
													"seat_avail");
										parms.putString(
													"did",
													""
															+ utils.getStringValue("driver_id"));
										parms.putString(
													"status",
													""
															+ LeftMenuOptionFragment.CURRENT_STATUS);
										parms.putString(
													"seat",
													""
															+ LeftMenuOptionFragment.seat_available);
										if (!Utils
													.isNetworkAvailable(getActivity()))
										{
											Toast.makeText(
														getActivity(),
														"" + getString(R.string.no_internet),
														Toast.LENGTH_LONG).show();
										}
										else
										{
											pd = ProgressDialog
														.show(getActivity(),
																	getString(R.string.please_wait),
																	getString(R.string.sending_));
											if (!pd.isShowing())
												pd.show();
											// Set before the request goes out, so it is already
											// true when the response arrives.
											BaseApplication.isShared = true;
											JSONRequestResponse mResponse = new JSONRequestResponse(
														getActivity());
											mResponse
														.getResponse(
																	ServiceURL
																			.encodeUrl(
																						"http://cabservice.example/work/taxi/webservices.php?",
																						parms),
																	Constant.UPDATE_SHARE_SEAT_CODE,
																	FragmentCarMap.this);
										}
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
										}
									});
								}
							}
						}
					}
				};
			}
			catch (Exception e)
			{

			}
			// Only the timer matching the role is scheduled, with no initial delay and a 30000 ms
			// period; both timers are non-null from here on, so onDetach can cancel both.
			if (utils.getBooleanValue("is_user") == false)
				updateDriverLocationTimer.schedule(
							updateDriverLocationTimerTask, 0, 30000);

			getDriverLocationTimer = new Timer();
			getDriverLocationTimerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					updateNearestLocation();
				}
			};
			if (utils.getBooleanValue("is_user"))
				getDriverLocationTimer.schedule(getDriverLocationTimerTask, 0,
						30000);
			// Clicking the destination marker's window stores its position as SELECTED_LOCATION,
			// after which each location update draws a route there.
			gMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
			{
				@Override
				public void onInfoWindowClick(final Marker marker)
				{
					if (marker.equals(destMarker))
					{
						SELECTED_LOCATION = marker.getPosition();
					}
					if (!utils.getBooleanValue("is_user"))
					{
					}
				}
			});
			// Created but not registered on the map
			GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener()
			{
				@Override
				public boolean onMarkerClick(final Marker marker)
				{
					if (marker.equals(destMarker))
					{
					}
					return false;
				}
			};

			loadWebView();
		}
	}

	/**
	 * With isFromCall false it shows a dialog where the rider types a message; with true it skips
	 * the dialog and sends a fixed pickup message at once. Both paths end in sendMsg.
	 */
	public void showPopUp(final String driver_id, final boolean isFromCall)
	{

		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.custom_popup_layout);
		dialog.setTitle("" + getActivity().getString(R.string.message_to_driver));
		final EditText edtMessage = (EditText) dialog
				.findViewById(R.id.edtMessage);
		Button btnSendMessage = (Button) dialog
				.findViewById(R.id.btnSendMessage);
		btnSendMessage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendMsg(driver_id, isFromCall, edtMessage.getText().toString(),
						dialog);
			}
		});

		if (isFromCall == false)
			dialog.show();
		else
		{
			sendMsg(driver_id, isFromCall,
					getActivity().getString(R.string.hi_can_you_me_pick_me_up_here_), dialog);
		}
	}

	/**
	 * Records driver_id as BaseApplication.selectedDID before any check, so the drop-pin button
	 * can later cancel it even if this send is refused. Sending needs destLatLng and either
	 * hasDestination or isFromCall, a non-empty message and a network; it posts contact_driver
	 * with request code 202, and uid is user_id for a rider or driver_id for a driver.
	 */
	private void sendMsg(String driver_id, boolean isFromCall, String msg,
			Dialog dialog)
	{
		BaseApplication.selectedDID = driver_id;
		if (destLatLng != null && (hasDestination || isFromCall))
		{
			if (TextUtils.isEmpty(msg))
			{
				Toast.makeText(getActivity(),
						"" + getString(R.string.validator_empty), Toast.LENGTH_LONG)
						.show();
			}
			else
			{
				Bundle parms = new Bundle();
				parms.putString("method", "contact_driver");
				// CURRENT_POS is dereferenced here; without a fix this throws out of sendMsg.
				parms.putString("latitude", "" + CURRENT_POS.latitude);
				parms.putString("longitude", "" + CURRENT_POS.longitude);
				parms.putString("dest_lat", "" + destLatLng.latitude);
				parms.putString("dest_long", "" + destLatLng.longitude);
				parms.putString("did", "" + driver_id);
				parms.putString("message", "" + msg);
				if (utils.getBooleanValue("is_user"))
					parms.putString("uid", "" + utils.getStringValue("user_id"));
				else
					parms.putString("uid",
							"" + utils.getStringValue("driver_id"));
				if (!Utils.isNetworkAvailable(getActivity()))
				{
					Toast.makeText(getActivity(),
							"" + getString(R.string.no_internet),
							Toast.LENGTH_LONG).show();
				}
				else
				{
					pd = ProgressDialog.show(getActivity(),
							getString(R.string.please_wait),
							getString(R.string.sending_));
					if (!pd.isShowing())
						pd.show();
					JSONRequestResponse mResponse = new JSONRequestResponse(
							getActivity());
					mResponse.getResponse(ServiceURL.encodeUrl(
							"http://cabservice.example/work/taxi/webservices.php?", parms), 202,
							FragmentCarMap.this);
					// The dialog is dismissed only on the typed path, because with isFromCall it
					// was never shown.
					if (isFromCall == false)
						dialog.dismiss();
				}
			}
		}
		else
		{
			Toast.makeText(getActivity(),
					"" + getString(R.string.please_select_your_destination_),
					Toast.LENGTH_LONG).show();
			if (isFromCall == false)
				dialog.dismiss();
		}
	}

	/**
	 * Called every 30 s from the rider's timer thread; sends "nearest" with mLatLng under
	 * DRIVER_LIST_CODE, and SuccessResponse redraws the driver markers. Before the first fix
	 * mLatLng is null and the outer catch swallows the failure, so polling waits quietly.
	 */
	public void updateNearestLocation()
	{
		try
		{
			if (utils.getBooleanValue("is_user"))
			{
				Bundle parms = new Bundle();
				parms.putString("method", "nearest");
				parms.putString("id", "" + utils.getStringValue("user_id"));
				parms.putString("latitude", "" + mLatLng.latitude);
				parms.putString("longitude", "" + mLatLng.longitude);
				try
				{
					JSONRequestResponse mResponse = new JSONRequestResponse(
							getActivity());
					mResponse.getResponse(ServiceURL.encodeUrl(
							"http://cabservice.example/work/taxi/webservices.php?", parms), Constant.DRIVER_LIST_CODE,
							FragmentCarMap.this);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Sends cancel_driver under DRIVER_CANCEL, but only on a rider's device and only for a
	 * non-null, non-empty id.
	 */
	public void removeSelectedDriver(String did_)
	{
		if (did_ != null && did_.length() > 0)
		{
			try
			{
				if (utils.getBooleanValue("is_user"))
				{
					Bundle parms = new Bundle();
					parms.putString("method", "cancel_driver");
					parms.putString("did", "" + did_);
					parms.putString("uid", "" + utils.getStringValue("user_id"));
					try
					{
						JSONRequestResponse mResponse = new JSONRequestResponse(
								getActivity());
						mResponse.getResponse(ServiceURL.encodeUrl(
								"http://cabservice.example/work/taxi/webservices.php?", parms), Constant.DRIVER_CANCEL,
								FragmentCarMap.this);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			catch (Exception e)
			{

			}
		}
	}

	/**
	 * Updates both position fields and BaseApplication. The first fix after gMap exists jumps to
	 * zoom 14 and then animates out to zoom 10 over 2000 ms; a fix that arrives before the map is
	 * set leaves hasLocationOnce false, so a later fix does the centring. It then routes to
	 * SELECTED_LOCATION if set, and on a driver's device with a rider shown it redraws both legs.
	 */
	@Override
	public void onLocationChanged(final Location location)
	{
		try
		{
			Log.e("LOCATION", location.getLatitude() + " - "
					+ location.getLongitude());
			mLatLng = CURRENT_POS = new LatLng(location.getLatitude(),
					location.getLongitude());

			if (CURRENT_POS == null)
				return;

			BaseApplication.setCURRENT_POS(CURRENT_POS);
			if (gMap != null && !hasLocationOnce)
			{
				gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(CURRENT_POS,
						14));
				gMap.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);
				hasLocationOnce = true;
			}
			if (SELECTED_LOCATION != null)
			{
				findDirections(location.getLatitude(), location.getLongitude(),
						SELECTED_LOCATION.latitude, SELECTED_LOCATION.longitude,
						"driving");
				try
				{
					latlngBounds = createLatLngBoundsObject(SELECTED_LOCATION,
							CURRENT_POS);
				}
				catch (Exception e)
				{
				}
			}
			try
			{
				// destLatLng is read without a null check; the inner catch keeps a failure here
				// from affecting the position update above.
				if (utils.getBooleanValue("is_user") == false && hasDestination
						&& userMarker != null)
				{
					findDirectionsForDriverToUser(CURRENT_POS.latitude,
							CURRENT_POS.longitude,
							userMarker.getPosition().latitude,
							userMarker.getPosition().longitude,
							destLatLng.latitude, destLatLng.longitude,
							"driving");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}

	/**
	 * Replaces newPolyline with a 4 px blue line through the points; removing a null line throws
	 * into the catch. GetDirectionsForDriverAsyncTask also hands its driver-to-rider points here,
	 * so that leg appears both as lineDriverToUser and as newPolyline.
	 */
	public void handleGetDirectionsResult(
			final ArrayList<LatLng> directionPoints)
	{
		try
		{
			newPolyline.remove();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		PolylineOptions rectLine = new PolylineOptions().width(4).color(
				Color.BLUE);
		rectLine.addAll(directionPoints);
		newPolyline = gMap.addPolyline(rectLine);
	}

	/**
	 * Packs the coordinates as strings under the task's keys. From HONEYCOMB on, execute() runs
	 * tasks one at a time, so executeOnExecutor with THREAD_POOL_EXECUTOR lets several route
	 * lookups run in parallel.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void findDirections(final double fromPositionDoubleLat,
			final double fromPositionDoubleLong,
			final double toPositionDoubleLat, final double toPositionDoubleLong,
			final String mode)
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put(GetDirectionsAsyncTask.USER_CURRENT_LAT,
				String.valueOf(fromPositionDoubleLat));
		map.put(GetDirectionsAsyncTask.USER_CURRENT_LONG,
				String.valueOf(fromPositionDoubleLong));
		map.put(GetDirectionsAsyncTask.DESTINATION_LAT,
				String.valueOf(toPositionDoubleLat));
		map.put(GetDirectionsAsyncTask.DESTINATION_LONG,
				String.valueOf(toPositionDoubleLong));
		map.put(GetDirectionsAsyncTask.DIRECTIONS_MODE, mode);

		GetDirectionsAsyncTask asyncTask = new GetDirectionsAsyncTask();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			asyncTask
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							map);
		}
		else
		{
			asyncTask.execute(map);
		}
	}

	/**
	 * The driver position comes first in the parameters but is stored under its own keys, so key
	 * names, not order, decide which leg each point belongs to.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void findDirectionsForDriverToUser(
			final double driverPositionDoubleLat,
			final double driverPositionDoubleLong,
			final double userPositionDoubleLat,
			final double userPositionDoubleLong,
			final double destPositionDoubleLat,
			final double destPositionDoubleLong, final String mode)
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put(GetDirectionsForDriverAsyncTask.USER_CURRENT_LAT,
				String.valueOf(userPositionDoubleLat));
		map.put(GetDirectionsForDriverAsyncTask.USER_CURRENT_LONG,
				String.valueOf(userPositionDoubleLong));
		map.put(GetDirectionsForDriverAsyncTask.DESTINATION_LAT,
				String.valueOf(destPositionDoubleLat));
		map.put(GetDirectionsForDriverAsyncTask.DESTINATION_LONG,
				String.valueOf(destPositionDoubleLong));
		map.put(GetDirectionsForDriverAsyncTask.DRIVER_CURRENT_LAT,
				String.valueOf(driverPositionDoubleLat));
		map.put(GetDirectionsForDriverAsyncTask.DRIVER_CURRENT_LONG,
				String.valueOf(driverPositionDoubleLong));
		map.put(GetDirectionsForDriverAsyncTask.DIRECTIONS_MODE, mode);

		GetDirectionsForDriverAsyncTask asyncTask = new GetDirectionsForDriverAsyncTask();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			asyncTask
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							map);
		}
		else
		{
			asyncTask.execute(map);
		}
	}

	/**
	 * Keeps the advert page itself inside the WebView, with a case-insensitive match, and hands
	 * any other URL to an ACTION_VIEW intent; returning true tells the WebView the load has
	 * already been handled.
	 */
	private class MyBrowser extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if ("http://www.cabservice.example/work/taxi/advert/demo/".equalsIgnoreCase(url))
				view.loadUrl(url);
			else
			{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				startActivity(browserIntent);
			}
			return true;
		}
	}

	/**
	 * Looks up one driving route off the UI thread: doInBackground parses the string coordinates
	 * from the first map only and asks GMapV2Direction for the document and its points. Any
	 * exception is stored and null returned, and onPostExecute on the UI thread draws only when
	 * nothing was stored.
	 */
	public class GetDirectionsAsyncTask extends
			AsyncTask<Map<String, String>, Object, ArrayList<LatLng>>
	{

		public static final String USER_CURRENT_LAT = "user_current_lat";
		public static final String USER_CURRENT_LONG = "user_current_long";
		public static final String DESTINATION_LAT = "destination_lat";
		public static final String DESTINATION_LONG = "destination_long";
		public static final String DIRECTIONS_MODE = "directions_mode";

		/**
		 * Set only inside doInBackground's catch; a non-null value makes onPostExecute skip
		 * drawing.
		 */
		private Exception exception;

		@Override
		public void onPreExecute()
		{
		}

		@Override
		public void onPostExecute(final ArrayList<LatLng> result)
		{
			if (exception == null)
			{
				handleGetDirectionsResult(result);
			}
			else
			{
				processException();
			}
		}

		@Override
		protected ArrayList<LatLng> doInBackground(
				final Map<String, String>... params)
		{
			Map<String, String> paramMap = params[0];
			try
			{
				LatLng fromPosition = new LatLng(Double.valueOf(paramMap
						.get(USER_CURRENT_LAT)), Double.valueOf(paramMap
						.get(USER_CURRENT_LONG)));
				LatLng toPosition = new LatLng(Double.valueOf(paramMap
						.get(DESTINATION_LAT)), Double.valueOf(paramMap
						.get(DESTINATION_LONG)));

				GMapV2Direction md = new GMapV2Direction();
				Document doc = md.getDocument(fromPosition, toPosition,
						paramMap.get(DIRECTIONS_MODE));
				ArrayList<LatLng> directionPoints = md.getDirection(doc);
				return directionPoints;
			}
			catch (Exception e)
			{
				exception = e;

				return null;
			}
		}

		private void processException()
		{
		}
	}

	/**
	 * Does two route lookups in sequence: rider to destination, posted to the UI thread as
	 * lineUserToDest in blue, then driver to rider, posted as lineDriverToUser in colour #2222EE.
	 * The driver-to-rider points are also returned for onPostExecute. If the first lookup throws,
	 * neither line is redrawn; if the second throws, the first leg is already posted.
	 */
	public class GetDirectionsForDriverAsyncTask extends
			AsyncTask<Map<String, String>, Object, ArrayList<LatLng>>
	{
		public static final String USER_CURRENT_LAT = "user_current_lat";
		public static final String USER_CURRENT_LONG = "user_current_long";
		public static final String DESTINATION_LAT = "destination_lat";
		public static final String DESTINATION_LONG = "destination_long";
		public static final String DRIVER_CURRENT_LAT = "driver_current_lat";
		public static final String DRIVER_CURRENT_LONG = "driver_current_long";
		public static final String DIRECTIONS_MODE = "directions_mode";

		private Exception exception;

		@Override
		public void onPostExecute(final ArrayList<LatLng> result)
		{
			if (exception == null)
			{
				handleGetDirectionsResult(result);
			}
			else
			{
				processException();
			}
		}

		@Override
		protected ArrayList<LatLng> doInBackground(
				final Map<String, String>... params)
		{
			Map<String, String> paramMap = params[0];
			try
			{
				LatLng userPosition = new LatLng(Double.valueOf(paramMap
						.get(USER_CURRENT_LAT)), Double.valueOf(paramMap
						.get(USER_CURRENT_LONG)));

				LatLng destPosition = new LatLng(Double.valueOf(paramMap
						.get(DESTINATION_LAT)), Double.valueOf(paramMap
						.get(DESTINATION_LONG)));

				GMapV2Direction md = new GMapV2Direction();
				Document doc = md.getDocument(userPosition, destPosition,
						paramMap.get(DIRECTIONS_MODE));
				final ArrayList<LatLng> directionPointsUserToDest = md
						.getDirection(doc);

				// Polylines must be added on the main thread, so the result is posted there; if
				// the fragment is detached, getActivity() returns null, and the throw lands in the
				// catch below.
				getActivity().runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						try
						{
							lineUserToDest.remove();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						PolylineOptions rectLine = new PolylineOptions()
								.width(4).color(Color.BLUE);
						rectLine.addAll(directionPointsUserToDest);
						lineUserToDest = gMap.addPolyline(rectLine);
					}
				});

				LatLng driverPosition = new LatLng(Double.valueOf(paramMap
						.get(DRIVER_CURRENT_LAT)), Double.valueOf(paramMap
						.get(DRIVER_CURRENT_LONG)));
				md = new GMapV2Direction();
				doc = md.getDocument(driverPosition, userPosition,
						paramMap.get(DIRECTIONS_MODE));
				final ArrayList<LatLng> directionPointsDriverToUser = md
						.getDirection(doc);

				getActivity().runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						try
						{
							lineDriverToUser.remove();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						PolylineOptions rectLine = new PolylineOptions()
								.width(4).color(Color.parseColor("#2222EE"));
						rectLine.addAll(directionPointsDriverToUser);
						lineDriverToUser = gMap.addPolyline(rectLine);
					}
				});
				return directionPointsDriverToUser;
			}
			catch (Exception e)
			{
				exception = e;
				return null;
			}
		}

		private void processException()
		{
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private void addCircleWithAnimation(final LatLng latLng)
	{
	}

	/**
	 * Dismisses the shared progress dialog so a failed send does not leave it on screen.
	 */
	@Override
	public void ErrorResponse(final VolleyError error, final int requestCode)
	{
		Log.e("Response", error.toString());
		if (pd != null && pd.isShowing())
		{
			pd.dismiss();
		}
	}

	/**
	 * Removes each marker from the map, then empties the list, so no map marker keeps being
	 * tracked after a refresh.
	 */
	private void removeMarkers(final List<Marker> mMarkers)
	{
		for (Marker marker : mMarkers)
		{
			marker.remove();
		}
		mMarkers.clear();
	}

	/**
	 * Dismisses the progress dialog and logs for every request code. Only DRIVER_LIST_CODE is
	 * parsed; the location, seat, contact (202) and cancel responses go no further than the log.
	 */
	@Override
	public void SuccessResponse(final JSONObject response, final int requestCode)
	{
		try
		{
			if (pd != null && pd.isShowing())
			{
				pd.dismiss();
			}
			Log.e("response", response.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		switch (requestCode)
		{
			case Constant.DRIVER_LIST_CODE:
				Log.e("Login Response", response.toString());
				try
				{
					// Only the exact string "true" counts as success; any other value leaves the
					// current driver markers in place.
					if (response.getString("is_success").toString()
							.equals("true") == true)
					{
						List<MarkerOptions> markerOptions = new ArrayList<MarkerOptions>();
						if (markers != null)
						{
							removeMarkers(markers);
						}
						if (response instanceof JSONObject)
						{
							// getString returns the value as text, so result may be a JSON array
							// or a string holding one; both are reparsed into jsonArray.
							JSONArray jsonArray = new JSONArray(response
									.getString("result").toString());
							// A fresh table and list replace the old ones; popupAdapter keeps the
							// previous table until setMarkerHash after the loop.
							markersHash = new Hashtable<String, String>();
							markers = new ArrayList<Marker>();
							for (int i = 0; i < jsonArray.length(); i++)
							{
								JSONObject obj = jsonArray.getJSONObject(i);
								if (obj instanceof JSONObject)
								{

									try
									{
										LatLng mLatLng = new LatLng(
												Double.parseDouble(obj
														.getString("latitude")),
												Double.parseDouble(obj
														.getString("longitude")));
										// Title is first_name + " \n," + id, and the span covers
										// the last id.length() characters. For example first_name
										// Ann and id 42 give "Ann \n,42", length 8, so the span
										// runs from 6 to 8 over "42".
										String title = obj
												.getString("first_name")
												+ " \n,"
												+ obj.getString("id");
										SpannableString spannablecontent = new SpannableString(
												title);

										spannablecontent
												.setSpan(
														new ForegroundColorSpan(
																Color.YELLOW),
														title.length()
																- obj.getString(
																		"id")
																		.length(),
														title.length(),
														Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

										MarkerOptions markerOptions2 = new MarkerOptions()
												.position(mLatLng)
												.title(""
														+ spannablecontent);
										// The status value picks the pin and label: "shared" and
										// "busy" match case-insensitively, and every other value,
										// including an empty one, falls through to the free pin.
										String status = ""
												+ getActivity().getString(R.string.free_status);
										Bitmap bmp = null;
										if (obj.getString("status")
												.equalsIgnoreCase("shared"))
										{
											bmp = BitmapFactory
													.decodeResource(
															getActivity()
																	.getResources(),
															R.drawable.driver_pin_share);
											addCircleWithAnimation(markerOptions2
													.getPosition());
											status = getActivity().getString(R.string.status_str) + getActivity().getString(R.string.shared_status);
										}
										else if (obj.getString("status")
												.equalsIgnoreCase("busy"))
										{
											bmp = BitmapFactory
													.decodeResource(
															getActivity()
																	.getResources(),
															R.drawable.driver_pin_busy);
											status =getActivity().getString(R.string.status_str)
													+ getActivity().getString(R.string.busy_status);
										}
										else
										{
											bmp = BitmapFactory
													.decodeResource(
															getActivity()
																	.getResources(),
															R.drawable.driver_pin_free);
											addCircleWithAnimation(markerOptions2
													.getPosition());
											status = getActivity().getString(R.string.status_str)
														+ getActivity().getString(R.string.free_status);
										}

										try
										{
											String phone = "";
											// A missing or unparsable distance throws before the
											// marker is added, so that driver is skipped entirely.
											// "#.##" keeps at most two decimals, for example
											// 3.14159 becomes 3.14 and 2.5 stays 2.5.
											double distance = Double
													.parseDouble(obj
															.getString("distance"));
											// The snippet starts with status, a newline, the
											// distance and the miles text; the phone inserted in
											// the middle is still empty at this point.
											phone += status
													+ "\n"
													+ new DecimalFormat(
															"#.##")
															.format(distance)
													+ phone
													+ getActivity().getString(R.string._miles_far) + "\n";
											if (obj.has("taxi_model")
													&& obj.getString(
															"taxi_model")
															.toString()
															.equalsIgnoreCase(
																	"") == false)
												phone += getActivity().getString(R.string.model_str)
														+ obj.getString(
																"taxi_model")
																.toString();
											if (obj.has("taxi_color")
													&& obj.getString(
															"taxi_color")
															.toString()
															.equalsIgnoreCase(
																	"") == false)
												phone += "\n"
														+ getActivity().getString(R.string.color_str)
														+ obj.getString(
																"taxi_color")
																.toString();
											if (obj.has("taxi_number")
													&& obj.getString(
															"taxi_number")
															.toString()
															.equalsIgnoreCase(
																	"") == false)
												phone += "\n"
														+ getActivity().getString(R.string.taxi_number_str)
														+ obj.getString(
																"taxi_number")
																.toString();
											// Seats are listed only when present and neither "0"
											// nor empty.
											if (obj.has("seat_avail")
													&& !obj.getString(
															"seat_avail")
															.toString()
															.equalsIgnoreCase(
																	"0")
													&& !obj.getString(
															"seat_avail")
															.toString()
															.equalsIgnoreCase(
																	""))
												phone += "\n"
														+ getActivity().getString(R.string.seats_str)
														+ obj.getString(
																"seat_avail")
																.toString();
											// Telephone goes last as ":" + number + "*", the same
											// form used for incoming riders.
											if (obj.has("telephone")
													&& obj.getString(
															"telephone")
															.toString()
															.equalsIgnoreCase(
																	"") == false)
												phone += ":"
														+ obj.getString(
																"telephone")
																.toString()
														+ "*";
											markerOptions2.snippet(phone);

											markerOptions2
													.icon(BitmapDescriptorFactory
															.fromResource(R.drawable.ic_launcher));

											markerOptions2
													.icon(BitmapDescriptorFactory
															.fromBitmap(bmp));

											markerOptions.add(markerOptions2);
											// The marker is added to the map and to markers before
											// the hash entry, so a missing image_thumb still
											// leaves it removable on the next refresh, only
											// without a hash entry.
											Marker marker = gMap
													.addMarker(markerOptions2);
											markers.add(marker);
											markersHash.put(marker.getId(), ""
													+ obj.getString(
															"image_thumb")
															.toString());
										}
										catch (Exception e)
										{
											e.printStackTrace();
										}
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}
							}
						}
						// Runs only after a successful list, so a failed response keeps the
						// adapter on its previous table.
						popupAdapter.setMarkerHash(markersHash);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
		}
	}

	/**
	 * Stops GPS updates and both timers; when GPS was off at start the timers are still null, and
	 * the resulting exception is ignored.
	 */
	@Override
	public void onDetach()
	{
		super.onDetach();
		try
		{
			locationManager.removeUpdates(this);
			updateDriverLocationTimer.cancel();
			getDriverLocationTimer.cancel();
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Callback for an incoming rider message; showNewUserPopup ignores it on a rider's device.
	 */
	@Override
	public void updateUserLocation(final Bundle bundle)
	{
		showNewUserPopup(bundle);
	}

	/**
	 * Multiplies dp by the display density, adds 0.5 and truncates to round; for example 59 dp at
	 * density 1.5 gives 88.5 + 0.5 = 89 px.
	 */
	public static int getPixelsFromDp(final Context context, final float dp)
	{
		final float scale = context.getResources().getDisplayMetrics().density;

		return (int) (dp * scale + 0.5f);
	}
}
