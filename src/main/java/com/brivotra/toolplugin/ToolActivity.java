/*
 * Static entry points for a host activity. They cover logging helpers, a camera preview that
 * streams the first listed camera into the caller's GL texture, and a move of a file into the
 * public Pictures folder followed by a media scan. They also launch PhotoPicker and poll its
 * result. Picker results travel through static fields: StartImagePicker stores the target path,
 * PhotoPicker writes the phase and the picked path, and GetImagePickerStatus reads the phase and
 * resets a final one to StandBy. Only one camera callback is kept, and starting the camera again
 * stops the previous one.
 */
package com.brivotra.toolplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.media.MediaScannerConnection;
import android.opengl.GLES20;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;

public class ToolActivity extends Activity
{
    private static String ActivityTag = "ToolActivity";

    /* file management usage */
    public static String LastPickedImagePath = "";
    /**
     * The numeric values are what GetImagePickerStatus returns: -1 Error, 0 OK, 1 StandBy, 2
     * Running, 3 Canceled.
     */
    public enum ImagePickerPhases
    {
        Error(-1),
        OK(0),
        StandBy(1),
        Running(2),
        Canceled(3)
        ;

        public int MyValue;
        private ImagePickerPhases(int value)
        {
            MyValue = value;
        }
    };

    /**
     * Volatile because PhotoPicker writes it on its UI thread while another thread may poll it.
     */
    public static volatile ImagePickerPhases ImagePickerPhase = ImagePickerPhases.StandBy;
    public static String TmpImagePath = "";
    private static CameraStateCallback myCamState = null;

    public static void Log(String msg){ Log.d(ActivityTag, msg); }

    public static void LogError(String msg){ Log.e(ActivityTag, msg); }

    public static boolean HelloWorld(String message)
    {
        Log("HelloWorld msg : " + message);
        return true;
    }

    public static void HiWorld()
    {
        Log("HiWorld");
    }

    public static void StartCamera(Activity unityActivity, int texturePtr)
    {
        Log ("Start camera !");
        CameraManager manager = (CameraManager)unityActivity.getSystemService(Context.CAMERA_SERVICE);
        try
        {
            if(myCamState != null)
            {
                // stop last camera just in case
                ToolActivity.StopCamera();
            }

            Log("Bind texture");
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texturePtr);
            Log("texture binded");

            //create listener
            myCamState = new CameraStateCallback(manager, texturePtr);

            String[] camList = manager.getCameraIdList();
            // Looper.prepare throws if the thread already has a looper, hence the check; the
            // handler below uses the main looper, so the device callbacks run on the main thread.
            if(Looper.myLooper() == null)
            {
                Looper.prepare();
            }
            Handler handler = new Handler(Looper.getMainLooper());
            Log("Prepared looper !");
            // Opens the first id the manager lists; with an empty list, the array access throws,
            // and the exception is only logged.
            manager.openCamera(camList[0], myCamState, handler);

        }
        catch (Exception e)
        {
            LogError("Error starting camera : " + e.getMessage());
        }
    }

    public static void StopCamera()
    {
        if(myCamState != null)
        {
            myCamState.CloseCamera();
            myCamState = null;
        }
    }

    public static boolean MoveFileToGallery(Activity unityActivity, String filePath, String newName) {
        boolean result = false;
        try {

            File from_file = new File(filePath);

            // The destination is newName inside the shared Pictures directory; any subfolders in
            // newName are created by mkdirs below.
            File to_file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + newName);

            Log("move file " + from_file.getAbsoluteFile() + " to " + to_file.getAbsoluteFile());
            if (from_file.exists() == false) {
                LogError("FROM file doesn't exists.");
            }
            else
            {
                if (to_file.getParentFile().exists() == false) {
                    if(to_file.getParentFile().mkdirs() == false)
                    {
                        LogError("Couldn't create dirs to destination.");
                        return result;
                    }
                }
                // An existing destination is never overwritten, and the method then returns false.
                if (to_file.exists() == true)
                {
                    LogError("Destination file already exists.");
                }
                else
                {
                    // renameTo can fail, for example when moving across filesystems; the failure
                    // is logged and the method returns false.
                    if (from_file.renameTo(to_file) == false)
                    {
                        LogError("Couldn't rename file.");
                    }
                    else
                    {
                        // scan only when an activity context is given
                        if(unityActivity != null)
                        {
                            Log("Try file scan");
                            // force the file to be shown into the gallery.
                            MediaScannerConnection.scanFile
                                    (
                                            unityActivity,
                                            new String[]{to_file.toString()},
                                            null,
                                            null
                                    );
                        }
                        else
                        {
                            Log("Failed to get activity context");
                        }
                        // True means the file was moved, whether or not a scan was requested.
                        result = true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            LogError("Error moving file to gallery : " + e.getMessage());
        }

        return result;
    }

    public static void StartImagePicker(final Activity unityActivity, String tmpImagePath)
    {
        Log("Start image picker with path : " + tmpImagePath);
        ToolActivity.TmpImagePath = tmpImagePath;
        Intent photoPickerRouter = new Intent(unityActivity, PhotoPicker.class);
        unityActivity.startActivity(photoPickerRouter);
    }

    /**
     * Reading a final phase consumes it. For example, after OK the first call returns 0 and the
     * next returns 1 (StandBy). Running is left in place, so repeated polls keep returning 2.
     */
    public static int GetImagePickerStatus()
    {
        int result = ImagePickerPhase.MyValue;
        if(ImagePickerPhase != ImagePickerPhases.Running)
        {
            ImagePickerPhase = ImagePickerPhases.StandBy;
        }
        return result;
    }

    /**
     * Empty unless the last pick ended OK, because every other phase is stored together with an
     * empty path.
     */
    public static String GetLastPickedImagePath()
    {
        return LastPickedImagePath;
    }
}
