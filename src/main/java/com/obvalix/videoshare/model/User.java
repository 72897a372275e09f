package com.obvalix.videoshare.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The logged-in user as the login answer describes it, with the sites the user may search and the
 * one currently chosen.
 */
public class User {
	private String email;
	private String userId;
	private String userType;
	private String sessionId;
	private String siteId;
	private String lastLoginTime;
	/**
	 * Counts and limit stay as the text the server sent; nothing here parses or compares them.
	 */
	private String playCount;
	private String playCountLimit;
	private String userStatus;
	/**
	 * Starts empty and is filled through getSites, which returns this same list.
	 */
	private List<Site> sites = new ArrayList<Site>();

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public void setLastLoginTime(String lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public String getPlayCount() {
		return playCount;
	}

	public void setPlayCount(String playCount) {
		this.playCount = playCount;
	}

	public String getPlayCountLimit() {
		return playCountLimit;
	}

	public void setPlayCountLimit(String playCountLimit) {
		this.playCountLimit = playCountLimit;
	}

	public String getUserStatus() {
		return userStatus;
	}

	public void setUserStatus(String userStatus) {
		this.userStatus = userStatus;
	}

	public List<Site> getSites() {
		return sites;
	}

	/**
	 * Returns the position of the site in the user's site list, or -1 when the user has no such
	 * site.
	 */
	public int getSiteIndex(String siteId) {
		for (int i = 0; i < sites.size(); i++) {
			// A null argument matches nothing and gives -1; the first of several sites with equal
			// ids wins.
			if (sites.get(i).getSiteId().equals(siteId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * -1 when no site is chosen or the chosen one is not in the list.
	 */
	public int getCurrentSiteIndex() {
		return getSiteIndex(siteId);
	}
}
