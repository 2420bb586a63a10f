package com.welvovik.android.screencapserviceimagegrabber;

import android.media.Image;

import com.welvovik.android.screencapserviceimagegrabber.MediaCapture.ScreenImageGrabber;
import com.welvovik.android.screencapserviceimagegrabber.Server.protocol.PacketBuilder;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * Receives captured frames for the native encoder in "videolib". Frames move through two slots
 * guarded by lock: latestImage is the newest delivered frame, and currentImage is the frame whose
 * buffer is being read.
 */
public class VideoLib implements ScreenImageGrabber.IScreenCaptureListener {
    //--- Static Attributes and Members ---
    public static final String[] PIXEL_FORMATS = new String[] { "1. RGBA", "2. BGRA", "3. ARGB", "4. ABGR" };
    /**
     * Shared by all instances. 0, 1 or any other value selects the pixel budget in
     * configureEncoder().
     */
    private static int qualityLevel = 1;

    //--- Attributes and Members ---
    private int isContinue = 0;
    private int isOrientationChanged = 0;

    private int para_bit_rate = 400000;
    private int para_me_cmp = 1;
    private int para_me_subpel_quality = 4;
    private int para_me_range = 16;
    private int para_gop_size = 12;
    private int para_keyint_min = 25;
    private int para_scenechange_threshold = 40;
    private float para_i_quant_factor = 0.71f;
    private int para_b_frame_strategy = 1;
    private float para_qcompress = 0.6f;
    private int para_qmin = 10;
    private int para_qmax = 51;
    private int para_max_qdiff = 4;
    private int para_max_b_frames = 0;
    private int para_refs = 1;
    private int para_directpred = 1;
    private int para_trellis = 0;
    private int para_weighted_p_pred = 0;
    private int PixelFormat = 0;

    private int frameRate = 25;
    private int swsAlgorithm = 4;

    private int encWidth = 300;
    private int encHeight = 500;

    private int loopUsleep = 3000;
    private int swsUsleep = 2000;
    private int encUsleep = 2000;

    private int imgWidth = 300;
    private int imgHeight = 500;

