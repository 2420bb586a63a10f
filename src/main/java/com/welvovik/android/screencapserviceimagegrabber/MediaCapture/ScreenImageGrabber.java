package com.welvovik.android.screencapserviceimagegrabber.MediaCapture;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.WindowManager;

/**
 * Captures the screen through a MediaProjection: a VirtualDisplay of the display's real size draws
 * into an ImageReader, and every new image goes to the listener. The size is known as soon as
 * capture starts and is forgotten when it pauses.
 */
public class ScreenImageGrabber implements ImageReader.OnImageAvailableListener
{
    public interface IScreenCaptureListener
    {
        void OnImageAvailable(Image image);
        void OnImageResolutionUpdated(int width, int height);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    private MediaProjectionManager projectionManager;
    private MediaProjection projection;
    private Context context;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;
    private volatile IScreenCaptureListener listener;
    private int width;
    private int height;

    public final void initProjectionManager(Context context)
    {
        projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    public final Intent createCaptureIntent()
    {
        if (projectionManager == null)
            return null;
        return projectionManager.createScreenCaptureIntent();
    }

    /**
     * True only when the consent result gave a projection.
     */
    public final boolean startProjection(int resultCode, Intent data)
    {
        if (projectionManager == null)
            return false;
        projection = projectionManager.getMediaProjection(resultCode, data);
        if (projection == null)
            return false;
        // Android 14 asks for a callback before capture starts.
        projection.registerCallback(new MediaProjection.Callback() {}, handler);
        return true;
    }

    public final void start(Context context)
    {
        this.context = context;
        resume();
    }

    /**
     * Captures again at the display's current, rotated size.
     */
    public final void resume()
    {
        if (projection == null || context == null)
            return;
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        // VideoLib holds up to two images; one more is room for the next.
        imageReader = ImageReader.newInstance(size.x, size.y, PixelFormat.RGBA_8888, 3);
        imageReader.setOnImageAvailableListener(this, handler);
        virtualDisplay = projection.createVirtualDisplay("CastToPC", size.x, size.y,
                context.getResources().getDisplayMetrics().densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
        synchronized (lock) {
            width = size.x;
            height = size.y;
            lock.notifyAll();
        }
        IScreenCaptureListener l = listener;
        if (l != null)
            l.OnImageResolutionUpdated(size.x, size.y);
    }

    @Override
    public void onImageAvailable(ImageReader reader)
    {
        Image image = reader.acquireLatestImage();
        if (image == null)
            return;
        IScreenCaptureListener l = listener;
        if (l != null)
            l.OnImageAvailable(image);
        else
            image.close();
    }

    /**
     * Hands the new listener the size when one is known.
     */
    public final void setListener(IScreenCaptureListener listener)
    {
        this.listener = listener;
        synchronized (lock) {
            if (width > 0)
                listener.OnImageResolutionUpdated(width, height);
        }
    }

    public final void clearListener()
    {
        this.listener = null;
    }

    public final void waitForResolution() throws InterruptedException
    {
        synchronized (lock) {
            while (width == 0)
                lock.wait();
        }
    }

    /**
     * Stops capture; the size is forgotten until the next resume.
     */
    public final void pause()
    {
        synchronized (lock) {
            width = 0;
            height = 0;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    public final void stop()
    {
        pause();
        if (projection != null) {
            projection.stop();
            projection = null;
        }
    }
}
