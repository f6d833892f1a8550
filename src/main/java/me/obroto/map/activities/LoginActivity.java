/*
 * Signs a rider or a driver in to a taxi web service, and offers registration and a password
 * reset. The radio buttons pick the account kind, and updateUser fits the identifier field to that
 * kind. onClick checks the form and builds a Bundle of query parameters. It then shows the shared
 * progress dialog pd and sends a request; its request code routes the reply to SuccessResponse or
 * ErrorResponse. A successful login stores the identifier and kind through utils, and gotoMap
 * opens the map screen and closes this one.
 */
package me.obroto.map.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.examples.toolbox.updated.IParseListener;
import com.android.volley.examples.toolbox.updated.JSONRequestResponse;
import com.throrinstudio.android.common.libs.validator.Form;
import com.throrinstudio.android.common.libs.validator.Validate;
import com.throrinstudio.android.common.libs.validator.validator.EmailValidator;
import com.throrinstudio.android.common.libs.validator.validator.NotEmptyValidator;

import me.obroto.map.R;
import me.obroto.map.anim.CustomZoomAnimation;
import me.obroto.map.maputils.Constant;
import me.obroto.map.maputils.ServiceURL;
import me.obroto.map.maputils.UiUtils;
import me.obroto.map.maputils.Utils;

import org.json.JSONObject;

