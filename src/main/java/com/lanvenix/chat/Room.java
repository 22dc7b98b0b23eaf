/*
 * Serializable holder for a chat room, filled once by the constructor. The adapter uses its ID in
 * photo cache keys. Distance, mychat and name are also public fields, so they can change after
 * construction.
 */
package com.lanvenix.chat;

import java.io.Serializable;

public class Room implements Serializable {
	private static final long serialVersionUID = 1L;
	private String roomID;
	public int distance;
	public boolean mychat;
	public String name;
	private int online;
	private int stars;

	public Room(String id, int distance, boolean mychat, String name, int online, int stars) {
		this.roomID = id;
		this.distance = distance;
		this.mychat = mychat;
		this.name = name;
		this.online = online;
		this.stars = stars;
	}

	public String getName() {
		return name;
	}

	public String getID() {
		return roomID;
	}

	public int getDistance() {
		return distance;
	}

	public int getOnline() {
		return online;
	}

	public int getStars() {
		return stars;
	}

	public boolean isMine() {
		return mychat;
	}
}
