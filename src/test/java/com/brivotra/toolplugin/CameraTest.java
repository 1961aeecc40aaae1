/*
 * Drives StartCamera and StopCamera against Robolectric's camera shadows, with StandInCamera
 * standing in for the device shadow. Each test idles the main looper so the open and session
 * callbacks run, then fetches the opened device from ShadowCameraManager's static lastDevice. A
 * device counts as closed when its mClosing flag is set. Outcomes are read from the log under the
 * ToolActivity tag.
 */
package com.brivotra.toolplugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInCamera.class)
public class CameraTest
{
    private Activity unity;

    @Before
    public void setUp()
    {
        // Runs first so that a device still held from an earlier test does not count as the first
        // device here.
        ToolActivity.StopCamera();
        unity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private CameraDevice startCamera()
    {
        ToolActivity.StartCamera(unity, 5);
        // The open and configure callbacks are posted to the main looper and run only when it is
        // idled, so without this the log and state checks would see nothing.
        shadowOf(Looper.getMainLooper()).idle();
        // lastDevice is a private static field of the shadow, so it is read by reflection; the
        // no-camera test expects it to be null when nothing was opened.
        return ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
    }

    private static boolean isClosed(CameraDevice device)
    {
        // mClosing is the device's private AtomicBoolean that close() sets, so it shows closure
        // without a public accessor.
        return ((AtomicBoolean) ReflectionHelpers.getField(device, "mClosing")).get();
    }

    private static boolean logged(int type, String msg)
    {
        // The match is a prefix match, so an empty msg matches every log line of that type; the
        // first test uses this to assert that no error was logged at all.
        return ShadowLog.getLogsForTag("ToolActivity").stream().anyMatch(l -> l.type == type && l.msg.startsWith(msg));
    }

    @Test
    public void startCameraConfiguresTheSessionAndStopCameraClosesTheDevice()
    {
        StandInCamera.addCamera(unity, new Size(640, 480));
        CameraDevice device = startCamera();
        assertTrue(logged(Log.DEBUG, "Size x : 640 y : 480"));
        assertTrue(logged(Log.DEBUG, "Camera capture configured !"));
        assertFalse(logged(Log.ERROR, ""));
        assertFalse(isClosed(device));

        ToolActivity.StopCamera();
        assertTrue(isClosed(device));
    }

    @Test
    public void secondStartCameraClosesTheFirstDevice()
    {
        StandInCamera.addCamera(unity, new Size(640, 480));
        CameraDevice first = startCamera();
        // A second start without a StopCamera in between must close the first device and keep the
        // new one open.
        CameraDevice second = startCamera();
        assertTrue(isClosed(first));
        assertFalse(isClosed(second));
    }

    @Test
    public void noCameraLogsTheErrorAndOpensNothing()
    {
        // No camera is registered, so nothing is opened and StartCamera must log the error instead
        // of throwing.
        assertNull(startCamera());
        assertTrue(logged(Log.ERROR, "Error starting camera"));
    }

    @Test
    public void disconnectAndErrorCloseTheDevice()
    {
        StandInCamera.addCamera(unity, new Size(640, 480));
        CameraManager manager = (CameraManager) unity.getSystemService(Context.CAMERA_SERVICE);
        CameraDevice device = startCamera();
        // triggerDisconnect calls onDisconnected on the state callback ToolActivity registered;
        // the idle that follows delivers it.
        shadowOf(manager).triggerDisconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(isClosed(device));

        device = startCamera();
        // A fresh CameraStateCallback, not the one StartCamera registered, is called directly, so
        // onError must close whatever device it is handed.
        new CameraStateCallback(manager, 5).onError(device, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
        assertTrue(isClosed(device));
    }

    @Test
    public void configureFailedClosesTheSessionAndTheDevice() throws Exception
    {
        StandInCamera.addCamera(unity, new Size(640, 480));
        CameraDevice device = startCamera();
        CameraCaptureSession[] session = new CameraCaptureSession[1];
        AtomicBoolean sessionClosed = new AtomicBoolean();
        // The anonymous subclass only captures the configured session and records onClosed;
        // onConfigureFailed is not overridden, so the real one runs at the call below.
        CameraCaptureStateCallback callback = new CameraCaptureStateCallback(null, null)
        {
            @Override
            public void onConfigured(CameraCaptureSession configured)
            {
                session[0] = configured;
            }

            @Override
            public void onClosed(CameraCaptureSession closed)
            {
                sessionClosed.set(true);
            }
        };
        // An empty surface list and an explicit main-looper handler are enough to reach
        // onConfigured once the looper is idled.
        device.createCaptureSession(new ArrayList<Surface>(), callback, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();

        // The call is made by hand on a session that actually configured, so the checks show that
        // onConfigureFailed closes both the session and the device that made it, before the test
        // returns.
        callback.onConfigureFailed(session[0]);
        assertTrue(sessionClosed.get());
        assertTrue(isClosed(device));
    }
}
