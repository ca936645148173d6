/*
 * Drives the consent screen that the launcher shows first, through an AppHost that launches
 * activities and records what the application starts. Each test clicks the agree or decline
 * control and then checks three things together: the boolean saved in the AGREE_STATE_DATA
 * preferences, whether the screen finishes, and which activity and service the application was
 * asked to start. The stored flag changes later launches: once it is true, a fresh launch finishes
 * at once and hands over to PandoraEntry.
 */
package com.welvoza.yatikuApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.welvoza.yatikuApp.video.download.DownloadService;

import io.dcloud.PandoraEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    private final AppHost host = new AppHost();

    private Activity launcher() {
        return host.launchLauncher();
    }

    /**
     * The same name serves as both the preferences file and the key, and the false default means
     * an untouched install counts as not agreed.
     */
    private boolean agreed() {
        return host.app.getSharedPreferences("AGREE_STATE_DATA", Context.MODE_PRIVATE).getBoolean("AGREE_STATE_DATA", false);
    }

    @Test
    public void agreeStoresConsentAndStartsTheApp() {
        Activity consent = launcher();
        assertTrue(consent instanceof ServerAndPrivacyActivity);
        consent.findViewById(R.id.agree).performClick();
        assertTrue(agreed());
        assertTrue(consent.isFinishing());
        // Agreeing queues an activity start for PandoraEntry and a service start for
        // DownloadService on the application, and the shadow hands each back in start order.
        assertEquals(PandoraEntry.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(DownloadService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void declineClosesAndStoresNothing() {
        Activity consent = launcher();
        consent.findViewById(R.id.notAgree).performClick();
        assertTrue(consent.isFinishing());
        assertFalse(agreed());
        assertNull(shadowOf(host.app).getNextStartedActivity());
        // Declining stores no flag, so the next launch shows the consent screen again instead of
        // finishing.
        assertFalse(launcher().isFinishing());
    }

    @Test
    public void laterLaunchGoesStraightOn() {
        launcher().findViewById(R.id.agree).performClick();
        // Drops the start made by the first agree, so the next check sees only what the second
        // launch starts.
        shadowOf(host.app).clearNextStartedActivities();
        Activity again = launcher();
        assertTrue(again.isFinishing());
        assertEquals(PandoraEntry.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linkOpensWebViewWhoseSecondAgreeEntersTheApp() {
        launcher().findViewById(R.id.privacy).performClick();
        Intent link = shadowOf(host.app).getNextStartedActivity();
        assertEquals(host.app.getString(R.string.privacy_url), link.getStringExtra("url"));
        Activity page = host.launch(link);
        assertTrue(page instanceof WebViewActivity);
        // The first agree on the web page only loads a page whose URL contains privacy.html,
        // storing nothing and starting nothing; consent is stored only on the second click.
        page.findViewById(R.id.agree).performClick();
        assertTrue(shadowOf((WebView) page.findViewById(R.id.mainWebView)).getLastLoadedUrl().contains("privacy.html"));
        assertFalse(agreed());
        assertNull(shadowOf(host.app).getNextStartedActivity());
        page.findViewById(R.id.agree).performClick();
        assertTrue(agreed());
        assertTrue(page.isFinishing());
        assertEquals(PandoraEntry.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingTheAppShowsTheBackgroundToast() {
        launcher().findViewById(R.id.agree).performClick();
        ActivityController<PandoraEntry> app = Robolectric.buildActivity(PandoraEntry.class).setup();
        assertNull(ShadowToast.getLatestToast());
        // Pausing and stopping the entry activity moves the app to the background, and only then
        // does the background toast appear.
        app.pause().stop();
        assertEquals("应用已进入后台运行", ShadowToast.getTextOfLatestToast());
    }
}
