package com.welvovik.android.screencapserviceimagegrabber;

/**
 * Settings of the main screen, kept for the whole process: the chosen quality (0 Low, 1 Medium,
 * 2 High), the picked receiver's address and label, and status, 1 while the service should run.
 */
/*package*/final class AppSettings
{
    static int scale = 1;
    static String address = "";
    static String label = "";
    static int status = 0;
}
