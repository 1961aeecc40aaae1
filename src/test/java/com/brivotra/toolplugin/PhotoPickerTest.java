/*
 * Runs the image-picking round trip: StartImagePicker is called from a plain activity, PhotoPicker
 * is built from the intent that call launched, and the gallery's answer is fed back with
 * receiveResult. Picked bytes are served from a content Uri registered on the picker's resolver.
 * GetImagePickerStatus reports a finished result once and then StandBy, while Running repeats on
 * every read. The scaling cases show the saved PNG is shrunk, with its aspect ratio kept, to fit
 * inside 1280x720, and smaller images are left unscaled.
 */
package com.brivotra.toolplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PhotoPickerTest
{
    private static final Uri PICKED = Uri.parse("content://gallery/images/1");
    private String tmpPath;
    private PhotoPicker picker;

    @Before
    public void startPicker()
    {
        // ImagePickerPhase is static and startPicker is called a second time inside some tests, so
        // the phase is reset before each start.
        ToolActivity.ImagePickerPhase = ToolActivity.ImagePickerPhases.StandBy;
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        tmpPath = new File(unity.getCacheDir(), "picked.png").getPath();
        ToolActivity.StartImagePicker(unity, tmpPath);
        // The picker is built from the very intent StartImagePicker launched, so it sees the temp
        // path exactly as it was passed.
        picker = Robolectric.buildActivity(PhotoPicker.class, shadowOf(unity).getNextStartedActivity()).setup().get();
    }

    /** Answers the chooser as the gallery app would, and waits until the picker is done. */
    private void answer(int resultCode, Intent data) throws InterruptedException
    {
        // PhotoPicker starts a chooser for a result when it is created; that request is taken back
        // here so the answer can be matched to it.
        ShadowActivity.IntentForResult chooser = shadowOf(picker).getNextStartedActivityForResult();
        shadowOf(picker).receiveResult(chooser.intent, resultCode, data);
        // The result arrives asynchronously, so the loop polls while the phase is Running, idling
        // the main looper each round, for up to 3000 rounds of 10 ms (about 30 seconds).
        for (int i = 0; i < 3000 && ToolActivity.ImagePickerPhase == ToolActivity.ImagePickerPhases.Running; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void pick(byte[] image) throws InterruptedException
    {
        shadowOf(picker.getContentResolver()).registerInputStream(PICKED, new ByteArrayInputStream(image));
        answer(Activity.RESULT_OK, new Intent().setData(PICKED));
    }

    private static byte[] image(int width, int height, Bitmap.CompressFormat format)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB bitmap is compressed at quality 90; PNG ignores the quality, and JPEG uses
        // it.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        return out.toByteArray();
    }

    private void assertSaved(int width, int height)
    {
        // Reading a finished status returns it once; the next read already gives StandBy.
        assertEquals(ToolActivity.ImagePickerPhases.OK.MyValue, ToolActivity.GetImagePickerStatus());
        assertEquals(ToolActivity.ImagePickerPhases.StandBy.MyValue, ToolActivity.GetImagePickerStatus());
        assertEquals(tmpPath, ToolActivity.GetLastPickedImagePath());
        BitmapFactory.Options saved = new BitmapFactory.Options();
        BitmapFactory.decodeFile(tmpPath, saved);
        // The saved file is PNG even when the pick was JPEG, as in the portrait and small cases.
        assertEquals("image/png", saved.outMimeType);
        assertEquals(width + "x" + height, saved.outWidth + "x" + saved.outHeight);
    }

    @Test
    public void statusStaysRunningWhilePicking()
    {
        assertEquals(ToolActivity.ImagePickerPhases.Running.MyValue, ToolActivity.GetImagePickerStatus());
        // Unlike a finished status, Running is not cleared by reading it.
        assertEquals(ToolActivity.ImagePickerPhases.Running.MyValue, ToolActivity.GetImagePickerStatus());
    }

    @Test
    public void landscapePickIsScaledToFit() throws Exception
    {
        pick(image(1920, 1080, Bitmap.CompressFormat.PNG));
        // 1920x1080 is scaled by min(1280/1920, 720/1080) = 2/3 to 1280x720.
        assertSaved(1280, 720);

        // Calling startPicker again resets the phase and opens a new picker for a second round in
        // the same test.
        startPicker();
        pick(image(1000, 800, Bitmap.CompressFormat.PNG));
        // 1000x800 is scaled by min(1.28, 0.9) = 0.9 to 900x720, so height is the limit.
        assertSaved(900, 720);
    }

    @Test
    public void portraitPickIsScaledToFit() throws Exception
    {
        pick(image(3000, 4000, Bitmap.CompressFormat.JPEG));
        // 3000x4000 is scaled by min(1280/3000, 720/4000) = 0.18 to 540x720, so portrait images
        // are held to 720 high rather than turned into a 720-wide box.
        assertSaved(540, 720);
    }

    @Test
    public void smallPickIsSavedUnscaled() throws Exception
    {
        pick(image(200, 100, Bitmap.CompressFormat.JPEG));
        // 200x100 already fits inside 1280x720, so it is saved unscaled.
        assertSaved(200, 100);
    }

    @Test
    public void cancelGivesCanceledAndNoPath() throws Exception
    {
        answer(Activity.RESULT_CANCELED, null);
        assertEquals(ToolActivity.ImagePickerPhases.Canceled.MyValue, ToolActivity.GetImagePickerStatus());
        // After a cancel the last-picked path is empty.
        assertEquals("", ToolActivity.GetLastPickedImagePath());
    }

    @Test
    public void okWithoutDataOrWithNoImageGivesError() throws Exception
    {
        answer(Activity.RESULT_OK, null);
        assertEquals(ToolActivity.ImagePickerPhases.Error.MyValue, ToolActivity.GetImagePickerStatus());

        startPicker();
        // Bytes that do not decode as an image must also end in Error and leave the path empty.
        pick("no image".getBytes());
        assertEquals(ToolActivity.ImagePickerPhases.Error.MyValue, ToolActivity.GetImagePickerStatus());
        assertEquals("", ToolActivity.GetLastPickedImagePath());
    }
}
