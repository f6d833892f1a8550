/*
 * Shows and edits the signed-in rider's or driver's profile against the web service, including a
 * new profile photo. onCreate reads the intent extras, then init binds the views and hides the
 * driver-only fields in rider mode, and then the profile is requested. Both network calls report
 * back to SuccessResponse or ErrorResponse, told apart by request code, and share the pd progress
 * dialog. The photo path is a fixed sequence: selectImage sets imgPathDir and imgPath, then
 * onActivityResult copies the chosen image to a timestamped file in uploadImgPath, and
 * LoadImageTask rescales it. onClick later uploads that file with the edited fields.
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
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.examples.toolbox.MyVolley;
import com.android.volley.examples.toolbox.updated.IParseListener;
import com.android.volley.examples.toolbox.updated.JSONRequestResponse;
import com.throrinstudio.android.common.libs.validator.Form;
import com.throrinstudio.android.common.libs.validator.Validate;
import com.throrinstudio.android.common.libs.validator.validator.EmailValidator;
import com.throrinstudio.android.common.libs.validator.validator.NotEmptyValidator;

import java.io.File;
import java.io.FileNotFoundException;

import me.obroto.map.R;
import me.obroto.map.maputils.Constant;
import me.obroto.map.maputils.CustomNetworkImageView;
import me.obroto.map.maputils.ServiceURL;
import me.obroto.map.maputils.UiUtils;
import me.obroto.map.maputils.Utils;

import org.json.JSONObject;

/**
 * The activity passes itself as the IParseListener to every JSONRequestResponse, so all server
 * replies come back to SuccessResponse or ErrorResponse on this same instance.
 */
