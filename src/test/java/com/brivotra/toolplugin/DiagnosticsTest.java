/*
 * Checks that HelloWorld returns true and logs its argument after a fixed prefix, that HiWorld
 * logs its own name, and that LogError logs at error level, all under the ToolActivity tag in call
 * order.
 */
package com.brivotra.toolplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest
{
    @Test
    public void helloAndHiWorldLogUnderTheToolActivityTag()
    {
        assertTrue(ToolActivity.HelloWorld("from Unity"));
        ToolActivity.HiWorld();
        ToolActivity.LogError("bad");

        // Indices 0 to 2 assume these three calls are the only lines logged under the tag in this
        // test.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ToolActivity");
        assertEquals("HelloWorld msg : from Unity", logs.get(0).msg);
        assertEquals("HiWorld", logs.get(1).msg);
        assertEquals(Log.ERROR, logs.get(2).type);
    }
}
