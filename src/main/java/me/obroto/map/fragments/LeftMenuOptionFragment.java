/*
 * A left-menu fragment that shows the signed-in profile, and for drivers lets them pick a status
 * of free, shared or busy, with a seat count when shared. Profile, logout, status and seat
 * requests all go to the same web service through JSONRequestResponse, and their results come back
 * to SuccessResponse or ErrorResponse by request code. The role comes from the stored "is_user"
 * flag: users send their user_id and drivers their driver_id. The status and seat count live in
 * static fields, so they outlive this fragment, and logout resets them.
 */
package me.obroto.map.fragments;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.examples.toolbox.MyVolley;
import com.android.volley.examples.toolbox.updated.IParseListener;
import com.android.volley.examples.toolbox.updated.JSONRequestResponse;

import me.obroto.map.BaseApplication;
import me.obroto.map.R;
import me.obroto.map.activities.EditProfileActivity;
import me.obroto.map.activities.LoginActivity;
import me.obroto.map.maputils.Constant;
import me.obroto.map.maputils.CustomNetworkImageView;
import me.obroto.map.maputils.ServiceURL;
import me.obroto.map.maputils.Utils;

import org.json.JSONObject;

public class LeftMenuOptionFragment extends Fragment implements View.OnClickListener, IParseListener,
		CompoundButton.OnCheckedChangeListener {

	LinearLayout llUser;
	ProgressDialog pd;
	Button btnLogout, btnEditProfile;
	RadioButton rdoFree, rdoShared, rdoBusy;
	RadioGroup rdoGroupStatus;
	/**
	 * Status strings sent to the server; CURRENT_STATUS always holds one of them and starts as
	 * free.
	 */
	public static final String SHARED_STATUS = "shared";
	private static final String FREE_STATUS = "free";
	private static final String BUSY_STATUS = "busy";
	/**
	 * Seats chosen in the share popup, 1 to 6; 0 means none chosen yet, so the popup opens with
	 * nothing preselected.
	 */
	public static int seat_available = 0;
	Utils utils;
	public static String CURRENT_STATUS = FREE_STATUS;
	TextView txtFirst, txtLast, txtIdentity;

	CustomNetworkImageView profilePic;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so layout params in the root of left_menu_layout are not
		// applied against the container.
		View v = inflater.inflate(R.layout.left_menu_layout, null, false);
		llUser = (LinearLayout) v.findViewById(R.id.llUser);
		btnLogout = (Button) v.findViewById(R.id.btnLogout);
		btnEditProfile = (Button) v.findViewById(R.id.btnEditProfile);
		rdoFree = (RadioButton) v.findViewById(R.id.rdoFree);
		rdoShared = (RadioButton) v.findViewById(R.id.rdoShared);
		rdoBusy = (RadioButton) v.findViewById(R.id.rdoBusy);
		rdoGroupStatus = (RadioGroup) v.findViewById(R.id.rdoGroupStatus);
		rdoFree.setOnCheckedChangeListener(this);
		// Shared goes through onClick instead of the checked listener, so its popup opens on every
		// tap, even when shared is already selected.
		rdoShared.setOnClickListener(this);
		rdoBusy.setOnCheckedChangeListener(this);
		btnLogout.setOnClickListener(this);
		btnEditProfile.setOnClickListener(this);
		llUser.setOnClickListener(this);
		txtFirst = (TextView) v.findViewById(R.id.txtFirst);
		txtLast = (TextView) v.findViewById(R.id.txtLast);
		txtIdentity = (TextView) v.findViewById(R.id.txtIdentity);
		profilePic = (CustomNetworkImageView) v.findViewById(R.id.image);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the profile each time the fragment resumes, so edits made in EditProfileActivity
		// show on return; on first display this runs right after the call in onActivityCreated.
		loadMyData();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// utils is first set here, and loadMyData and every handler rely on it, so they cannot run
		// usefully before this point.
		utils = new Utils(getActivity());
		// Only drivers see the status choices and the identity line.
		if (!utils.getBooleanValue("is_user")) {
			rdoGroupStatus.setVisibility(View.VISIBLE);
			txtIdentity.setVisibility(View.VISIBLE);
		} else {
			rdoGroupStatus.setVisibility(View.GONE);
			txtIdentity.setVisibility(View.GONE);
		}
		loadMyData();
		// If this changes the button's state, the checked listener runs, and for a driver it sends
		// a free status to the server.
		rdoFree.setChecked(true);
	}

	private void loadMyData() {
		try {
			Bundle parms = new Bundle();
			// Type "0" asks for a user profile and "1" for a driver profile; id and target_id are
			// both the caller's own id, so the server returns the caller's profile.
			parms.putString("method", "profile");
			if (utils.getBooleanValue("is_user")) {
				parms.putString("id", utils.getStringValue("user_id"));
				parms.putString("target_id", utils.getStringValue("user_id"));
				parms.putString("type", "0");
			} else {
				parms.putString("type", "1");
				parms.putString("id", utils.getStringValue("driver_id"));
				parms.putString("target_id", utils.getStringValue("driver_id"));
			}
			// When offline only a toast is shown and no request is sent; any exception, including
			// one from utils not yet being set, is swallowed.
			if (!Utils.isNetworkAvailable(getActivity())) {
				Toast.makeText(getActivity(), "" + getString(R.string.no_internet), Toast.LENGTH_LONG).show();
			} else {
				JSONRequestResponse mResponse = new JSONRequestResponse(getActivity());
				mResponse.getResponse(ServiceURL.encodeUrl("http://api.example/work/taxi/webservices.php?", parms),
						Constant.GET_PROFILE_CODE, LeftMenuOptionFragment.this);
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llUser:
		// Both the user header and the edit button open the profile editor for the current role.
		case R.id.btnEditProfile: {
			Intent mIntent = new Intent();
			mIntent.putExtra("is_user", utils.getBooleanValue("is_user"));
			if (utils.getBooleanValue("is_user")) {
				mIntent.putExtra("id", utils.getStringValue("user_id"));
			} else {
				mIntent.putExtra("id", utils.getStringValue("driver_id"));
			}
			mIntent.setClass(getActivity(), EditProfileActivity.class);
			startActivity(mIntent);
		}
			break;
		case R.id.rdoShared:
			showSharePopup();
			break;
		case R.id.btnLogout: {

			Bundle parms = new Bundle();

			// The id is copied into the request before it is cleared in storage, so the logout
			// call still carries the old id.
			if (utils.getBooleanValue("is_user")) {
				parms.putString("method", "user_logout");
				parms.putString("id", "" + utils.getStringValue("user_id"));
				utils.setValue("user_id", "");
			} else {
				parms.putString("method", "logout");
				parms.putString("id", "" + utils.getStringValue("driver_id"));
				utils.setValue("driver_id", "");
			}
			try {
				JSONRequestResponse mResponse = new JSONRequestResponse(getActivity());
				mResponse.getResponse(ServiceURL.encodeUrl("http://api.example/work/taxi/webservices.php?", parms),
						Constant.LOGOUT_CODE, LeftMenuOptionFragment.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
				// Cancels the notification posted with id 0; failures are ignored.
				nMgr.cancel(0);
			} catch (Exception e2) {
			}

			Intent loginIntent = new Intent();
			loginIntent.setClass(getActivity(), LoginActivity.class);
			startActivity(loginIntent);
			getActivity().finish();
			// The static status, seat count and target id outlive the activity, so they are reset
			// here; otherwise the next login would inherit them.
			BaseApplication.setTargetId("");
			seat_available = 0;
			CURRENT_STATUS = FREE_STATUS;
		}
			break;
		default:
			break;
		}
	}

	@Override
	public void ErrorResponse(VolleyError error, int requestCode) {
		Log.e("Response", error.toString());
		try {
			// pd is created only by the share popup, so it may be null here; the resulting
			// exception is caught and ignored.
			if (pd.isShowing())
				pd.dismiss();
		} catch (Exception e) {

		}
	}

	@Override
	public void SuccessResponse(JSONObject response, int requestCode) {
		try {
			if (pd.isShowing())
				pd.dismiss();
		} catch (Exception e) {

		}
		switch (requestCode) {
		// This branch only logs; nothing is done with a successful driver list.
		case Constant.DRIVER_LIST_CODE:
			Log.e("Login Response", response.toString());
			try {
				if (response.getString("is_success").toString().equals("true")) {

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case Constant.GET_PROFILE_CODE:
			try {
				if (response.getString("is_success").toString().equalsIgnoreCase("true")) {
					// Thumbnail URL and first name are cached in BaseApplication as well as shown
					// here.
					BaseApplication.setImage_thumb(response.getString("image_thumb").toString());
					BaseApplication.setName(response.getString("first_name").toString());
					txtFirst.setText(response.getString("first_name").toString());
					txtLast.setText(response.getString("last_name").toString());
					try {
						profilePic.setImageUrl(response.getString("image_thumb").toString(), MyVolley.getImageLoader());
					} catch (Exception e) {

					}
					// Identity is set only for drivers and only when the response has it;
					// otherwise the old text stays.
					if (!utils.getBooleanValue("is_user")) {
						if (response.has("identity"))
							txtIdentity.setText(response.getString("identity").toString());
					}

				} else {
					// On failure the server's "result" message is shown as a toast. Other request
					// codes, such as logout, status and seat updates, only dismiss the progress
					// dialog above.
					Toast.makeText(getActivity(), "" + response.getString("result").toString(), Toast.LENGTH_LONG)
							.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the newly checked button acts. The unchecked callback of the button being switched
		// off is ignored, so each switch sends one request.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.rdoFree:
				CURRENT_STATUS = FREE_STATUS;
				break;
			case R.id.rdoShared:
				CURRENT_STATUS = SHARED_STATUS;
				break;
			case R.id.rdoBusy:
				CURRENT_STATUS = BUSY_STATUS;
				break;

			default:
				break;
			}
			// Shared needs a seat count, so it opens the popup instead of sending the status
			// directly.
			if (CURRENT_STATUS.equalsIgnoreCase(SHARED_STATUS)) {
				showSharePopup();
			} else {
				updateDriverStatus();
			}

		}
	}

	void updateDriverStatus() {
		Bundle parms = new Bundle();

		// Users have no status; only drivers send it. Request code 401 falls into the default
		// branch of SuccessResponse.
		if (!utils.getBooleanValue("is_user")) {
			parms.putString("method", "setstatus");
			parms.putString("status", "" + CURRENT_STATUS);
			parms.putString("id", "" + utils.getStringValue("driver_id"));
			try {
				JSONRequestResponse mResponse = new JSONRequestResponse(getActivity());
				mResponse.getResponse(ServiceURL.encodeUrl("http://api.example/work/taxi/webservices.php?", parms), 401,
						LeftMenuOptionFragment.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void showSharePopup() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.share_seat_layout);
		dialog.setTitle("" + getActivity().getString(R.string.select_available_seat));
		final RadioButton rdo1Available = (RadioButton) dialog.findViewById(R.id.rdo1Available);
		final RadioButton rdo2Available = (RadioButton) dialog.findViewById(R.id.rdo2Available);
		final RadioButton rdo3Available = (RadioButton) dialog.findViewById(R.id.rdo3Available);
		final RadioButton rdo4Available = (RadioButton) dialog.findViewById(R.id.rdo4Available);
		final RadioButton rdo5Available = (RadioButton) dialog.findViewById(R.id.rdo5Available);
		final RadioButton rdo6Available = (RadioButton) dialog.findViewById(R.id.rdo6Available);
		// Preselects the last chosen count; 0 or any value outside 1 to 6 leaves all choices
		// unchecked.
		if (seat_available != 0) {
			switch (seat_available) {
			case 1:
				rdo1Available.setChecked(true);
				break;
			case 2:
				rdo2Available.setChecked(true);
				break;
			case 3:
				rdo3Available.setChecked(true);
				break;
			case 4:
				rdo4Available.setChecked(true);
				break;
			case 5:
				rdo5Available.setChecked(true);
				break;
			case 6:
				rdo6Available.setChecked(true);
				break;
			default:
				break;
			}
		}
		Button btnSet = (Button) dialog.findViewById(R.id.btnSet);
		btnSet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The first checked choice wins; if none is checked, seat_available keeps its
				// previous value and that is sent.
				if (rdo1Available.isChecked()) {
					seat_available = 1;
				} else if (rdo2Available.isChecked()) {
					seat_available = 2;
				} else if (rdo3Available.isChecked()) {
					seat_available = 3;
				} else if (rdo4Available.isChecked()) {
					seat_available = 4;
				} else if (rdo5Available.isChecked()) {
					seat_available = 5;
				} else if (rdo6Available.isChecked()) {
					seat_available = 6;
				}

				Bundle parms = new Bundle();
				parms.putString("method", "seat_avail");
				parms.putString("did", "" + utils.getStringValue("driver_id"));
				parms.putString("status", "shared");
				// Example: choosing 3 sends method seat_avail, status shared and seat "3" for this
				// driver.
				parms.putString("seat", "" + seat_available);
				if (!Utils.isNetworkAvailable(getActivity())) {
					Toast.makeText(getActivity(), "" + getString(R.string.no_internet), Toast.LENGTH_LONG).show();
				} else {
					// ProgressDialog.show already displays the dialog; it is dismissed in
					// SuccessResponse or ErrorResponse.
					pd = ProgressDialog.show(getActivity(), "" + getString(R.string.please_wait), ""
							+ getString(R.string.sending_));
					if (!pd.isShowing())
						pd.show();
					BaseApplication.isShared = true;
					JSONRequestResponse mResponse = new JSONRequestResponse(getActivity());
					mResponse.getResponse(ServiceURL.encodeUrl("http://api.example/work/taxi/webservices.php?",
							parms), Constant.UPDATE_SHARE_SEAT_CODE, LeftMenuOptionFragment.this);

				}
				// Set even when offline and nothing was sent, so the local status can differ from
				// the server's.
				CURRENT_STATUS = SHARED_STATUS;
				dialog.dismiss();
			}
		});
		Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// CURRENT_STATUS still holds the status from before shared was tapped, so this
				// restores that choice. Example: a busy driver who cancels gets busy checked
				// again, which sends busy once more. If the old status was shared, nothing is
				// rechecked.
				if (CURRENT_STATUS.equalsIgnoreCase(FREE_STATUS)) {
					rdoFree.setChecked(true);
				} else if (CURRENT_STATUS.equalsIgnoreCase(BUSY_STATUS)) {
					rdoBusy.setChecked(true);
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