public class EditProfileActivity extends Activity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        IParseListener {
    CustomNetworkImageView profilePic;
    Utils utils;
    /**
     * true selects rider mode: the login field takes an email, the profile type is "0" and updates
     * use "edit_user". false selects driver mode: the login field takes a license number, the taxi
     * fields show, the type is "1" and updates use "edit_driver".
     */
    boolean isUser = false;
    EditText edtUser, edtTaxi, edtFirst, edtLast, edtAddress, edtCity, edtZip,
            edtMobile, edtPwd, edtEmail;
    EditText edtTaxiColor, edtTaxiModel;
    TextView txtForgotPwd;
    Button btnUpdate, btnCancel;
    /**
     * Replaced in onCreate by the "id" extra, and again by the "id" the profile response returns;
     * the update request sends whatever value is current.
     */
    String id_ = "0";
    /**
     * Holds whichever request dialog was created last; both response callbacks dismiss it.
     */
    ProgressDialog pd;
    Form form;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_layout);
        setTitle(R.string.edit_profile);
        utils = new Utils(this);
        // The caller supplies the mode and id as extras; a missing "is_user" extra means driver
        // mode.
        isUser = getIntent().getBooleanExtra("is_user", false);
        id_ = getIntent().getStringExtra("id");
        init();
        // "id" and "target_id" both carry the user's own id, so the request asks for the caller's
        // own profile.
        Bundle parms = new Bundle();
        parms.putString("method", "profile");
        parms.putString("id", id_);
        parms.putString("target_id", id_);
        if (isUser) {
            parms.putString("type", "0");
        } else {
            parms.putString("type", "1");
        }
        // When offline, only a toast is shown and no request is sent, so the form stays empty and
        // pd is never created.
        if (!Utils.isNetworkAvailable(this)) {
            Toast.makeText(this, "" + getString(R.string.no_internet),
                    Toast.LENGTH_LONG).show();
        } else {
            // ProgressDialog.show returns a dialog that is already displayed, so the isShowing
            // branch below normally does nothing.
            pd = ProgressDialog.show(this, getString(R.string.please_wait),
                    getString(R.string.loading_));
            if (!pd.isShowing()) {
                pd.show();
            }
            JSONRequestResponse mResponse = new JSONRequestResponse(this);
            // encodeUrl appends the bundle to the base URL as query parameters; the reply arrives
            // tagged with GET_PROFILE_CODE.
            mResponse.getResponse(
                    ServiceURL.encodeUrl("http://api.example/work/taxi/webservices.php?", parms), Constant.GET_PROFILE_CODE, this);
        }
    }

    /**
     * Must run before any response arrives, because SuccessResponse writes straight into these
     * views.
     */
    private void init() {
        edtUser = (EditText) findViewById(R.id.edtUser);
        edtTaxi = (EditText) findViewById(R.id.edtTaxi);
        edtTaxiColor = (EditText) findViewById(R.id.edtTaxiColor);
        edtTaxiModel = (EditText) findViewById(R.id.edtTaxiModel);
        edtFirst = (EditText) findViewById(R.id.edtFirst);
        edtLast = (EditText) findViewById(R.id.edtLast);
        edtAddress = (EditText) findViewById(R.id.edtAddress);
        edtCity = (EditText) findViewById(R.id.edtCity);
        edtZip = (EditText) findViewById(R.id.edtZip);
        edtEmail = (EditText) findViewById(R.id.edtEmail);
        edtMobile = (EditText) findViewById(R.id.edtMobile);
        profilePic = (CustomNetworkImageView) findViewById(R.id.image);
        btnUpdate = (Button) findViewById(R.id.btnUpdate);
        btnCancel = (Button) findViewById(R.id.btnCancel);

        btnUpdate.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        profilePic.setOnClickListener(this);
        // Rider mode hides every driver-only field, including the separate email field, because a
        // rider's email is entered in edtUser.
        if (isUser) {
            edtUser.setHint(R.string.enter_your_e_mail_id);
            edtUser.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            edtTaxi.setVisibility(View.GONE);
            edtTaxiColor.setVisibility(View.GONE);
            edtTaxiModel.setVisibility(View.GONE);
            edtEmail.setVisibility(View.GONE);
        } else {
            edtUser.setHint(R.string.enter_your_driver_license_number);
            edtUser.setInputType(InputType.TYPE_CLASS_TEXT);
            edtTaxi.setVisibility(View.VISIBLE);
            edtTaxiColor.setVisibility(View.VISIBLE);
            edtTaxiModel.setVisibility(View.VISIBLE);
            edtEmail.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The argument is not read; the method only finishes the activity and returns to the previous
     * screen.
     */
    private void gotoMap(boolean isUser) {
        finish();
    }

    @Override
    public void onClick(View v) {
        // A keyboard-hiding failure is caught so that it cannot block handling of the click.
        try {
            UiUtils.hideKeyBoard(v);
        } catch (Exception e) {
            e.printStackTrace();
        }
        switch (v.getId()) {
            case R.id.btnCancel:
                onBackPressed();
                break;
            case R.id.image:
                selectImage();
                break;
            case R.id.btnUpdate:
                // A fresh Form is built on every press, so validators do not build up across
                // repeated taps.
                form = new Form();
                Validate userValidate = new Validate(edtUser);

                // The same edtUser field must hold a valid email for riders, but only needs to be
                // non-empty for drivers.
                if (isUser) {
                    userValidate.addValidator(new EmailValidator(this));
                } else {
                    userValidate.addValidator(new NotEmptyValidator(this));
                }
                Validate firstValidate = new Validate(edtFirst);
                firstValidate.addValidator(new NotEmptyValidator(this));
                Validate lastValidate = new Validate(edtLast);
                lastValidate.addValidator(new NotEmptyValidator(this));
                Validate mobileValidate = new Validate(edtMobile);
                mobileValidate.addValidator(new NotEmptyValidator(this));

                form.addValidates(userValidate);
                form.addValidates(firstValidate);
                form.addValidates(lastValidate);
                form.addValidates(mobileValidate);
                // Only the user, first name, last name and mobile fields are checked; address and
                // city may be sent empty.
                if (form.validate()) {
                    Bundle parms = new Bundle();
                    // Prefixing with "" turns each value into a String, and trim drops surrounding
                    // whitespace, so "  Paris " is sent as "Paris".
                    parms.putString("id", "" + id_);
                    parms.putString("first_name", ""
                            + edtFirst.getText().toString().trim());
                    parms.putString("last_name", ""
                            + edtLast.getText().toString().trim());
                    parms.putString("address", ""
                            + edtAddress.getText().toString().trim());
                    parms.putString("city", ""
                            + edtCity.getText().toString().trim());
                    parms.putString("telephone", ""
                            + edtMobile.getText().toString().trim());
                    if (!Utils.isNetworkAvailable(this)) {
                        Toast.makeText(this, "" + getString(R.string.no_internet),
                                Toast.LENGTH_LONG).show();
                    } else {
                        pd = ProgressDialog.show(this,
                                getString(R.string.please_wait),
                                getString(R.string.updating_profile_));
                        if (!pd.isShowing()) {
                            pd.show();
                        }
                        // The method name is chosen only after the network check passes. Drivers
                        // also send taxi model and colour, but not taxi number, email or license.
                        if (isUser) {
                            parms.putString("method", "edit_user");
                        } else {
                            parms.putString("method", "edit_driver");
                            parms.putString("taxi_model", ""
                                    + edtTaxiModel.getText().toString().trim());
                            parms.putString("taxi_color", ""
                                    + edtTaxiColor.getText().toString().trim());
                        }
                        JSONRequestResponse mResponse = new JSONRequestResponse(
                                this);
                        // The file part is attached on every update. uploadImgPath stays "" until
                        // a photo has been picked in onActivityResult, so without a photo the path
                        // is empty.
                        mResponse.setFile("file", "" + uploadImgPath);
                        mResponse.getResponse(
                                ServiceURL.encodeUrl("http://api.example/work/taxi/webservices.php?", parms),
                                Constant.UPDATE_PROFILE_CODE, this);
                    }
                }
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK for REGISTRATION_SUCCESS calls finish, but the code still falls through to
        // the image handling below.
        switch (resultCode) {
            case RESULT_OK:
                if (requestCode == Constant.REGISTRATION_SUCCESS) {
                    finish();
                }
                break;
            default:
                break;
        }
        // Every OK result enters this block. file gets a timestamped name inside imgPathDir, which
        // selectImage sets; for example, a clock of 12345 gives "12345.jpg".
        if (resultCode == RESULT_OK) {
            File f = new File(imgPath);
            File file = new File(imgPathDir, String.valueOf(System
                    .currentTimeMillis()) + ".jpg");
            // The camera wrote into the fixed temp.jpg. It is copied to the timestamped file,
            // shown as a preview, and the temp file is deleted so the next capture can reuse the
            // name.
            if (requestCode == Constant.REQUEST_CAMERA) {

                try {
                    Utils.copyFileUsingFileStreams(f, file);
                    uploadImgPath = file.getAbsolutePath();
                    profilePic.setLocalImageBitmap(Utils.decodeFile(file));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (f.exists()) {
                    f.delete();
                }
            } else if (requestCode == Constant.SELECT_FILE) {
                // The gallery URI is turned into a file path by Utils.getPath. imgPath is
                // overwritten with that source path before the copy.
                Uri selectedImageUri = data.getData();
                imgPath = Utils.getPath(selectedImageUri, this);
                try {
                    File f1 = new File(imgPath);
                    file = new File(imgPathDir, String.valueOf(System.currentTimeMillis())
                            + ".jpg");
                    Utils.copyFileUsingFileStreams(f1, file);
                    uploadImgPath = file.getAbsolutePath();
                    profilePic.setLocalImageBitmap(Utils.decodeFile(file));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Set again outside the try, so even if the copy fails the upload path points at
                // the intended target file.
                uploadImgPath = file.getAbsolutePath();
                try {
                    // Adds the copied image to the system gallery; a missing file only logs the
                    // error.
                    MediaStore.Images.Media.insertImage(
                            getContentResolver(), file.getAbsolutePath(),
                            file.getName(), file.getName());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // Runs the rescale on every OK result using the current uploadImgPath. From Honeycomb
            // on, it uses the thread pool because the default execute there runs tasks one after
            // another on a single background thread.
            LoadImageTask asyncTask = new LoadImageTask();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                asyncTask.execute();
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Every button goes to the default branch. The layout is rebuilt from isUser, not from
        // isChecked, and unlike init this branch does not change the taxi colour or model fields.
        switch (buttonView.getId()) {
            default:
                if (isUser) {
                    edtUser.setHint(R.string.enter_your_e_mail_id);
                    edtUser.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    edtTaxi.setVisibility(View.GONE);
                    edtEmail.setVisibility(View.GONE);
                } else {
                    edtUser.setHint(R.string.enter_your_driver_license_number);
                    edtUser.setInputType(InputType.TYPE_CLASS_TEXT);
                    edtEmail.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The base class finishes the activity; RESULT_CANCELED is then recorded as the result.
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    /**
     * Dismisses the shared dialog and shows the same network toast for both known request codes,
     * logging under a tag for each; other codes only dismiss the dialog.
     */
    @Override
    public void ErrorResponse(VolleyError error, int requestCode) {

        if (pd.isShowing()) {
            pd.dismiss();
        }
        switch (requestCode) {
            case Constant.GET_PROFILE_CODE:
                Log.e("GET_PROFILE_CODE", error.toString());
                Toast.makeText(this, R.string.network_problem_occurred_,
                        Toast.LENGTH_LONG).show();
                break;
            case Constant.UPDATE_PROFILE_CODE:
                Log.e("UPDATE_PROFILE_CODE", error.toString());
                Toast.makeText(this, R.string.network_problem_occurred_,
                        Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void SuccessResponse(JSONObject response, int requestCode) {

        // The shared dialog is closed before the reply is parsed, whichever request it belongs to.
        if (pd.isShowing()) {
            pd.dismiss();
        }
        Log.e("Response", response.toString());
        switch (requestCode) {
            case Constant.GET_PROFILE_CODE:
                try {

                    // The profile check ignores case ("TRUE" passes), while the update check at
                    // the update case needs exactly "true".
                    if (response.getString("is_success").toString()
                            .equalsIgnoreCase("true")) {


                        // The image has its own empty catch, so a missing "image_thumb" does not
                        // stop the text fields from filling.
                        try {
                            profilePic.setImageUrl(response.getString(
                                            "image_thumb")
                                            .toString(),
                                    MyVolley.getImageLoader());
                        } catch (Exception e) {
                        }

                        // getString throws if a key is absent. The outer catch then stops filling,
                        // so fields set before the missing key keep their new values and later
                        // ones keep their old text.
                        id_ = response.getString("id").toString();
                        edtFirst.setText(response.getString("first_name")
                                .toString());
                        edtAddress
                                .setText(response.getString("address").toString());
                        edtCity.setText(response.getString("city").toString());
                        edtMobile.setText(response.getString("telephone")
                                .toString());
                        // Riders get their email in edtUser. Drivers get their license
                        // ("identity") in edtUser and their email in the separate edtEmail.
                        if (isUser) {
                            edtUser.setText(response.getString("email").toString());
                        } else {
                            edtUser.setText(response.getString("identity").toString());
                            edtEmail.setText(response.getString("email").toString());
                            // A JSON null comes back from getString as the text "null". It and
                            // empty values are skipped, so the field keeps its hint instead of
                            // showing "null".
                            if (response.getString("taxi_color").toString()
                                    .length() > 0
                                    && !response.getString("taxi_color")
                                    .toString().equals(null)
                                    && !response.getString("taxi_color")
                                    .toString()
                                    .equalsIgnoreCase("null")) {
                                edtTaxiColor.setText(response.getString(
                                        "taxi_color").toString());
                            }
                            if (response.getString("taxi_model").toString()
                                    .length() > 0
                                    && !response.getString("taxi_model")
                                    .toString().equals(null)
                                    && !response.getString("taxi_model")
                                    .toString()
                                    .equalsIgnoreCase("null")) {
                                edtTaxiModel.setText(response.getString(
                                        "taxi_model").toString());
                            }
                            // Unlike colour and model, the taxi number is set without filtering,
                            // so a JSON null would appear as "null".
                            edtTaxi.setText(response.getString("taxi_number")
                                    .toString());
                        }
                        edtLast.setText(response.getString("last_name")
                                .toString());
                    } else {
                        // When is_success is not true, the server's "result" text is shown to the
                        // user.
                        Toast.makeText(this, "" + response.getString("result").toString(),
                                Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case Constant.UPDATE_PROFILE_CODE:
                try {
                    if (response.getString("is_success").toString()
                            .equals("true")) {
                        // A successful update simply closes this screen.
                        gotoMap(true);
                    } else {
                        Toast.makeText(this, "" + response.getString("result").toString(),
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

    /**
     * Set by selectImage to the app folder on external storage; onActivityResult writes its copies
     * there.
     */
    private String imgPathDir = "";
    /**
     * The camera's temp.jpg path, or the gallery source path after a pick.
     */
    private String imgPath = "";
    /**
     * The copied image that is rescaled, scanned and uploaded; it stays "" until a photo is
     * chosen.
     */
    private String uploadImgPath = "";

    // Image Options
    private void selectImage() {
        final CharSequence[] items = {getString(R.string.take_photo),
                getString(R.string.choose_from_library),
                getString(R.string.enter_cancel)};
        // mkdirs creates any missing parent folders; its result is ignored, so an existing folder
        // is fine.
        imgPathDir = Environment.getExternalStorageDirectory() + File.separator
                + "sen_taxi" + File.separator + "default";
        File file = new File(imgPathDir);
        file.mkdirs();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_photo_);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The tapped item is identified by comparing its label text with the same string
                // resources used to build the list.
                if (items[item].equals(getString(R.string.take_photo))) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera is told to write to the fixed temp.jpg through EXTRA_OUTPUT.
                    // imgPath remembers that file because the result intent is not used to locate
                    // the photo.
                    File f = new File(imgPathDir, "temp.jpg");
                    imgPath = f.getAbsolutePath();
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                    startActivityForResult(intent, Constant.REQUEST_CAMERA);
                } else if (items[item].equals(getString(R.string.choose_from_library))) {
                    // Opens the image picker inside a chooser; the result comes back under
                    // SELECT_FILE.
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(
                            Intent.createChooser(intent,
                                    getString(R.string.select_file)), Constant.SELECT_FILE);
                } else if (items[item].equals(getString(R.string.enter_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Shows a blocking dialog, rescales uploadImgPath off the UI thread, then asks the media
     * scanner to index the result.
     */
    class LoadImageTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(EditProfileActivity.this,
                    getString(R.string.please_wait),
                    getString(R.string.registering_));
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Exceptions are swallowed, so onPostExecute always runs and the dialog is always
                // dismissed.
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
            // The broadcast lets the gallery pick up the rescaled file at uploadImgPath.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                    .fromFile(new File(uploadImgPath))));
        }
    }


}
