/*
 * Runs a system chooser for picking an image, then shrinks the image and saves it as a PNG for the
 * caller to collect. onCreate opens the chooser at once. onActivityResult either hands the chosen
 * content URI to a background PickTask behind a progress dialog, or records Canceled or Error and
 * finishes. PickTask decodes the image, scales it to fit within 1280x720 keeping its aspect ratio,
 * and writes it to ToolActivity.TmpImagePath. Back on the UI thread, it records OK with that path
 * or Error, dismisses the dialog and finishes. Progress reaches the caller only through
 * ToolActivity's static phase and path fields.
 */
package com.brivotra.toolplugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.InputStream;

public class PhotoPicker extends Activity
{

    /**
     * Bounding box for the saved image; an image already within both limits is saved at its own
     * size.
     */
    private static int ResizeWidth = 1280;
    private static int ResizeHeight = 720;
    /**
     * Request code that ties onActivityResult to the chooser started here.
     */
    private static int PICK_IMAGE_REQUEST = 100;
    private ProgressDialog dialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ToolActivity.Log("PhotoPicker activity created");
        StartImagePicker_INTERNAL();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    private void StartImagePicker_INTERNAL()
    {
        ToolActivity.Log("Start PICKER intent");
        // Marked Running before the chooser opens, so a poller sees work in progress until a final
        // phase is written.
        this.setPickerStatus("", ToolActivity.ImagePickerPhases.Running);

        Intent intent = new Intent();
        // Show only images, no videos or anything else
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Always show the chooser (if there are multiple options available)
        startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        ToolActivity.Log("Activity result with request : "+ requestCode);
        if (requestCode == PICK_IMAGE_REQUEST)
        {
            // Only a successful result that carries a URI goes on to decoding; a successful result
            // without one falls through to the Error branch.
            if (resultCode == RESULT_OK && data != null && data.getData() != null)
            {
                Uri uri= data.getData();

                // The dialog stays up until onPostExecute dismisses it.
                dialog = ProgressDialog.show(this,"Processing","Please wait...");

                new PickTask().execute(uri);
            }
            else if (resultCode == RESULT_CANCELED)
            {
                ToolActivity.Log("User canceled");
                this.setPickerStatus("", ToolActivity.ImagePickerPhases.Canceled);
                finish();
            }
            else
            {
                ToolActivity.Log("Error ?");
                this.setPickerStatus("", ToolActivity.ImagePickerPhases.Error);
                finish();
            }
        }
    }

    public void setPickerStatus(String imagePath, ToolActivity.ImagePickerPhases pickerPhase)
    {
        // The path is set first: a poller on another thread that sees the phase also sees the path.
        ToolActivity.LastPickedImagePath = imagePath;
        ToolActivity.ImagePickerPhase = pickerPhase;
    }

    private class PickTask extends AsyncTask<Uri, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Uri... uri)
        {
            ToolActivity.Log("PickTask thread starting");
            Bitmap bmp;
            // Stays false unless an image is decoded and written without an exception.
            Boolean result = false;
            try
            {
                for(int i = 0; i < uri.length; i++)
                {
                    InputStream is = getContentResolver().openInputStream(uri[i]);
                    bmp = BitmapFactory.decodeStream(is);
                    is.close();

                    // manage resize
                    if(bmp.getWidth() > ResizeWidth || bmp.getHeight() > ResizeHeight)
                    {
                        int width;
                        int height;
                        // Images wider than the box's ratio fit its width, others its height. For
                        // 1920x1080 the ratio is 1.78, giving 1280x720. For 1000x800 it is 1.25,
                        // giving 900x720. For 3000x4000 it is 0.75, giving 540x720.
                        float bitmapRatio = (float)bmp.getWidth() / bmp.getHeight();
                        if (bitmapRatio > (float)ResizeWidth / ResizeHeight)
                        {
                            width = ResizeWidth;
                            height = Math.round(width / bitmapRatio);
                        }
                        else
                        {
                            height = ResizeHeight;
                            width = Math.round(height * bitmapRatio);
                        }

                        // With filtering off (last argument false), pixels are sampled without
                        // smoothing.
                        bmp = Bitmap.createScaledBitmap(bmp, width, height, false);
                    }

                    // The PNG goes to the path stored by StartImagePicker, replacing any earlier
                    // file there; PNG is lossless, so the quality value of 100 has no effect.
                    FileOutputStream out = new FileOutputStream(ToolActivity.TmpImagePath);
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();

                    result = true;
                }
            }
            catch (Exception e)
            {
                // Any failure ends here with result still false, including a stream that does not
                // decode, since the null bitmap then throws on getWidth.
                ToolActivity.LogError("Error getting picked image : " + e.getMessage());
            }
            return result;
        }

        /**
         * Runs on the UI thread after the background work, which is why the dialog can be
         * dismissed and the activity finished here.
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            ToolActivity.Log("Pic saved as png at : " + result);
            if(result)
            {
                PhotoPicker.this.setPickerStatus(ToolActivity.TmpImagePath, ToolActivity.ImagePickerPhases.OK);
            }
            else
            {
                PhotoPicker.this.setPickerStatus("", ToolActivity.ImagePickerPhases.Error);
            }
            if (dialog != null)
            {
                dialog.dismiss();
            }

            PhotoPicker.this.finish();
        }
    }
}
