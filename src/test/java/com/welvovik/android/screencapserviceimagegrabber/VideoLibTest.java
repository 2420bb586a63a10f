/*
 * Checks how VideoLib picks its encode size from the screen size and quality level, and how it
 * keeps and closes incoming frames. configure calls setQuality, OnImageResolutionUpdated and
 * configureEncoder in that order. It then reads the private encWidth and encHeight by reflection
 * and decodes the sizes from a fresh config packet. The frames are TestHost.Frame objects, whose
 * close only sets a flag that the tests read.
 */
package com.welvovik.android.screencapserviceimagegrabber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welvovik.android.screencapserviceimagegrabber.Server.protocol.PacketBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoLibTest {
    /** The encode size, then the four sizes that the next config packet carries. */
    static int[] configure(int level, int width, int height) {
        VideoLib videoLib = new VideoLib();
        VideoLib.setQuality(level);
        videoLib.OnImageResolutionUpdated(width, height);
        videoLib.configureEncoder();
        // The packet is built only after configureEncoder because the sizes it carries are
        // whatever VideoLib last handed to PacketBuilder.
        byte[] config = PacketBuilder.buildConfigPacket(0);
        int[] sizes = { ReflectionHelpers.getField(videoLib, "encWidth"), ReflectionHelpers.getField(videoLib, "encHeight"), 0, 0, 0, 0 };
        for (int i = 0; i < 4; i++)
            sizes[2 + i] = (config[2 + 4 * i] & 255) | (config[3 + 4 * i] & 255) << 8;
        return sizes;
    }

    @Test
    public void encodeSizeFollowsQualityLevelAndStaysEven() {
        // The three levels shrink a 1080x1920 screen to different even sizes, from 270x480 at
        // level 0 up to 514x912 at level 2. The four sizes sent in the config packet stay the same
        // at every level.
        assertArrayEquals(new int[] { 270, 480, 450, 800, 992, 558 }, configure(0, 1080, 1920));
        assertArrayEquals(new int[] { 334, 592, 450, 800, 992, 558 }, configure(1, 1080, 1920));
        assertArrayEquals(new int[] { 514, 912, 450, 800, 992, 558 }, configure(2, 1080, 1920));
        // Sides with no common divisor: the 1080x2339 ratio itself is over the budget and the boxes.
        assertArrayEquals(new int[] { 304, 658, 370, 800, 1000, 462 }, configure(1, 1080, 2339));
        // A screen within the budget is encoded as it is.
        assertArrayEquals(new int[] { 320, 470, 320, 470, 470, 320 }, configure(2, 320, 470));
    }

    @Test
    public void newerFrameClosesTheOlderAndReleaseKeepsTheCurrentOne() {
        VideoLib videoLib = new VideoLib();
        TestHost.Frame first = new TestHost.Frame(2, 2);
        TestHost.Frame second = new TestHost.Frame(2, 2);
        TestHost.Frame third = new TestHost.Frame(2, 2);
        videoLib.OnImageAvailable(first);
        // A newer frame closes the older one even though the older one was never acquired.
        videoLib.OnImageAvailable(second);
        assertTrue(first.closed);

        videoLib.AcquireImage();
        // assertSame shows that AcquireImage exposes the frame's own pixel buffer, not a copy.
        assertSame(second.pixels, ReflectionHelpers.getField(videoLib, "imgByteBuffer"));
        videoLib.ReleaseImage();
        // Releasing the current frame leaves it open, because no newer frame has replaced it.
        assertFalse(second.closed);

        videoLib.OnImageAvailable(third);
        videoLib.ReleaseImage();
        // Once a newer frame has arrived, release closes the previously acquired frame, and the
        // newer one stays open.
        assertTrue(second.closed);
        assertFalse(third.closed);
    }
}
