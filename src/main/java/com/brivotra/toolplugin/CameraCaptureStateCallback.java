/*
 * Starts a continuous preview once a camera capture session is configured: onConfigured builds a
 * preview request aimed at the surface given at construction and repeats it with a
 * CameraCaptureSessionCallback holding the texture, onClosed releases that surface and texture,
 * and onConfigureFailed closes the session and its device.
 */
package com.brivotra.toolplugin;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

public class CameraCaptureStateCallback extends CameraCaptureSession.StateCallback
{
    private CameraCaptureSession currentSession = null;
    private CameraCaptureSessionCallback sessionCallback = null;
    private Surface PreviewSurface = null;
    private SurfaceTexture UnityTexture = null;

    public CameraCaptureStateCallback(Surface previewSurface, SurfaceTexture unityTexture)
    {
        PreviewSurface = previewSurface;
        UnityTexture = unityTexture;
    }

    @Override
    public void onConfigured(CameraCaptureSession session)
    {
        ToolActivity.Log("Camera capture configured !");
        currentSession = session;
        try
        {
            // The request uses the preview template and a single target, so frames go only to the
            // surface that wraps the texture.
            final CaptureRequest.Builder requestBuilder = session.getDevice().createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(PreviewSurface);
            sessionCallback = new CameraCaptureSessionCallback(UnityTexture);
            // A null handler makes the capture callbacks run on the calling thread's looper.
            session.setRepeatingRequest(requestBuilder.build(), sessionCallback, null);
        }
        catch (Exception e)
        {
            // A failure here is only logged, which leaves the session open with no repeating
            // request running.
            ToolActivity.Log("CameraCaptureStateCallback exception : " + e.getMessage());
        }
    }

    /**
     * Called once the session is closed, also when its device closes; the surface and the texture
     * are no longer needed.
     */
    @Override
    public void onClosed(CameraCaptureSession session)
    {
        PreviewSurface.release();
        UnityTexture.release();
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session)
    {
        ToolActivity.LogError("Camera capture configuration failed !");
        // The device is closed as well, so a failed setup does not leave the camera held open.
        session.close();
        session.getDevice().close();
    }
}
