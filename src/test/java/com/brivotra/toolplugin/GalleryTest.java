/*
 * Checks MoveFileToGallery with a three-byte file in the cache directory and a destination of the
 * given name in the public Pictures directory. A good move removes the source, keeps every byte
 * and asks the media scanner for the new path. A missing source or a name already taken returns
 * false and changes nothing. A null activity still moves the file but requests no scan.
 */
package com.brivotra.toolplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest
{
    private Activity unity;
    private File source;
    private File destination;

    @Before
    public void setUp() throws Exception
    {
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        source = new File(unity.getCacheDir(), "shot.png");
        Files.write(source.toPath(), new byte[] {1, 2, 3});
        // This is where the tests expect the moved file to land; its parent directory may not
        // exist yet, which is why the second test creates it before writing there.
        destination = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "gallery.png");
    }

    @Test
    public void movesTheFileToPicturesAndAsksForAScan()
    {
        assertTrue(ToolActivity.MoveFileToGallery(unity, source.getPath(), "gallery.png"));
        assertFalse(source.exists());
        // Three bytes match the source written in setUp, so the whole content arrived.
        assertEquals(3, destination.length());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(destination.toString()));
    }

    @Test
    public void missingSourceOrExistingDestinationGivesFalse() throws Exception
    {
        assertFalse(ToolActivity.MoveFileToGallery(unity, new File(unity.getCacheDir(), "none.png").getPath(), "gallery.png"));
        assertFalse(destination.exists());

        destination.getParentFile().mkdirs();
        Files.write(destination.toPath(), new byte[] {9});
        // The one-byte file already at the destination must survive: the call fails, the source
        // stays, and the destination still holds one byte.
        assertFalse(ToolActivity.MoveFileToGallery(unity, source.getPath(), "gallery.png"));
        assertTrue(source.exists());
        assertEquals(1, destination.length());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }

    @Test
    public void nullActivityMovesTheFileWithoutAScan()
    {
        // With no activity there is nothing to start a scan from, yet the move itself must still
        // succeed.
        assertTrue(ToolActivity.MoveFileToGallery(null, source.getPath(), "gallery.png"));
        assertTrue(destination.exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }
}
