/*
 * Why a step was entered; ErrorOccured also notifies the listener when stopping.
 */
package com.welvovik.android.screencapserviceimagegrabber.Projection;

enum ProjectionTrigger
{
	Init,
	ErrorOccured
}
