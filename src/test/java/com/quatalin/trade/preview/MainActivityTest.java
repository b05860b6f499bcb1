/*
 * Starts MainActivity from the package's launch intent and works through its buttons: switching to
 * zh, opening the video screen, reacting to its result and opening the admin panel. The test's
 * steps depend on one another, since the language chosen first is the one the video intent and the
 * translated label must carry.
 */
package com.quatalin.trade.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Finds a button by position in the layout MainActivity builds: row -1 means a direct child of
     * the vertical layout, and any other row is the child layout at that index, so (0, 3) is the
     * fourth language button and (-1, 2) the admin button.
     */
    private static Button button(Activity activity, int row, int index) {
        ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (Button) (row < 0 ? content.getChildAt(index) : ((ViewGroup) content.getChildAt(row)).getChildAt(index));
    }

    @Test public void launcherJoinsLanguageVideoAndAdminPanel() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.quatalin.trade.preview");
        assertEquals(new ComponentName("com.quatalin.trade.preview", MainActivity.class.getName()), launch.getComponent());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        assertEquals("Admin panel", button(controller.get(), -1, 2).getText().toString());
        // The fourth language button is zh; the main looper is idled so the recreate it triggers
        // has run before the activity is read again.
        button(controller.get(), 0, 3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = controller.get();
        assertEquals("zh", AppLanguage.get(main));
        // The admin label is now translated, which shows the screen was rebuilt with the saved
        // language.
        assertEquals("管理后台", button(main, -1, 2).getText().toString());

        button(main, -1, 1).performClick();
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("zh", video.getStringExtra("lang"));
        // A cancelled result starts nothing; only RESULT_OK opens the enquiry page.
        shadowOf(main).receiveResult(video, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(main).receiveResult(video, Activity.RESULT_OK, null);
        Intent enquiry = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, enquiry.getAction());
        assertEquals(Uri.parse("https://abex.bg/industrial-construction/#video-enquiry"), enquiry.getData());

        button(main, -1, 2).performClick();
        assertEquals(AdminActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