    private ByteBuffer imgByteBuffer = null;
    private Image latestImage = null;
    private Image currentImage = null;
    private Object lock = new Object();
    //--- Init Static libs ---
    static {
        // Native methods throw UnsatisfiedLinkError if this library cannot be loaded.
        System.loadLibrary("videolib");
    }
    public static void setQuality(int level)
    {
        qualityLevel = level;
    }
    private native long start(String url, long paramLong, int frameRate);
    private static boolean isOdd(int number) { return ((number % 2) != 0); }
    //--- Methods ---
    public void AcquireImage () {
        synchronized (lock) {
            try {
                if (latestImage != null) {
                    if (currentImage != null) {
                        currentImage.close();
                        currentImage = null;
                    }

                    currentImage = latestImage;
                    imgByteBuffer = currentImage.getPlanes()[0].getBuffer();
                }
            }
            catch (Exception e)
            {
                currentImage = null;
                imgByteBuffer = null;
            }
            finally
            {
                latestImage = null;
            }
        }
    }
    @Override
    public void OnImageAvailable (Image image) {
        synchronized (lock) {
            //Close last fetched image if present
            if (latestImage != null) {
                latestImage.close();
                latestImage = null;
            }
            //Assign latest obtained image as last fetched image
            latestImage = image;
        }
    }
    @Override
    public void OnImageResolutionUpdated(int width, int height) {
        synchronized (lock) {
            imgWidth = width;
            imgHeight = height;
        }
    }
    /**
     * Closes currentImage only when a newer frame is waiting; otherwise it is kept.
     */
    public void ReleaseImage () {
        synchronized (lock) {
            if (latestImage != null) {
                if (currentImage != null) {
                    currentImage.close();
                    currentImage = null;
                }

                if (imgByteBuffer != null)
                    imgByteBuffer = null;
            }
        }
    }
    /**
     * isRunning() reports true from before the native start until stopEncoding().
     */
    public final long startEncoding(String url) {
        this.isContinue = 1;
        return start(url, 0L, this.frameRate);
    }
    public final void stopEncoding() {
        this.isContinue = 0;
    }
    public final synchronized void setOrientationChanged(boolean value) {
        this.isOrientationChanged = ((value) ? 1 : 0);
    }
    public final boolean isRunning() {
        return (this.isContinue > 0);
    }
    public final boolean isOrientationChanged() {
        return (this.isOrientationChanged > 0);
    }
    /**
     * Closes both slots so that no Image is left open.
     */
    public final void clearImages()  {
        synchronized (lock) {
            if (currentImage != null) {
                currentImage.close();
                currentImage = null;
            }
            if (imgByteBuffer != null)
                imgByteBuffer = null;
            if (latestImage != null) {
                latestImage.close();
                latestImage = null;
            }
        }
    }
    //--- Config ---
    public final void configureEncoder() {
        //Save initial image height and width
        int initWidth = imgWidth;
        int initHeight = imgHeight;
        int rectHeight;
        int rectWidth;
        //Correspond pixel count for maximum allowed area of encoding
        int maxPixelCount;
        // Pixel budget: 130000 for level 0, 200000 for level 1, 480000 otherwise.
        if (qualityLevel == 0)
            maxPixelCount = 130000;
        else if (qualityLevel == 1)
            maxPixelCount = 200000;
        else
            maxPixelCount = 480000;

        //--- Prepare to define resizing required for the frames ---
        //Current area
        int pixelCount = initWidth * initHeight;
        //Prepare desired image geometry
        encWidth = initWidth;
        encHeight = initHeight;
        rectHeight = initHeight;
        rectWidth = initWidth;

        //If we still have to resize image
        if (pixelCount > maxPixelCount) {
            // Example, 1080x1920 at level 1: gcd 120 gives 9x16, and 200000/144 = 1388.9. sqrt
            // gives 37.3, taken whole as a factor of 37, so the encode size is 333x592.
            try {
                //Calculate GCD between frame height and width
                int gcd = BigInteger.valueOf(initWidth).gcd(BigInteger.valueOf(initHeight)).intValue();
                //Calculate reduced equivalents of frame width and height (how many times we can divide both by GCD)
                int reducedWidth = initWidth / gcd;
                int reducedHeight = initHeight / gcd;
                //Calculate reduction factor. Divide max pixelCount available for encoding by reduced image
                //width x height. And extract the square root. Because at the moment we proportionally increase
                //width x height of actual frame until it reaches the area close or equal to the maximum defined.
                //A whole factor keeps the ratio exact; a reduced ratio larger than the budget (small GCD) gets a
                //fraction instead of 0
                double factor = Math.sqrt((double)maxPixelCount / (reducedWidth * reducedHeight));
                if (factor >= 1) factor = Math.floor(factor);
                //Calculate desired encoding image size
                encWidth = (int)(factor * reducedWidth);
                encHeight = (int)(factor * reducedHeight);

                //Divide maximum desired encoding image height by reduced image height to understand the maximum
                //number of times we can increase image size proportionally (to the actual screen size)
                double fit = Math.min(800.0 / reducedHeight, 1000.0 / reducedWidth);
                //Divide maximum desired encoding image width by reduced image width to understand the maximum
                //number of times we can increase image size proportionally (to the actual screen size)
                double turnedFit = Math.min(1000.0 / reducedHeight, 800.0 / reducedWidth);
                //Whole factors as above, a fraction only where the reduced ratio exceeds the rectangle
                if (fit >= 1) fit = Math.floor(fit);
                if (turnedFit >= 1) turnedFit = Math.floor(turnedFit);

                //Redefine data for rectangles
                initWidth = (int)(fit * reducedWidth);
                initHeight = (int)(fit * reducedHeight);
                rectHeight = (int)(turnedFit * reducedHeight);
                rectWidth = (int)(turnedFit * reducedWidth);

            } catch (Exception e) {}
        }

        //Set frame size corrections to make sure it's always even
        if (isOdd(encWidth)) encWidth++;
        if (isOdd(encHeight)) encHeight++;

        // The rectangles are rounded the same way before PacketBuilder receives them. For
        // 1080x1920 at level 1 it gets 450, 800, 992, 558.
        if (isOdd(initWidth)) initWidth++;
        if (isOdd(initHeight)) initHeight++;
        if (isOdd(rectHeight)) rectHeight++;
        if (isOdd(rectWidth)) rectWidth++;

        //Set image size to later use in Packet Builder
        PacketBuilder.setImageSize(initWidth, initHeight, rectHeight, rectWidth);
    }
}
