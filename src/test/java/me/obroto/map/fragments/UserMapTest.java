package me.obroto.map.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.Callable;

import me.obroto.map.AppTestBase;
import me.obroto.map.R;
import me.obroto.map.anim.CustomZoomAnimation;

public class UserMapTest extends AppTestBase {
	private CustomZoomAnimation openMapAsUser(String userId) {
		utils.setValue("user_id", userId);
		utils.setValue("is_user", true);
		utils.setValue("last_logged_in", true);
		setPosition(40.0, -74.0);
		return start(CustomZoomAnimation.class, null);
	}

	private GoogleMap map(CustomZoomAnimation activity) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	@Test
	public void nearestDriversGetAMarkerEach() throws Exception {
		String driver = newDriver("L1", "t1");
		call("method=taxi_master&id=" + driver + "&status=busy&latitude=40.01&longitude=-74.0");
		String user = newUser("ann@x.test", "u1");
		final GoogleMap map = map(openMapAsUser(user));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return map.getMarkers().size() == 1;
			}
		});
		Marker marker = map.getMarkers().get(0);
		assertEquals("Bob \n," + driver, marker.getTitle());
		assertTrue(marker.getSnippet(), marker.getSnippet().startsWith("Status: Busy\n0.69 miles far\nModel: Prius"));
		assertTrue(marker.getSnippet(), marker.getSnippet().endsWith(":777*"));
	}
}
