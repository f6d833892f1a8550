/*
 * Drives the chat screen through a running session: each test creates a user and a driver, sends
 * chat requests through call, and checks either the rows the list's adapter builds or the push and
 * notification that result. Chat history, sends and pushes arrive asynchronously, so tests poll
 * the adapter's row count with waitForRows before reading any row. The session lives in utils
 * preferences and BaseApplication statics, and it is always set before start creates the activity.
 */
package me.obroto.map.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import me.obroto.map.AppTestBase;
import me.obroto.map.BaseApplication;
import me.obroto.map.R;

public class ChatActivityTest extends AppTestBase {
	/**
	 * Ids returned by newUser and newDriver, kept so assertions and request strings in a test can
	 * refer to both sides of the chat.
	 */
	private String user;
	private String driver;

	/** The user's chat with the driver, as the map opens it. */
	private ChatActivity openUsersChat() throws Exception {
		user = newUser("ann@x.test", "u");
		driver = newDriver("LIC1", "drv");
		utils.setValue("user_id", user);
		utils.setValue("is_user", true);
		// Target, position and name are all set before start, because start creates the activity
		// and the test relies on these values being in place when it loads.
		BaseApplication.setTargetId(driver);
		BaseApplication.setCURRENT_POS(new LatLng(40, -74));
		BaseApplication.setName("Ann");
		return start(ChatActivity.class, null);
	}

	/**
	 * Builds a fresh view for the position with a null convertView, so no recycled view carries
	 * state from one check into the next.
	 */
	private View row(ChatActivity chat, int position) {
		ListView list = (ListView) chat.findViewById(R.id.list);
		return list.getAdapter().getView(position, null, list);
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Matches the count exactly, so a list that grows past the target never satisfies the wait.
	 */
	private void waitForRows(final ChatActivity chat, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ListView) chat.findViewById(R.id.list)).getAdapter().getCount() == count;
			}
		});
	}

	@Test
	public void historyShowsOutgoingAndIncomingRowsWithTheirTimes() throws Exception {
		user = newUser("ann@x.test", "u");
		driver = newDriver("LIC1", "drv");
		// Both messages are posted before the chat opens, so they come back as history in this
		// order: the user's message as row 0, then the driver's as row 1.
		call("method=user_send&uid=" + user + "&did=" + driver + "&text=Where+are+you&name=Ann&image_thumb=");
		call("method=driver_send&uid=" + user + "&did=" + driver + "&text=Close+by&name=Bob&image_thumb=");
		utils.setValue("user_id", user);
		utils.setValue("is_user", true);
		BaseApplication.setTargetId(driver);
		ChatActivity chat = start(ChatActivity.class, null);
		waitForRows(chat, 2);
		View mine = row(chat, 0);
		assertEquals(View.VISIBLE, mine.findViewById(R.id.llOutgoing).getVisibility());
		assertEquals("Where are you", text(mine, R.id.txtOutgoing));
		// A sent time such as "2024-03-05 13:05:00" matches this pattern of four-digit year, then
		// two-digit fields on a 24-hour clock.
		assertTrue(text(mine, R.id.txtOutgoingTime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		View theirs = row(chat, 1);
		assertEquals(View.VISIBLE, theirs.findViewById(R.id.llIncoming).getVisibility());
		// An incoming row shows the sender's name, a space, a newline, then the message.
		assertEquals("Bob \nClose by", text(theirs, R.id.txtIncoming));
		String noThumb = "{\"uid\":\"" + user + "\",\"did\":\"" + driver + "\",\"message\":\"Here\",\"name\":\"Bob\"}";
		// Two result entries that have no image_thumb are passed straight to SuccessResponse with
		// the code 802, and the list must grow from 2 to 4, so entries without a thumbnail are
		// still added.
		chat.SuccessResponse(new JSONObject("{\"Result\":[" + noThumb + "," + noThumb + "]}"), 802);
		waitForRows(chat, 4);
	}

	@Test
	public void sendAddsAnOutgoingRowAndReachesTheDriver() throws Exception {
		ChatActivity chat = openUsersChat();
		((EditText) chat.findViewById(R.id.edtChatMessage)).setText("On my way");
		chat.findViewById(R.id.imgChatSend).performClick();
		waitForRows(chat, 1);
		assertEquals("On my way", text(row(chat, 0), R.id.txtOutgoing));
		// The push is looked up under the same key that was given to newDriver, and it must carry
		// the message type, the text and the sender's user id.
		JSONObject push = waitForPush("drv");
		assertEquals("user_send", push.getString("msg_type"));
		assertEquals("On my way", push.getString("message"));
		assertEquals(user, push.getString("uid"));
	}

	@Test
	public void aPushWhileTheChatIsOpenAddsAnIncomingRow() throws Exception {
		ChatActivity chat = openUsersChat();
		call("method=driver_send&uid=" + user + "&did=" + driver + "&text=Arriving&name=Bob&image_thumb=");
		// Delivers the pending push to the user's key while the chat is open, so it becomes a new
		// incoming row rather than a notification.
		deliverPushes("u");
		waitForRows(chat, 1);
		assertEquals("Bob \nArriving", text(row(chat, 0), R.id.txtIncoming));
	}

	@Test
	public void aPushWhileTheChatIsClosedIsNotification0OpeningTheChatWithTheSender() throws Exception {
		user = newUser("ann@x.test", "u");
		driver = newDriver("LIC1", "drv");
		// No user_id or target id is set here, so the target id checked at the end can only have
		// come from handling the push.
		utils.setValue("is_user", true);
		call("method=driver_send&uid=" + user + "&did=" + driver + "&text=Arriving&name=Bob&image_thumb=");
		deliverPushes("u");
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// getSavedIntent unwraps the PendingIntent of notification 0 to the Intent it would open.
		Intent open = shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(driver, BaseApplication.getTargetId());
	}
}
