/*
 * Reacts to camera device state changes. When the device opens, it wraps the caller's GL texture
 * name in a SurfaceTexture, sized to the device's first listed output size, and makes a Surface
 * from it. It then asks for a capture session whose callback starts the preview. Disconnection and
 * errors close the device. CloseCamera may be called before or after the open completes; onOpened
 * checks the CloseRequested flag to cover the earlier case.
 */
package com.brivotra.toolplugin;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;
import android.view.Surface;

import java.util.List;
import java.util.Vector;

public class CameraStateCallback extends CameraDevice.StateCallback
{
    private CameraManager CamManager = null;
    private CameraDevice CurrentDevice = null;
    /**
     * Volatile because it may be set on one thread and read on the thread that runs the device
     * callbacks.
     */
    private volatile boolean CloseRequested = false;
    /**
     * OpenGL texture name from the caller; the SurfaceTexture constructor takes it as the texture
     * that camera frames stream into.
     */
    private int SurfaceTexPtr = -1;

    public CameraStateCallback(CameraManager camManager, int surfaceTexPtr)
    {
        CamManager = camManager;
        SurfaceTexPtr = surfaceTexPtr;
    }

    @Override
    public void onOpened(CameraDevice camera)
    {
        ToolActivity.Log("received onOpen camera !");
        // CloseCamera ran before the open completed, so nothing else will close this device.
        if(CloseRequested)
        {
            camera.close();
            return;
        }
        try
        {
            // remember the opened device
            CurrentDevice = camera;

            // create surface texture
            ToolActivity.Log("Build surface with texture ptr : " + SurfaceTexPtr);
            SurfaceTexture myTexture = new SurfaceTexture(SurfaceTexPtr);
            CameraCharacteristics characteristics = CamManager.getCameraCharacteristics(camera.getId());
            StreamConfigurationMap configs = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Takes the first output format the map lists and the first size listed for that
            // format, in whatever order the device reports them.
            Size[] sizes = configs.getOutputSizes(configs.getOutputFormats()[0]);
            // set surface texture size to the first output size of the first format
            ToolActivity.Log("Size x : " + sizes[0].getWidth() + " y : " + sizes[0].getHeight());
            myTexture.setDefaultBufferSize(sizes[0].getWidth(), sizes[0].getHeight());
            // create surface
            Surface mySurface = new Surface(myTexture);

            List<Surface> surfaceList = new Vector<Surface>();
            surfaceList.add(mySurface);

            // The capture callback takes over the surface and the texture and releases both once
            // the session closes.
            CameraCaptureStateCallback stateCallback = new CameraCaptureStateCallback(mySurface, myTexture);
            camera.createCaptureSession(surfaceList, stateCallback, null);


        }
        catch (Exception e)
        {
            // A failure is only logged; the device stays open and is remembered, so CloseCamera
            // can still close it.
            ToolActivity.LogError("CameraStateCallback exception : " + e.getMessage());
        }
    }

    @Override
    public void onDisconnected(CameraDevice camera)
    {
        ToolActivity.LogError("received onDisconnected camera !");
        camera.close();
    }

    @Override
    public void onError(CameraDevice camera, int error)
    {
        ToolActivity.LogError("received onError camera ! e " + error);
        camera.close();
    }

    /**
     * Closes the device remembered in onOpened, or the device as soon as it opens if the open
     * request is still pending.
     */
    public void CloseCamera()
    {
        CloseRequested = true;
        if(CurrentDevice != null)
        {
            CurrentDevice.close();
        }
    }
}
