/*
 * Checks that Market opens the store that matches Build.MANUFACTURER and logs the visit through
 * Tracker. Also checks that MarketUtils parses sublinks and falls back to a web link when no app
 * handles the first link. Tracker writes each call to Logcat, so the ordered messages read back
 * from ShadowLog show which calls were made and with what arguments.
 */
package com.qualador.yeojachingu.musicoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {

    @Test
    public void opensTheStoreTheDeviceUses() {
        Application app = RuntimeEnvironment.getApplication();
        // Each row holds the manufacturer, the store URI expected in the started intent, and the
        // store name expected in the Tracker detail line.
        String[][] devices = {
                {"Google", "market://details?id=com.qualador.yeojachingu.musicoffline", "Google Play"},
                {"Amazon", "amzn://apps/com.qualador.yeojachingu.musicoffline", "Amazon"},
                {"samsung", "samsungapps://ProductDetail/com.qualador.yeojachingu.musicoffline", "Samsung Apps"}};
        for (String[] device : devices) {
            ShadowBuild.setManufacturer(device[0]);
            // Cleared for each device, so the Tracker lines compared below come only from this
            // runIntent call.
            ShadowLog.clear();
            new Market().runIntent(app);
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(device[1], opened.getDataString());
            List<String> lines = new ArrayList<String>();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) lines.add(item.msg);
            // The trailing "null" is the label argument: it is passed as null and turned into text
            // by Tracker's string concatenation.
            assertEquals(List.of("logEvent Market " + device[1] + " null", "logDetail Market " + device[2] + " null",
                    "commitEvents", "logScreen Market", "dispatch"), lines);
        }
    }

    @Test
    public void sublinkFormsAndTheHttpFallBack() {
        // getAmazonAppId keeps the part after "details?id=" and gives an empty string for the
        // developer form. getSamsungLink gives null for the "dev?id=" form.
        assertEquals("a.b", MarketUtils.getAmazonAppId("details?id=a.b"));
        assertEquals("", MarketUtils.getAmazonAppId("developer?id=Someone"));
        assertNull(MarketUtils.getSamsungLink(RuntimeEnvironment.getApplication(), "dev?id=1"));

        final List<Intent> started = new ArrayList<Intent>();
        // Throws ActivityNotFoundException for the market scheme, as a device without a store app
        // would. Copies every other intent so that later changes to it cannot affect the asserts.
        ContextWrapper noStoreApp = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public void startActivity(Intent intent) {
                if ("market".equals(intent.getScheme())) throw new ActivityNotFoundException();
                started.add(new Intent(intent));
            }
        };
        MarketUtils.openLink(noStoreApp, "market://details?id=a.b", "http://play.google.com/store/apps/details?id=a.b");
        // Only the fallback is recorded, because the first attempt threw. The fallback needs
        // FLAG_ACTIVITY_NEW_TASK because it is started from a context that is not an activity.
        assertEquals(1, started.size());
        assertEquals("http://play.google.com/store/apps/details?id=a.b", started.get(0).getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.get(0).getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
