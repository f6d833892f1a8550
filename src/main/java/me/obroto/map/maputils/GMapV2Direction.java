/*
 * Fetches a route between two points from the Directions XML service and turns it into an ordered
 * list of LatLng points. getDocument performs the blocking HTTP call and parses the reply.
 * getDirection then walks its step elements, and decodePoly expands each step's encoded polyline.
 */
package me.obroto.map.maputils;

import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Fetches a route from the Directions service (XML) and reads its points.
 */
public class GMapV2Direction {
	/**
	 * Blocks on the network, so on Android it must run off the main thread. mode is passed into
	 * the query unchanged.
	 */
	public Document getDocument(LatLng start, LatLng end, String mode) throws Exception {
		String url = "http://maps.googleapis.com/maps/api/directions/xml?origin=" + start.latitude + ","
				+ start.longitude + "&destination=" + end.latitude + "," + end.longitude
				+ "&sensor=false&units=metric&mode=" + mode;
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = connection.getInputStream();
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} finally {
			// Runs only after the parse has finished reading the stream.
			connection.disconnect();
		}
	}

	/** The route's points in order: each step's start, its decoded polyline, its end. */
	public ArrayList<LatLng> getDirection(Document doc) {
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		NodeList steps = doc.getElementsByTagName("step");
		// Steps are visited in document order, so the points follow the route. A step's end point
		// is usually the next step's start, so points repeat at the joins.
		for (int i = 0; i < steps.getLength(); i++) {
			Element step = (Element) steps.item(i);
			points.add(location(step, "start_location"));
			Element polyline = (Element) step.getElementsByTagName("polyline").item(0);
			points.addAll(decodePoly(polyline.getElementsByTagName("points").item(0).getTextContent()));
			points.add(location(step, "end_location"));
		}
		return points;
	}

	private LatLng location(Element step, String tag) {
		Element location = (Element) step.getElementsByTagName(tag).item(0);
		// Reads the first lat and lng children of the named element as decimal degrees.
		return new LatLng(Double.parseDouble(location.getElementsByTagName("lat").item(0).getTextContent()),
				Double.parseDouble(location.getElementsByTagName("lng").item(0).getTextContent()));
	}

	/** Decodes an encoded polyline: zigzag deltas of 1e5 degrees, in 5-bit chunks offset by 63. */
	private ArrayList<LatLng> decodePoly(String encoded) {
		ArrayList<LatLng> poly = new ArrayList<LatLng>();
		int index = 0, lat = 0, lng = 0;
		while (index < encoded.length()) {
			// value[0] is the latitude delta and value[1] the longitude delta, in that order.
			int[] value = new int[2];
			for (int k = 0; k < 2; k++) {
				int b, shift = 0, result = 0;
				do {
					// Each character carries five data bits. The 0x20 bit means another chunk
					// follows.
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// Odd results are negative. For example, "A" gives b = 2, result 2 and delta +1,
				// while "@" gives b = 1, result 1 and delta ~0 = -1.
				value[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			// The deltas add up, so "A@" yields the point 0.00001, -0.00001.
			lat += value[0];
			lng += value[1];
			poly.add(new LatLng(lat / 1E5, lng / 1E5));
		}
		return poly;
	}
}
