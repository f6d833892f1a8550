/*
 * Runs a one-to-one chat screen backed by a web service. On creation it requests the conversation
 * history. Every message becomes a Bundle and passes through updateChat, which builds a
 * ChatMessage and appends it to the list on the UI thread; this covers history entries, messages
 * pushed in through a new intent, and messages typed locally. Sending shows the message locally
 * first, then issues a request tagged SEND_MSG_CODE, while history replies tagged
 * UPDATE_CHAT_HISTORY are parsed in SuccessResponse. The ids and method sent depend on the stored
 * "is_user" flag and BaseApplication.isAdmin().
 */
package me.obroto.map.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.examples.toolbox.updated.IParseListener;
import com.android.volley.examples.toolbox.updated.JSONRequestResponse;

import java.util.ArrayList;

import me.obroto.map.BaseApplication;
import me.obroto.map.R;
import me.obroto.map.adapters.MessageAdapter;
import me.obroto.map.maputils.Constant;
import me.obroto.map.maputils.ServiceURL;
import me.obroto.map.maputils.Utils;
import me.obroto.map.models.ChatMessage;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends Activity implements View.OnClickListener, IParseListener {
	EditText edtChatMessage;
	ImageButton imgChatSend;
	ArrayList<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
	MessageAdapter messageAdapter;
	ListView list;
	Utils utils;
	/**
	 * Holds the live instance for getInstance; it is set in onCreate and cleared in onDestroy, so
	 * it is non-null only between those two calls.
	 */
	private static ChatActivity chatActivity;

	/**
	 * Throws instead of returning null, so callers must only use it while the activity exists.
	 */
	public static ChatActivity getInstance() {
		if (chatActivity == null)
			throw new IllegalStateException("ChatActivity not initialized");
		return chatActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_layout);
		utils = new Utils(this);
		chatActivity = this;
		edtChatMessage = (EditText) findViewById(R.id.edtChatMessage);
		imgChatSend = (ImageButton) findViewById(R.id.imgChatSend);
		imgChatSend.setOnClickListener(this);
		// The adapter wraps the same chatMessages list; new rows are added through
		// messageAdapter.updateList rather than by touching the list directly.
		messageAdapter = new MessageAdapter(this, chatMessages);
		list = (ListView) findViewById(R.id.list);
		list.setAdapter(messageAdapter);
		Intent intent = getIntent();
		try {
			if (intent != null && intent.getBundleExtra("bundle") != null) {

			} else if (intent.getExtras() != null) {

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// History is requested on every creation; its entries arrive later in SuccessResponse and
		// are appended one at a time.
		updateChatHistory();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			try {
				if (intent.getBundleExtra("bundle") != null) {
					updateChat(intent.getBundleExtra("bundle"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports foreground state to BaseApplication; paired with activityPaused in onPause.
		BaseApplication.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		BaseApplication.activityPaused();
	}

	@Override
	protected void onDestroy() {
		chatActivity = null;
		super.onDestroy();
	}

	/**
	 * Reads the keys message, image_thumb, name, date, uid, did, latitude, longitude and
	 * is_outgoing; absent strings become null and an absent is_outgoing reads as false, so the
	 * message shows as incoming.
	 */
	public void updateChat(final Bundle bundle) {

		final ChatMessage chatMessage = new ChatMessage(false, bundle
				.getString("message"));
		if (bundle.getString("image_thumb") != null
				&& !bundle.getString("image_thumb").startsWith("http")) {
			chatMessage.setImage_thumb("http://"
					+ bundle.getString("image_thumb"));
		} else {
			chatMessage.setImage_thumb(bundle.getString("image_thumb"));
		}
		chatMessage.setName(bundle.getString("name"));
		chatMessage.setSentTime(bundle.getString("date"));
		chatMessage.setuId(bundle.getString("uid"));
		chatMessage.setdId(bundle.getString("did"));
		chatMessage.setLatitude(bundle.getString("latitude"));
		chatMessage.setLongitude(bundle.getString("longitude"));
		chatMessage.setMine(bundle.getBoolean("is_outgoing"));
		try {
			// aid is copied only for admins, and any exception here is swallowed so the message is
			// still shown.
			if (BaseApplication.isAdmin()) {
				chatMessage.setaId(bundle.getString("aid"));
			}
		} catch (Exception e) {
		}
		// The adapter is changed only inside runOnUiThread, whatever thread called updateChat, and
		// the scroll runs right after the append.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				messageAdapter.updateList(chatMessage);
				scrollMyListViewToBottom();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgChatSend:
			sendMessage();
			break;
		default:
			break;
		}
	}

	/**
	 * Ignores whitespace-only input. Roles: a user sends its own user_id as uid with the target as
	 * did; an admin sends the target as aid with its own driver_id as did; anyone else sends the
	 * target as uid with its own driver_id as did.
	 */
	private void sendMessage() {
		if (edtChatMessage.getText().toString().trim().length() > 0) {
			Bundle bundle = new Bundle();
			if (utils.getBooleanValue("is_user")) {
				bundle.putString("uid", ""
						+ utils.getStringValue("user_id"));
				bundle.putString("did", "" + BaseApplication.getTargetId());
			} else if (!utils.getBooleanValue("is_user")
					&& BaseApplication.isAdmin()) {
				bundle.putString("aid", "" + BaseApplication.getTargetId());
				bundle.putString("did", ""
						+ utils.getStringValue("driver_id"));

			} else {
				bundle.putString("uid", "" + BaseApplication.getTargetId());
				bundle.putString("did", ""
						+ utils.getStringValue("driver_id"));
			}
			bundle.putString("message", edtChatMessage.getText().toString()
					.trim() + "");
			bundle.putString("name", "" + BaseApplication.getName());
			bundle.putString("latitude", "" + BaseApplication.getCURRENT_POS().latitude);
			bundle.putString("longitude", ""
					+ BaseApplication.getCURRENT_POS().longitude);
			bundle.putString("image_thumb", ""
					+ BaseApplication.getImage_thumb());
			bundle.putBoolean("is_outgoing", true);
			// The message is appended locally before the network check, so it appears even when
			// offline.
			updateChat(bundle);
			// A separate Bundle forms the request: the text goes under "text" rather than
			// "message", and "method" names the server action for the same three roles.
			Bundle parms = new Bundle();
			parms.putString("latitude", "" + BaseApplication.getCURRENT_POS().latitude);
			parms.putString("longitude", ""
					+ BaseApplication.getCURRENT_POS().longitude);
			parms.putString("text", "" + edtChatMessage.getText().toString()
					.trim());
			parms.putString("name", "" + BaseApplication.getName());
			parms.putString("image_thumb", ""
					+ BaseApplication.getImage_thumb());
			if (utils.getBooleanValue("is_user")) {
				parms.putString("method", "user_send");
				parms.putString("uid", ""
						+ utils.getStringValue("user_id"));
				parms.putString("did", "" + BaseApplication.getTargetId());
			} else if (!utils.getBooleanValue("is_user")
					&& BaseApplication.isAdmin()) {
				parms.putString("method", "admin_send");
				parms.putString("aid", "" + BaseApplication.getTargetId());
				parms.putString("did", ""
						+ utils.getStringValue("driver_id"));
			} else {
				parms.putString("method", "driver_send");
				parms.putString("uid", "" + BaseApplication.getTargetId());
				parms.putString("did", ""
						+ utils.getStringValue("driver_id"));
			}
			// When offline, only a toast is shown and the typed text stays in the box.
			if (!Utils.isNetworkAvailable(this)) {
				Toast.makeText(this, getString(R.string.no_internet) + "",
						Toast.LENGTH_LONG).show();
			} else {
				// Replies come back to this activity's SuccessResponse or ErrorResponse tagged
				// SEND_MSG_CODE, which SuccessResponse's switch does nothing with.
				JSONRequestResponse mResponse = new JSONRequestResponse(this);
				mResponse.getResponse(ServiceURL.encodeUrl(
						"http://chat-backend.example/work/taxi/webservices.php?", parms),
						Constant.SEND_MSG_CODE, this);
				// The input is cleared only once a request has actually been issued.
				edtChatMessage.setText("");
			}
		}
	}

	/**
	 * post defers the selection until the list has handled the new row; getCount() - 1 is the
	 * index of the last row.
	 */
	private void scrollMyListViewToBottom() {
		list.post(new Runnable() {
			@Override
			public void run() {
				// Select the last row so it will scroll into view...
				list.setSelection(messageAdapter.getCount() - 1);
			}
		});
	}

	/**
	 * type is "user" for users; otherwise it is "admin" when the target id equals "1"
	 * (case-insensitive) and "driver" for any other id.
	 */
	private void updateChatHistory() {
		Bundle parms = new Bundle();
		parms.putString("method", "chat_history");
		if (utils.getBooleanValue("is_user")) {
			parms.putString("uid", "" + utils.getStringValue("user_id"));
			parms.putString("did", "" + BaseApplication.getTargetId());
			parms.putString("type", "user");
		} else {

			if (BaseApplication.getTargetId().equalsIgnoreCase("1")) {
				parms.putString("aid", "" + BaseApplication.getTargetId());
				parms.putString("did", ""
						+ utils.getStringValue("driver_id"));
				parms.putString("type", "admin");

			} else {
				parms.putString("uid", "" + BaseApplication.getTargetId());
				parms.putString("did", ""
						+ utils.getStringValue("driver_id"));
				parms.putString("type", "driver");

			}
		}
		JSONRequestResponse mResponse = new JSONRequestResponse(this);
		mResponse.getResponse(ServiceURL.encodeUrl("http://chat-backend.example/work/taxi/webservices.php?",
				parms), Constant.UPDATE_CHAT_HISTORY, this);
	}

	@Override
	public void ErrorResponse(VolleyError error, int requestCode) {

		try {
			Log.e("response", error.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void SuccessResponse(JSONObject response, int requestCode) {

		try {
			Log.e("response", response.toString());
			switch (requestCode) {

			case Constant.UPDATE_CHAT_HISTORY:

				Log.e("UPDATE_CHAT_HISTORY Response", response.toString());
				try {

					if (response instanceof JSONObject) {
						// "Result" is read as a string and parsed again as an array. A missing key
						// or a non-array value throws, the exception is caught, and any entries
						// appended before the failure remain.
						JSONArray jsonArray = new JSONArray(
								response.getString("Result"));
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							Bundle bundle = new Bundle();
							bundle.putString("uid", jsonObject.getString("uid"));
							bundle.putString("did", jsonObject.getString("did"));
							bundle.putString("message",
									jsonObject.getString("message"));
							// Optional fields are put only when present, so updateChat sees null
							// for any that are absent.
							if (jsonObject.has("name")) {
								bundle.putString("name",
										jsonObject.getString("name"));
							}
							if (jsonObject.has("latitude")) {
								bundle.putString("latitude",
										jsonObject.getString("latitude"));
							}
							if (jsonObject.has("longitude")) {
								bundle.putString("longitude",
										jsonObject.getString("longitude"));
							}
							if (jsonObject.has("image_thumb")) {
								bundle.putString("image_thumb",
										jsonObject.getString("image_thumb"));
							}
							if (jsonObject.has("date")) {
								bundle.putString("date",
										jsonObject.getString("date"));
							}
							// Type "admin" is always incoming. "user" or "0" is outgoing only on a
							// user device, and any other type is outgoing only on a non-user
							// device. Example: type "driver" on a driver device gives true; with
							// no type at all the key stays absent and reads as false.
							try {
								if (jsonObject.has("type")) {

									if (jsonObject.getString("type")
											.equalsIgnoreCase("admin")) {
										bundle.putBoolean("is_outgoing", false);

									} else if (jsonObject.getString("type")
											.equalsIgnoreCase("user")
											|| jsonObject.getString("type")
													.equalsIgnoreCase("0")) {
										if (utils.getBooleanValue("is_user")) {
											bundle.putBoolean("is_outgoing",
													true);

										} else {
											bundle.putBoolean("is_outgoing",
													false);

										}

									} else {

										if (!utils.getBooleanValue("is_user")) {
											bundle.putBoolean("is_outgoing",
													true);

										} else {
											bundle.putBoolean("is_outgoing",
													false);

										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Each entry is appended on its own, posting its own UI update and
							// scroll.
							updateChat(bundle);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the application context, so the toast does not depend on this activity's window.
	 */
	public void toast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT)
				.show();
	}
}
