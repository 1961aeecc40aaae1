/*
 * Stand-in for Unity, which loads the plug-in: it makes the Unity activity and calls ToolActivity
 * as Unity's scripts do, under Robolectric, printing the plug-in's log and what each call returns.
 * It plays the gallery app too, answering the image chooser with the file -Dimage names.
 * Run: mvn -q test -Dtest=UnityHost -Dmessage=TEXT -Dimage=PATH -Dgallery=NAME -Dtexture=N -Dcamera=WxH
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Size;

import com.brivotra.toolplugin.PhotoPicker;
import com.brivotra.toolplugin.ToolActivity;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInCamera.class)
public class UnityHost
{
    @Test
    public void run() throws Exception
    {
        ShadowLog.stream = System.out;
        // A plain Activity takes the place of Unity's player activity, so only the base Activity
        // methods are available to the plug-in.
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();

        System.out.println("HelloWorld returns " + ToolActivity.HelloWorld(System.getProperty("message")));
        ToolActivity.HiWorld();

        String tmpPath = new File(unity.getCacheDir(), "picked.png").getPath();
        ToolActivity.StartImagePicker(unity, tmpPath);
        Intent started = shadowOf(unity).getNextStartedActivity();
        PhotoPicker picker = Robolectric.buildActivity(PhotoPicker.class, started).setup().get();
        System.out.println("GetImagePickerStatus returns " + ToolActivity.GetImagePickerStatus());

        Uri picked = Uri.parse("content://gallery/images/1");
        shadowOf(unity.getContentResolver()).registerInputStream(picked, new FileInputStream(System.getProperty("image")));
        Intent chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        int status;
        // Unity polls from its own thread while Android's main looper runs by itself; here one
        // thread does both, so each round idles the main looper.
        while ((status = ToolActivity.GetImagePickerStatus()) == ToolActivity.ImagePickerPhases.Running.MyValue)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("GetImagePickerStatus returns " + status);
        String path = ToolActivity.GetLastPickedImagePath();
        System.out.println("GetLastPickedImagePath returns " + path);
        if (status != ToolActivity.ImagePickerPhases.OK.MyValue)
        {
            return;
        }
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, size);
        System.out.println("Saved PNG is " + size.outWidth + "x" + size.outHeight);

        String name = System.getProperty("gallery");
        File moved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        System.out.println("MoveFileToGallery returns " + ToolActivity.MoveFileToGallery(unity, path, name));
        System.out.println(moved + (moved.exists() ? " exists" : " is missing"));
        System.out.println("MoveFileToGallery again returns " + ToolActivity.MoveFileToGallery(unity, moved.getPath(), name));

        StandInCamera.addCamera(unity, Size.parseSize(System.getProperty("camera")));
        ToolActivity.StartCamera(unity, Integer.parseInt(System.getProperty("texture")));
        shadowOf(Looper.getMainLooper()).idle();
        ToolActivity.StopCamera();
    }
}
