/*
 * Collects registration details for either a rider or a driver, validates them and sends them in
 * one request through JSONRequestResponse, with this activity receiving the reply in
 * SuccessResponse or ErrorResponse. The two radio buttons drive both the visible fields
 * (onCheckedChanged) and the validators and parameters that onClick builds, so those two methods
 * must stay in step. An optional profile photo is picked in selectImage, copied to a timestamped
 * file in onActivityResult and rescaled off the main thread by LoadImageTask. uploadImgPath is the
 * shared state that ties that photo to the later upload, and a successful reply stores the
 * returned id and opens the map screen.
 */
package me.obroto.map.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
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

import java.io.File;
import java.io.FileNotFoundException;

import me.obroto.map.R;
import me.obroto.map.anim.CustomZoomAnimation;
import me.obroto.map.maputils.Constant;
import me.obroto.map.maputils.CustomNetworkImageView;
import me.obroto.map.maputils.ServiceURL;
import me.obroto.map.maputils.UiUtils;
import me.obroto.map.maputils.Utils;

import org.json.JSONObject;

public class RegistrationActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, IParseListener {
	/**
	 * Bound in init. The taxi fields and edtEmail are shown and validated only when the driver
	 * role is selected.
	 */
	EditText edtUser, edtFirst, edtLast, edtAddress, edtCity, edtZip, edtEmail,
			edtMobile, edtTaxi, edtTaxiModel, edtTaxiColor, edtPwd;
	Button btnRegister, btnCancel;
	RadioButton rdoUser, rdoDriver;
	Utils utils;
	ProgressDialog pd;
	Form form;
	CustomNetworkImageView profilePic;
	TextView txtForgotPwd;
	/**
	 * Set by selectImage before any camera or gallery request, so it is empty until the photo
	 * dialog has been opened once.
	 */
	private String imgPathDir = "";
	/**
	 * Holds the camera's temp.jpg path or the file path resolved from a gallery URI, and is read
	 * back in onActivityResult.
	 */
	private String imgPath = "";
	/**
	 * Path of the copied photo. onClick attaches a file only when this is non-empty, so
	 * registering without picking a photo sends no file.
	 */
	private String uploadImgPath = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_layout);
		setTitle(R.string.registration_title);
		utils = new Utils(this);
		init();
		// A missing "is_user" extra defaults to true, so the rider role is selected. init has
		// already registered the listeners, so checking a button here also runs onCheckedChanged
		// and sets which fields are visible.
		try {
			if (getIntent().getBooleanExtra("is_user", true)) {
				rdoUser.setChecked(true);
			}else{
				rdoDriver.setChecked(true);
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Looks up every view from register_layout and registers this activity as the click and
	 * checked-change listener. onCreate must call it before it touches any field.
	 */
	private void init() {
		edtUser = (EditText)findViewById(R.id.edtUser);
		edtPwd = (EditText)findViewById(R.id.edtPwd);
		edtTaxi = (EditText)findViewById(R.id.edtTaxi);
		edtTaxiColor = (EditText)findViewById(R.id.edtTaxiColor);
		edtTaxiModel = (EditText)findViewById(R.id.edtTaxiModel);
		edtFirst = (EditText)findViewById(R.id.edtFirst);
		edtLast = (EditText)findViewById(R.id.edtLast);
		edtAddress = (EditText)findViewById(R.id.edtAddress);
		edtCity = (EditText)findViewById(R.id.edtCity);
		edtZip = (EditText)findViewById(R.id.edtZip);
		edtEmail = (EditText)findViewById(R.id.edtEmail);
		edtMobile = (EditText)findViewById(R.id.edtMobile);
		btnRegister = (Button)findViewById(R.id.btnRegister);
		btnCancel = (Button)findViewById(R.id.btnCancel);
		rdoUser = (RadioButton)findViewById(R.id.rdoUser);
		rdoDriver = (RadioButton)findViewById(R.id.rdoDriver);
		profilePic = (CustomNetworkImageView)findViewById(R.id.image);
		rdoUser.setOnCheckedChangeListener(this);
		rdoDriver.setOnCheckedChangeListener(this);
		btnRegister.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		profilePic.setOnClickListener(this);
	}
	/**
	 * Saves the typed identifier under user_id_pref or driver_id_pref, opens CustomZoomAnimation
	 * with the role in "isUser", returns RESULT_OK to the caller and closes this screen.
	 */
	private void gotoMap(boolean isUser) {
		Intent loginIntent = new Intent();
		loginIntent.setClass(RegistrationActivity.this, CustomZoomAnimation.class);
		loginIntent.putExtra("isUser", isUser);
		if (isUser) {
			utils.setValue("user_id_pref", edtUser.getText().toString().trim());
		}else{
			utils.setValue("driver_id_pref", edtUser.getText().toString().trim());
		}
		startActivity(loginIntent);
		setResult(RESULT_OK);
		finish();
	}
	@Override
	public void onClick(View v) {
		// This local Utils hides the field. Below, it is used only to read the stored gcm_id.
		Utils utils = new Utils(RegistrationActivity.this);
		try {
			// A failure while hiding the keyboard is only logged and does not stop the click from
			// being handled.
			UiUtils.hideKeyBoard(v);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		switch (v.getId()) {
			case R.id.image:
				selectImage();
			break;
			case R.id.btnCancel:
				onBackPressed();
			break;
			case R.id.btnRegister:
				// A new Form on every tap means validators added for the other role on an earlier
				// tap do not carry over.
				form = new Form();
				//###################### VALIDATOR ##########################
				Validate userValidate = new Validate(edtUser);
				// edtUser holds an e-mail address for riders but a licence number for drivers.
				// That is why the e-mail check sits on edtUser for riders and on edtEmail for
				// drivers.
				if (rdoUser.isChecked()) {
					userValidate.addValidator(new EmailValidator(this));
				}else{
					userValidate.addValidator(new NotEmptyValidator(this));
					//###################### VALIDATOR FOR TAXI ##########################
					Validate taxiValidate = new Validate(edtTaxi);
					taxiValidate.addValidator(new NotEmptyValidator(this));
					form.addValidates(taxiValidate);
					//###################### VALIDATOR FOR EMAIL ##########################
					Validate emailValidate = new Validate(edtEmail);
					emailValidate.addValidator(new EmailValidator(this));
					form.addValidates(emailValidate);
				}
				//###################### VALIDATOR FOR PASSWORD ##########################
				Validate pwdValidate = new Validate(edtPwd);
				pwdValidate.addValidator(new NotEmptyValidator(this));
				//###################### VALIDATOR FOR FIRST TEXT ##########################
				Validate firstValidate = new Validate(edtFirst);
				firstValidate.addValidator(new NotEmptyValidator(this));
				//###################### VALIDATOR FOR LAST TEXT ##########################
				Validate lastValidate = new Validate(edtLast);
				lastValidate.addValidator(new NotEmptyValidator(this));
				//###################### VALIDATOR FOR MOBILE ##########################
				Validate mobileValidate = new Validate(edtMobile);
				mobileValidate.addValidator(new NotEmptyValidator(this));
				//###################### BIND VALIDATOR INTO FORM ##########################
				form.addValidates(userValidate);
				form.addValidates(pwdValidate);
				form.addValidates(firstValidate);
				form.addValidates(lastValidate);
				form.addValidates(mobileValidate);
				// The request is built only when every attached validator passes. Address, city,
				// taxi model and colour have no validators and may be sent empty.
				if (form.validate()) {
					Bundle parms = new Bundle();
					parms.putString("password", edtPwd.getText().toString().trim());
					parms.putString("first_name", edtFirst.getText().toString().trim());
					parms.putString("last_name", edtLast.getText().toString().trim());
					parms.putString("address", edtAddress.getText().toString().trim());
					parms.putString("city", edtCity.getText().toString().trim());
					parms.putString("telephone", edtMobile.getText().toString().trim());
					// The empty-string prefix turns a null stored value into the text "null". The
					// gcm_id value is written by Splash once a registration id is known.
					parms.putString("token", ""+utils.getStringValue("gcm_id"));
					if (rdoUser.isChecked()) {
						parms.putString("method", "user");
						parms.putString("email", edtUser.getText().toString().trim());
					}else{
						parms.putString("method", "driver");
						parms.putString("email", edtEmail.getText().toString().trim());
						parms.putString("identity", edtUser.getText().toString().trim());
						parms.putString("taxi_number", edtTaxi.getText().toString().trim());
						parms.putString("taxi_model", edtTaxiModel.getText().toString().trim());
						parms.putString("taxi_color", edtTaxiColor.getText().toString().trim());
						parms.putString("id_type", "Driving");
					}
						// The network check comes after validation, so field errors still appear
						// offline. Returning here happens before the progress dialog is created.
						if (!Utils.isNetworkAvailable(RegistrationActivity.this)) {
							Toast.makeText(RegistrationActivity.this, ""+getString(R.string.no_internet), Toast.LENGTH_LONG).show();
							return;
						}
						// pd is shared with the response callbacks, which dismiss it.
						// ProgressDialog.show already displays the dialog, so the isShowing check
						// normally does nothing.
						pd = ProgressDialog.show(RegistrationActivity.this, getString(R.string.please_wait), getString(R.string.registering_));	
						if (!pd.isShowing()){
							pd.show();
						}
						JSONRequestResponse mResponse = new JSONRequestResponse(RegistrationActivity.this);
						// Attaches the photo only when onActivityResult has produced a copied
						// file.
						if (uploadImgPath.length()> 0) {
							mResponse.setFile("file", ""+uploadImgPath);
						}
						// Both roles call the same endpoint with the parameters encoded by
						// ServiceURL.encodeUrl. The request code alone decides which branch of
						// SuccessResponse handles the reply.
						if (rdoUser.isChecked()) {
							mResponse.getResponse(ServiceURL.encodeUrl("http://service.example/work/taxi/webservices.php?", parms), Constant.REGISTER_USER_CODE, this);
						}else{
							mResponse.getResponse(ServiceURL.encodeUrl("http://service.example/work/taxi/webservices.php?", parms), Constant.REGISTER_DRIVER_CODE, this);
						}
				}
			break;

			default:
			break;
		}
	}
	/**
	 * Only RESULT_OK is handled. A camera result is read from the temp file at imgPath, while a
	 * gallery result resolves the returned URI to a path. Either photo is then copied to
	 * imgPathDir under a name made of the millisecond time plus ".jpg", so every pick gets a new
	 * file and temp.jpg can be reused. LoadImageTask then rescales that copy in the background.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
			case RESULT_OK:
				if (requestCode == Constant.REGISTRATION_SUCCESS) {
					this.finish();
				}
				// Built before the branch for the camera case. The gallery branch rebuilds both
				// after it resolves imgPath.
				File f = new File(imgPath);
				File file = new File(imgPathDir,String.valueOf(System.currentTimeMillis()) + ".jpg");
				 if (requestCode == Constant.REQUEST_CAMERA) {
					 try {
						 	Utils.copyFileUsingFileStreams(f, file);
						 	uploadImgPath = file.getAbsolutePath();
						 	profilePic.setLocalImageBitmap(Utils.decodeFile(file));
						 } catch (Exception e) {
						 	e.printStackTrace();
						 }
					 	// The temp file is removed whether or not the copy succeeded, so the next
					 	// capture starts without it.
					 	if(f.exists()) f.delete();
				 }else if (requestCode == Constant.SELECT_FILE) {
					Uri selectedImageUri = data.getData();			
					imgPath = Utils.getPath(selectedImageUri, this);
					try {
						f = new File(imgPath);
						file = new File(imgPathDir,String.valueOf(System.currentTimeMillis()) + ".jpg");
						Utils.copyFileUsingFileStreams(f, file);
						uploadImgPath = file.getAbsolutePath();
						profilePic.setLocalImageBitmap(Utils.decodeFile(file));
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Also registers the copy in the MediaStore under its own file name as title
					// and description.
					uploadImgPath = file.getAbsolutePath();
					try {
						MediaStore.Images.Media.insertImage(getContentResolver(),file.getAbsolutePath(), file.getName(),file.getName());
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
			}
			LoadImageTask asyncTask = new LoadImageTask();
			// On Honeycomb and later, the thread-pool executor runs the task alongside other
			// AsyncTasks instead of queuing it behind them.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else {
				asyncTask.execute();
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			default:
				if (rdoUser.isChecked()) {
					edtUser.setHint(R.string.enter_your_e_mail_id);
					edtUser.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					edtTaxi.setVisibility(View.GONE);
					edtTaxiColor.setVisibility(View.GONE);
					edtTaxiModel.setVisibility(View.GONE);
					edtEmail.setVisibility(View.GONE);
					btnRegister.setText(R.string.register_as_user);
				}else{
					edtUser.setHint(R.string.enter_your_driver_license_number);
					edtUser.setInputType(InputType.TYPE_CLASS_TEXT);
					edtTaxiColor.setVisibility(View.VISIBLE);
					edtTaxiModel.setVisibility(View.VISIBLE);
					edtTaxi.setVisibility(View.VISIBLE);
					edtEmail.setVisibility(View.VISIBLE);
					btnRegister.setText(R.string.register_as_driver);
				}
			break;
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED);
	}
	@Override
	public void ErrorResponse(VolleyError error, int requestCode) {
		if (pd.isShowing()) {
			pd.dismiss();
		}
		switch (requestCode) {
			case Constant.REGISTER_USER_CODE:
			case Constant.REGISTER_DRIVER_CODE:
				Log.e("REGISTER Response", ""+error.toString());
				Toast.makeText(RegistrationActivity.this, R.string.network_problem_occurred_, Toast.LENGTH_LONG).show();
			break;

			default:
			break;
		}
	}
	@Override
	public void SuccessResponse(JSONObject response, int requestCode) {
		if (pd.isShowing()) {
			pd.dismiss();
		}
		switch (requestCode) {
			case Constant.REGISTER_USER_CODE:
				Log.e("REGISTER Response", ""+response.toString());
				try {
					if(response.getString("is_success").toString().equals("true")) {
						utils.setValue("user_id", response.getString("id").toString());
						utils.setValue("is_user", true);
						gotoMap(true);
					}else{
						Toast.makeText(RegistrationActivity.this, ""+response.getString("result").toString(), Toast.LENGTH_LONG).show();
					}	
				} catch (Exception e) {
					e.printStackTrace();
				}
			break;
			case Constant.REGISTER_DRIVER_CODE:
				Log.e("REGISTER Response", ""+response.toString());
				try {
					if(response.getString("is_success").toString().equals("true")) {
						// Drivers are stored under driver_id and "is_user" false, mirroring the
						// rider branch above.
						utils.setValue("driver_id", response.getString("id").toString());
						utils.setValue("is_user", false);
						gotoMap(false);
						Toast.makeText(RegistrationActivity.this, getString(R.string.register_success), Toast.LENGTH_LONG).show();
						onBackPressed();
					}else{
						Toast.makeText(RegistrationActivity.this, ""+response.getString("result").toString(), Toast.LENGTH_LONG).show();
					}	
				} catch (Exception e) {
					e.printStackTrace();
				}
			break;
			default:
			break;
		}
	}

	/**
	 * Creates the sen_taxi/default directory on external storage before showing the dialog, so the
	 * camera output and the copied files have somewhere to go. The mkdirs result is ignored.
	 * Options are matched by comparing their localized labels.
	 */
	private void selectImage() {
		final CharSequence[] items = { getString(R.string.take_photo), getString(R.string.choose_from_library),getString(R.string.enter_cancel) };
		imgPathDir = Environment.getExternalStorageDirectory()
				+ File.separator + "sen_taxi"
				+ File.separator + "default";
		File file = new File(imgPathDir);
		file.mkdirs();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_photo_);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (items[item].equals(getString(R.string.take_photo))) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes to a fixed temp.jpg. Its path is remembered in imgPath
					// because onActivityResult reads the photo from there rather than from the
					// result intent.
					File f = new File(imgPathDir,"temp.jpg");
					imgPath = f.getAbsolutePath();
					intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(f));
					startActivityForResult(intent, Constant.REQUEST_CAMERA);
				} else if (items[item].equals(getString(R.string.choose_from_library))) {
					Intent intent = new Intent( Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
					// The chooser lets the user pick any app that handles ACTION_PICK for images,
					// and the result returns under SELECT_FILE.
					startActivityForResult(Intent.createChooser(intent,getString(R.string.select_file)), Constant.SELECT_FILE);
				} else if (items[item].equals(getString(R.string.enter_cancel))) {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}
	/**
	 * Blocks the UI with a progress dialog while Utils.updateImageScale rewrites the file at
	 * uploadImgPath on a worker thread. Afterwards it asks the media scanner to index that file.
	 */
	class LoadImageTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialog.show(RegistrationActivity.this,
					getString(R.string.please_wait),
					getString(R.string.registering_));
			if (!dialog.isShowing()) {
				dialog.show();
			}
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Any scaling failure is swallowed, and the original copy is left for upload.
				Utils.updateImageScale(uploadImgPath);
			} catch (Exception e) {
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			try {
				 // Announcing the file through ACTION_MEDIA_SCANNER_SCAN_FILE lets other apps'
				 // galleries see the new image.
				 sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.fromFile(new File(uploadImgPath))));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}	
}
