/*
 * Shared keys and codes: OAuth settings, string action names for BLE sync, and two guidance type
 * codes.
 */
package com.selvebex.blewatch.utils;

public interface Constants {
	public static final String APP_KEY = "YOUR_APP_KEY";
	public static final String REDIRECT_URL = "http://www.vendor.example/oauth2/callback";
	/**
	 * Scope is one comma-separated string that is split across lines only for readability.
	 */
	public static final String SCOPE ="email,direct_messages_read,direct_messages_write,"
			+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
			+ "follow_app_official_microblog," + "invitation_write";

	/**
	 * These action names pair a sync start with its success notice.
	 */
	public static final String START_SYNC_BLE = "startSyncBleData";
	public static final String SUCCESS_SYNC_BLE = "syncBleSuccess";

	public static final int GUIDANCE_TYPE_PREGNANCY = 1010101;
	public static final int GUIDANCE_TYPE_SHAPING = 1010102;
}
