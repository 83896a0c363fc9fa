/*
 * Holds process-wide values: request codes that pair each started store or game-services screen
 * with its onActivityResult call, and a visibility flag that notifyActivityStatus sets and
 * isActivityVisible reads.
 */
package com.sydatro;

import android.app.Application;

//! class serves as an application, to be referenced from the manifest
public class egApplication extends Application
{

	/**
	 * Each request code must differ from the others so that result routing can tell the screens
	 * apart.
	 */
	public static final int REQUEST_ID_PURCHASE_CONSUMABLE = 91;
	public static final int REQUEST_ID_PURCHASE_ENTITLEMENT = 92;

	public static final int REQUEST_ID_GAME_SERVICES_RESOLVE = 1010;
	public static final int REQUEST_ID_SHOW_ACHIEVEMENTS = 1011;
	public static final int REQUEST_ID_SHOW_LEADERBOARDS = 1012;	

	public static boolean isActivityVisible() { return m_ActivityRunning; }
	public static void notifyActivityStatus( boolean is_visible) {	m_ActivityRunning = is_visible;	} 
	private static boolean m_ActivityRunning = false;	
	
}
