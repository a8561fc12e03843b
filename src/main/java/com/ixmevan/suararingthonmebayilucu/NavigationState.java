/*
 * Two static fields that every screen reads and writes directly.
 */
package com.ixmevan.suararingthonmebayilucu;

/** Navigation state shared by the screens; the dashboard resets it after each launch. */
public class NavigationState {
	public static boolean skipAnimation = false;
	public static int stackDepth = 0;
}
