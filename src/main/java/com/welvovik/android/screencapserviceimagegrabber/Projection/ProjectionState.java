/*
 * Projection steps; None marks an event that keeps the current state.
 */
package com.welvovik.android.screencapserviceimagegrabber.Projection;

enum ProjectionState
{
	Init,
	Preparing,
	Running,
	Restart,
	Stopped,
	None
}