public class LoginActivity extends Activity implements
		OnClickListener, OnCheckedChangeListener, IParseListener {

	Button btnLogin;
	RadioButton rdoUser, rdoDriver;
	EditText edtUser, edtPwd;
	TextView txtForgotPwd;
	Button btnRegister;
	/**
	 * Rebuilt on every submit, so validators from an earlier click do not pile up on the same
	 * Form.
	 */
	Form form;
	/**
	 * Created by the click handlers just before a request and dismissed by both response
	 * callbacks, so a request must be sent before its callback can run.
	 */
	ProgressDialog pd;
	Utils utils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		setTitle(R.string.login_title);
		utils = new Utils(this);
		init();
		// Must follow init, because updateUser reads the radio buttons and edits views that are
		// only bound there.
		updateUser();
	}

	/**
	 * Sets the hint, keyboard type and button label for the checked kind, then refills the last
	 * saved identifier for that kind, stored by gotoMap.
	 */
	private void updateUser() {
		if (rdoUser.isChecked()) {
			edtUser.setHint(R.string.enter_your_e_mail_id);
			edtUser.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			btnLogin.setText(R.string.login_as_user);
			// Only a non-empty saved value is filled in; if nothing is saved, the text already in
			// the field stays.
			if (utils.getStringValue("user_id_pref").toString().length() > 0)
				edtUser.setText(utils.getStringValue("user_id_pref"));
		} else {
			edtUser.setHint(R.string.enter_your_driver_license_number);
			edtUser.setInputType(InputType.TYPE_CLASS_TEXT);
			btnLogin.setText(R.string.login_as_driver);
			if (utils.getStringValue("driver_id_pref").toString().length() > 0)
				edtUser.setText(utils.getStringValue("driver_id_pref"));
		}

	}

	private void init() {

		edtUser = (EditText) findViewById(R.id.edtUser);
		edtPwd = (EditText) findViewById(R.id.edtPwd);
		txtForgotPwd = (TextView) findViewById(R.id.txtForgotPwd);
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnRegister = (Button) findViewById(R.id.btnRegister);
		rdoUser = (RadioButton) findViewById(R.id.rdoUser);
		rdoDriver = (RadioButton) findViewById(R.id.rdoDriver);
		// Both radio buttons report changes here, and every change calls updateUser, which only
		// reads the current checked state.
		rdoUser.setOnCheckedChangeListener(this);
		rdoDriver.setOnCheckedChangeListener(this);
		txtForgotPwd.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		btnRegister.setOnClickListener(this);
	}

	/**
	 * The trimmed identifier is saved under a key for its kind, so the next visit to this screen
	 * can prefill it.
	 */
	private void gotoMap(boolean isUser) {
		Intent loginIntent = new Intent();
		loginIntent.setClass(LoginActivity.this, CustomZoomAnimation.class);
		loginIntent.putExtra("isUser", isUser);
		if (isUser) {
			utils.setValue("user_id_pref", "" + edtUser.getText().toString().trim());
		} else {
			utils.setValue("driver_id_pref", "" + edtUser.getText().toString().trim());
		}
		utils.setValue("last_logged_in", isUser);
		startActivity(loginIntent);
		// Closing this screen keeps Back from returning to login once the map is open.
		finish();
	}

	private void gotoRegister() {
		Intent loginIntent = new Intent();
		loginIntent.setClass(LoginActivity.this, RegistrationActivity.class);
		loginIntent.putExtra("is_user", rdoUser.isChecked());
		// The request code is matched in onActivityResult, which closes this screen after a
		// successful registration.
		startActivityForResult(loginIntent, Constant.REGISTRATION_SUCCESS);
	}

	@Override
	public void onClick(View v) {
		// This local instance hides the utils field and is only used to read the stored gcm_id.
		Utils utils = new Utils(this);
		try {
			// A failure while hiding the keyboard is printed, and the click is still handled.
			UiUtils.hideKeyBoard(v);
		} catch (Exception e) {
			e.printStackTrace();
		}
		switch (v.getId()) {
		case R.id.txtForgotPwd:
			showForgotPwdDialog();
			break;
		case R.id.btnLogin:
			form = new Form();
			Validate pwdValidate = new Validate(edtPwd);
			Validate userValidate = new Validate(edtUser);
			// Users must enter a valid email address, while drivers only need a non-empty license
			// number.
			if (rdoUser.isChecked()) {
				userValidate.addValidator(new EmailValidator(this));
			} else {
				userValidate.addValidator(new NotEmptyValidator(this));
			}
			pwdValidate.addValidator(new NotEmptyValidator(this));
			form.addValidates(userValidate);
			form.addValidates(pwdValidate);

			// If any validator fails, no request is made.
			if (form.validate()) {

				Bundle parms = new Bundle();
				parms.putString("password", ""
						+ edtPwd.getText().toString().trim());
				// Concatenating with "" turns a null token into the text "null" instead of
				// throwing.
				parms.putString("token", "" + utils.getStringValue("gcm_id"));

				if (rdoUser.isChecked()) {
					parms.putString("method", "user_login");
					parms.putString("email", ""
							+ edtUser.getText().toString().trim());
					if (!Utils.isNetworkAvailable(this)) {
						Toast.makeText(this,
								"" + getString(R.string.no_internet),
								Toast.LENGTH_LONG).show();
					} else {
						pd = ProgressDialog.show(this,
								getString(R.string.please_wait),
								getString(R.string.authenticating_));
						// ProgressDialog.show already displays the dialog, so this only acts if it
						// is not showing.
						if (!pd.isShowing())
							pd.show();
						JSONRequestResponse mResponse = new JSONRequestResponse(
								this);
						// The request code LOGIN_USER_CODE is what SuccessResponse and
						// ErrorResponse switch on to handle this reply.
						mResponse.getResponse(ServiceURL.encodeUrl(
								"http://taxi-backend.example/work/taxi/webservices.php?", parms),
								Constant.LOGIN_USER_CODE, this);
					}
				} else {
					// Drivers log in with method "login" and send their license as "identity",
					// where users send "email".
					parms.putString("method", "login");
					parms.putString("identity", ""
							+ edtUser.getText().toString().trim());
					if (!Utils.isNetworkAvailable(this)) {
						Toast.makeText(this,
								"" + getString(R.string.no_internet),
								Toast.LENGTH_LONG).show();
					} else {
						pd = ProgressDialog.show(this,
								getString(R.string.please_wait),
								getString(R.string.authenticating_));
						if (!pd.isShowing())
							pd.show();
						JSONRequestResponse mResponse = new JSONRequestResponse(
								this);
						mResponse.getResponse(ServiceURL.encodeUrl(
								"http://taxi-backend.example/work/taxi/webservices.php?", parms),
								Constant.LOGIN_DRIVER_CODE, this);

					}
				}
			}
			break;
		case R.id.btnRegister:
			gotoRegister();
			break;

		default:
			break;
		}

	}

	private void showForgotPwdDialog() {
		final Dialog dialog = new Dialog(LoginActivity.this);
		dialog.setContentView(R.layout.forgot_pwd_layout);
		dialog.setTitle("" + getString(R.string.forgot_password_));
		final EditText edtUserField = (EditText) dialog
				.findViewById(R.id.edtUserField);
		Button btnResetPwd = (Button) dialog.findViewById(R.id.btnResetPwd);
		// These radio buttons belong to the dialog and are separate from the screen's own
		// account-kind buttons.
		final RadioButton rdoUser = (RadioButton) dialog
				.findViewById(R.id.rdoUser);
		final RadioButton rdoDriver = (RadioButton) dialog
				.findViewById(R.id.rdoDriver);
		btnResetPwd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UiUtils.hideKeyBoard(edtUserField);
				form = new Form();
				Validate userValidate = new Validate(edtUserField);
				// The field is checked as an email address for both kinds.
				userValidate.addValidator(new EmailValidator(
						LoginActivity.this));
				form.addValidates(userValidate);
				if (form.validate()) {
					Bundle parms = new Bundle();
					parms.putString("method", "forgot");
					if (rdoUser.isChecked()) {
						// Type is "0" when the dialog's user button is checked and "1" otherwise.
						parms.putString("type", "0");
					} else {
						parms.putString("type", "1");
					}
					parms.putString("email", "" + edtUserField.getText().toString());
					if (!Utils.isNetworkAvailable(LoginActivity.this)) {
						Toast.makeText(
								LoginActivity.this,
								"" + getString(R.string.no_internet),
								Toast.LENGTH_LONG).show();
					} else {
						pd = ProgressDialog.show(LoginActivity.this,
								getString(R.string.please_wait),
								getString(R.string.password_resetting_));
						if (!pd.isShowing())
							pd.show();
						JSONRequestResponse mResponse = new JSONRequestResponse(
								LoginActivity.this);
						mResponse.getResponse(ServiceURL.encodeUrl(
								"http://taxi-backend.example/work/taxi/webservices.php?", parms),
								Constant.FORGOT_PWD_CODE,
								LoginActivity.this);
						// The dialog closes only once a request is sent; after a failed check or
						// with no network it stays open for another try.
						dialog.dismiss();
					}
				}
			}
		});
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK for REGISTRATION_SUCCESS closes this screen; any other result leaves the
		// login form in place.
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case Constant.REGISTRATION_SUCCESS:
				finish();
				break;

			default:
				break;
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// A switch with only a default case, so any checked change refreshes the field.
		switch (buttonView.getId()) {
		default:
			updateUser();
			break;
		}
	}

	@Override
	public void ErrorResponse(VolleyError error, int requestCode) {
		// pd is dismissed before the branch, so it also closes for a failed password reset, which
		// shows no toast.
		if (pd.isShowing())
			pd.dismiss();
		switch (requestCode) {
		case Constant.LOGIN_USER_CODE:
			Log.e("Login Response", error.toString());
			Toast.makeText(this,
					R.string.network_problem_occurred_, Toast.LENGTH_LONG)
					.show();
			break;
		case Constant.LOGIN_DRIVER_CODE:
			Log.e("Login Response", error.toString());
			Toast.makeText(this,
					R.string.network_problem_occurred_, Toast.LENGTH_LONG)
					.show();
			break;

		default:
			break;
		}

	}

	@Override
	public void SuccessResponse(JSONObject response, int requestCode) {
		if (pd.isShowing())
			pd.dismiss();
		switch (requestCode) {
		case Constant.LOGIN_USER_CODE:
			Log.e("Login Response", response.toString());
			try {
				// Success means the string "true"; any other value shows the server's result text.
				// A missing key throws a JSONException, which is printed and leaves the screen
				// unchanged.
				if (response.getString("is_success").toString().equals("true")) {
					utils.setValue("user_id", response.getString("id")
							.toString());
					// is_user is true here and false for drivers, and the server id is stored
					// under user_id or driver_id.
					utils.setValue("is_user", true);
					gotoMap(true);
				} else {
					Toast.makeText(this,
							"" + response.getString("result").toString(),
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case Constant.LOGIN_DRIVER_CODE:
			Log.e("Login Response", response.toString());
			try {
				if (response.getString("is_success").toString().equals("true")) {
					utils.setValue("driver_id", response.getString("id")
							.toString());
					utils.setValue("is_user", false);
					gotoMap(false);
				} else {
					Toast.makeText(this,
							"" + response.getString("result").toString(),
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case Constant.FORGOT_PWD_CODE:
			Log.e("Login Response", response.toString());
			try {
				// Both outcomes show the server's result message, and the user stays on the login
				// screen.
				if (response.getString("is_success").toString().equals("true")) {
					Toast.makeText(this,
							"" + response.getString("result").toString(),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this,
							"" + response.getString("result").toString(),
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		default:
			break;
		}

	}
}
