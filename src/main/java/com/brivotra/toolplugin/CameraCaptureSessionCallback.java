/*
 * Pulls each new camera frame into the SurfaceTexture given at construction once the capture
 * session reports a frame finished. A failure is written to ToolActivity's error log instead of
 * being thrown into the camera's callback thread.
 */
package com.brivotra.toolplugin;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

/**
 * Repeating preview callback: each completed capture latches the newest camera frame into the
 * Unity texture.
 */
public class CameraCaptureSessionCallback extends CameraCaptureSession.CaptureCallback
{
    private SurfaceTexture UnityTexture = null;

    public CameraCaptureSessionCallback(SurfaceTexture unityTexture)
    {
        UnityTexture = unityTexture;
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
    {
        try
        {
            // updateTexImage works only on the thread that holds the GL context the texture is
            // attached to; on any other thread it throws, and the catch then logs one error per
            // frame.
            UnityTexture.updateTexImage();
        }
        catch (Exception e)
        {
            ToolActivity.LogError("CameraCaptureSessionCallback exception : " + e.getMessage());
        }
    }
}
