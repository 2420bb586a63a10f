package com.welvovik.android.screencapserviceimagegrabber;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What Android and the PC do around the app in tests: a fresh process state, the system's capture
 * consent, the running-services list, and the receiver stand-in (stubs/receiver) as its own
 * process, whose printed lines are kept.
 */
public final class TestHost implements AutoCloseable {
    private final Process process;
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());

    /** A new process: the settings at their defaults and this test's application as the instance. */
    static void reset() {
        AppSettings.scale = 1;
        AppSettings.address = "";
        AppSettings.label = "";
        AppSettings.status = 0;
        ReflectionHelpers.setStaticField(WelvovikApplication.class, "instance", RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds, for 30 s at most. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** The system's answer when the user allows the capture: it carries the projection token. */
    static Intent consent() {
        Binder token = new Binder();
        token.attachInterface(new IMediaProjection.Default(), IMediaProjection.class.getName());
        Intent data = new Intent();
        data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return data;
    }

    static void setServiceRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(RuntimeEnvironment.getApplication(), ScreencapService.class);
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    /** A frame of the screen as the virtual display gives it: RGBA pixels in one plane. */
    static final class Frame extends Image {
        final int width;
        final int height;
        final ByteBuffer pixels;
        boolean closed;

        Frame(int width, int height) {
            this.width = width;
            this.height = height;
            pixels = ByteBuffer.allocateDirect(width * height * 4);
        }

        @Override public int getFormat() { return PixelFormat.RGBA_8888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public void close() { closed = true; }

        @Override
        public Plane[] getPlanes() {
            return new Plane[] { new Plane() {
                @Override public int getRowStride() { return width * 4; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return pixels; }
            } };
        }
    }

    /** Starts the receiver stand-in with id 0A0B and waits until it listens. */
    public TestHost() throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        process = new ProcessBuilder(java, "stubs/receiver/Receiver.java", "0A0B").redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = output.readLine()) != null; )
                    lines.add(line);
            } catch (Exception e) {}
        });
        reader.setDaemon(true);
        reader.start();
        await("receiver 0A0B listening");
    }

    /** Waits for a line of the receiver that starts with the prefix and returns it. */
    String await(String prefix) throws InterruptedException {
        String[] found = new String[1];
        until(() -> {
            synchronized (lines) {
                lines.stream().filter(l -> l.startsWith(prefix)).findFirst().ifPresent(l -> found[0] = l);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A line on the receiver's input, as its user would type it. */
    void type(String line) throws Exception {
        OutputStream input = process.getOutputStream();
        input.write((line + "\n").getBytes());
        input.flush();
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
