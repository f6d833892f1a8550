package me.obroto.map.maputils;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ServiceURLTest {
	@Test
	public void eachKeyAndValueIsEncodedAndJoinedWithAmpersands() {
		Bundle parms = new Bundle();
		parms.putString("method", "user_send");
		parms.putString("text", "fish & chips = 5€");
		parms.putString("name", null);
		String base = "http://host.example/a.php?";
		String url = ServiceURL.encodeUrl(base, parms);
		assertEquals(base, url.substring(0, base.length()));
		assertEquals(new HashSet<String>(Arrays.asList("method=user_send", "text=fish+%26+chips+%3D+5%E2%82%AC", "name=")),
				new HashSet<String>(Arrays.asList(url.substring(base.length()).split("&"))));
	}

	@Test
	public void noParametersGiveAnEmptyQuery() {
		assertEquals("", ServiceURL.encodeGETUrl(new Bundle()));
		assertEquals("", ServiceURL.encodeGETUrl(null));
	}
}
