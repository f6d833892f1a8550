/*
 * Tests how MessageAdapter renders chat rows: shown appends a message, builds the newest row and
 * returns the text of one view in it. The tests cover how the sent time is formatted or stamped,
 * whether names and messages are shown as literal text, and whether a recycled row drops an image
 * left over from its previous message.
 */
package me.obroto.map.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import me.obroto.map.R;
import me.obroto.map.models.ChatMessage;

@RunWith(RobolectricTestRunner.class)
public class MessageAdapterTest {
	private final ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
	/**
	 * The adapter shares this list, and shown relies on updateList adding to it, since it reads
	 * position messages.size() - 1.
	 */
	private final MessageAdapter adapter = new MessageAdapter(RuntimeEnvironment.getApplication(), messages);

	private String shown(ChatMessage message, int id) {
		adapter.updateList(message);
		View row = adapter.getView(messages.size() - 1, null, new FrameLayout(RuntimeEnvironment.getApplication()));
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private ChatMessage mine(String sentTime) {
		ChatMessage message = new ChatMessage(true, "hi");
		message.setSentTime(sentTime);
		return message;
	}

	@Test
	public void theTimeIsShownOnTheTwentyFourHourClockStampedWhenMissingAndLeftWhenUnreadable() {
		// A readable time such as "2024-03-05 13:05:00" is shown as given.
		assertEquals("2024-03-05 13:05:00", shown(mine("2024-03-05 13:05:00"), R.id.txtOutgoingTime));
		ChatMessage unstamped = mine(null);
		String stamped = shown(unstamped, R.id.txtOutgoingTime);
		assertNotNull(unstamped.getSentTime());
		// A null sent time gets stamped by the adapter, and the stamp written into the message is
		// exactly what the row shows.
		assertEquals(stamped, unstamped.getSentTime());
		// A time that cannot be parsed, such as "yesterday", is shown unchanged.
		assertEquals("yesterday", shown(mine("yesterday"), R.id.txtOutgoingTime));
	}

	@Test
	public void anIncomingRowShowsTheNameAndMessageAsTextNotMarkup() {
		ChatMessage message = new ChatMessage(false, "a<b & <i>c</i>");
		message.setName("<b>Al</b>");
		message.setSentTime("2024-03-05 09:00:00");
		// Tags and ampersands come through literally, as the name, a space, a newline, then the
		// message.
		assertEquals("<b>Al</b> \na<b & <i>c</i>", shown(message, R.id.txtIncoming));
	}

	@Test
	public void aRecycledRowDropsTheImageOfItsLastMessage() {
		ChatMessage pictured = new ChatMessage(false, "hi");
		pictured.setName("Al");
		pictured.setImage_thumb("http://api.example/work/taxi/photos/1.jpg");
		shown(pictured, R.id.txtIncoming);
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		View row = adapter.getView(0, null, parent);
		ImageView image = (ImageView) row.findViewById(R.id.image);
		// A bitmap is put on the row built for the pictured message, standing in for its loaded
		// thumbnail.
		image.setImageBitmap(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
		ChatMessage plain = new ChatMessage(false, "no picture");
		plain.setName("Al");
		adapter.updateList(plain);
		// The same row view is reused for a message without image_thumb.
		adapter.getView(1, row, parent);
		row.measure(0, 0);
		// Measures and lays out the row before the check, as a list would before drawing it.
		row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
		assertNull(((BitmapDrawable) image.getDrawable()).getBitmap());
	}
}
