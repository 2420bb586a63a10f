/*
 * Link phases; Start awaits the echo, and Stopped makes postEvent drop events.
 */
package com.welvovik.android.screencapserviceimagegrabber.Server;

enum ConnectionState
{
	Init,
	Start,
	Started,
	Stopped
}
