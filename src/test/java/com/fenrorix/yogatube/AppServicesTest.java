/*
 * Tests three app services against the real manifest and resources. A screen recreated with no
 * DataManager, as after process death, must start the splash and finish. The single messaging
 * service must log its sender and report the app's icon and name. The policy flag must turn false
 * once checked and still read false through a later init.
 */
package com.fenrorix.yogatube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import com.fenrorix.channel_library.DataManager;
import com.fenrorix.channel_library.YoutubeWatchActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The restart guard, push messages and the policy flag. */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
    /**
     * The Robolectric application, built anew for each test.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void restartedProcessGoesBackToTheSplash() throws Exception {
        // The state saved before the process died holds the channels tab.
        ActivityController<MainActivity> before = AppHost.launchToMain(AppHost.page());
        ((TabLayout) before.get().findViewById(R.id.tabs)).getTabAt(2).select();
        // Idling lets the tab selection take effect before state is saved.
        shadowOf(Looper.getMainLooper()).idle();
        Bundle saved = new Bundle();
        // Pause and stop come first, as Android saves state only after them when a background
        // process is about to be killed.
        before.pause().stop().saveInstanceState(saved);
        for (Class<? extends Activity> screen : List.of(MainActivity.class, YoutubeWatchActivity.class)) {
            // Clearing the static DataManager instance gives the state of a fresh process where
            // the splash never ran.
            AppHost.setField(DataManager.class, null, "instance", null);
            // create(saved) restores from the bundle without going on to start or resume, so the
            // check has to happen in onCreate.
            Activity activity = Robolectric.buildActivity(screen).create(saved).get();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals("com.fenrorix.channel_library.SplashActivity", intent.getComponent().getClassName());
            // The library class name resolves through the manifest to the app's SplashActivity.
            assertTrue(AppHost.start(intent).get() instanceof SplashActivity);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void pushMessageSenderIsLogged() throws Exception {
        // Found by the messaging action in the manifest, so exactly one service may declare it.
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        assertEquals(1, services.size());
        MyFirebaseMessagingService service = (MyFirebaseMessagingService) Robolectric.buildService(
                Class.forName(services.get(0).serviceInfo.name).asSubclass(Service.class)).create().get();

        Bundle message = new Bundle();
        // "from" is the sender field that the service logs.
        message.putString("from", "/topics/yoga");
        service.onMessageReceived(new RemoteMessage(message));
        // The sender line must be the first log under the MyFirebase tag.
        assertEquals("From: /topics/yoga", ShadowLog.getLogsForTag("MyFirebase").get(0).msg);
        assertEquals(R.drawable.ic_stat_name, service.getSmallIconImage());
        assertEquals(app.getString(R.string.app_name), service.getAppName());
    }

    @Test
    public void policyFlagIsStoredOnce() {
        // A fresh install starts with the policy to be shown; checkPolicy turns that off for this
        // and any later init.
        DataManager dataManager = DataManager.init(app);
        assertTrue(dataManager.isShowPolicy());
        dataManager.checkPolicy(app);
        assertFalse(dataManager.isShowPolicy());
        assertFalse(DataManager.init(app).isShowPolicy());
    }
}
