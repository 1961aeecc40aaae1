/*
 * Checks under Robolectric that the intent StartImagePicker launches resolves through the manifest
 * to PhotoPicker. It also checks that the application's label, icon and banner ids are the ones in
 * the jp.co.tellelin.maruko R class, and that the label text and icon resource load.
 */
package com.brivotra.toolplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import jp.co.tellelin.maruko.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppManifestTest
{
    @Test
    public void pickerIntentResolvesToPhotoPickerAndIdsResolveToTheAppsResources()
    {
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        ToolActivity.StartImagePicker(unity, "picked.png");
        Intent started = shadowOf(unity).getNextStartedActivity();

        // resolveActivity returns null when no manifest entry matches, so a missing PhotoPicker
        // declaration ends in a NullPointerException on the next line rather than a failed
        // assertion.
        ResolveInfo resolved = unity.getPackageManager().resolveActivity(started, 0);
        assertEquals(PhotoPicker.class.getName(), resolved.activityInfo.name);

        ApplicationInfo app = unity.getApplicationInfo();
        assertEquals(R.string.app_name, app.labelRes);
        assertEquals(R.drawable.app_icon, app.icon);
        assertEquals(R.drawable.app_banner, app.banner);
        assertEquals("Maruko", unity.getString(R.string.app_name));
        // The icon resolved for the test's default screen density must be 48 pixels wide.
        assertEquals(48, unity.getDrawable(R.drawable.app_icon).getIntrinsicWidth());
    }
}
