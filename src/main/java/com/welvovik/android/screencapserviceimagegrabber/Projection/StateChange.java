/*
 * Event passed through the projection queue: an optional target state plus a trigger. The
 * two-argument constructor sets the state to None, so the current state's step runs.
 */
package com.welvovik.android.screencapserviceimagegrabber.Projection;

public final class StateChange
{
	final ScreenProjection owner;
	public ProjectionState state;
	public ProjectionTrigger trigger;

	public StateChange(ScreenProjection owner, ProjectionTrigger trigger)
	{
		this.state = ProjectionState.None;
		this.owner = owner;
		this.trigger = trigger;
	}

	public StateChange(ScreenProjection owner, ProjectionState state, ProjectionTrigger trigger)
	{
		this.owner = owner;
		this.state = state;
		this.trigger = trigger;
	}
}
