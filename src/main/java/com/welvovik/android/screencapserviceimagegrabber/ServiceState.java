/*
 * Screen states; the Popup values mark a start, stop or search still in progress.
 */
package com.welvovik.android.screencapserviceimagegrabber;

/*package*/enum ServiceState
{
    Playing,
    Playing_Popup,
    Stop_Popup,
    Stop,
}
