/*
 * Holds one chat line and its metadata. Whether it is mine and its text are set by the
 * constructor. The text has no setter, so it stays fixed. Name, thumbnail, send time, the three
 * ids and the coordinates start null until their setters run. Ids and coordinates are kept as
 * strings, as received.
 */
package me.obroto.map.models;

public class ChatMessage {
	private boolean mine;
	private String message;
	private String name;
	private String image_thumb;
	private String sentTime;
	private String uId;
	private String dId;
	private String aId;
	private String latitude;
	private String longitude;

	public ChatMessage(boolean mine, String message) {
		this.mine = mine;
		this.message = message;
	}

	public boolean isMine() {
		return mine;
	}

	public void setMine(boolean mine) {
		this.mine = mine;
	}

	public String getMessage() {
		return message;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage_thumb() {
		return image_thumb;
	}

	public void setImage_thumb(String image_thumb) {
		this.image_thumb = image_thumb;
	}

	public String getSentTime() {
		return sentTime;
	}

	public void setSentTime(String sentTime) {
		this.sentTime = sentTime;
	}

	public void setuId(String uId) {
		this.uId = uId;
	}

	public void setdId(String dId) {
		this.dId = dId;
	}

	public void setaId(String aId) {
		this.aId = aId;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
}
