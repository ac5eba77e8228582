/*
 * Tests the app picker against two apps installed with launcher activities. It lists those apps,
 * puts the saved picks first and checked, saves each tap under "apps_list_2" and passes the picked
 * list to a running NotificationService. Background loading runs inline on its executor, and
 * launch idles the main looper so the list is complete before the checks. One test instead steps
 * the looper by hand to tap while loading is still in progress.
 */
package com.zalnozo.flashalert.activites;

import static com.zalnozo.flashalert.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnozo.flashalert.Phone;
import com.zalnozo.flashalert.datamodel.ApplicationInfo;
import com.zalnozo.flashalert.datamodel.ApplicationInfoToShow;
import com.zalnozo.flashalert.service.NotificationService;
import com.zalnozo.premium.flashnotification.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ManageAppActivityTest {

	@Before
	public void setUp() {
		Phone.reset();
		// AsyncTask background work runs on the calling thread, leaving only the posted results on
		// the main looper for idle() or runOneTask to deliver.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		install("com.mail", "Mail");
		install("com.chat", "Chat");
	}

	private static ManageAppActivity launch() {
		ManageAppActivity activity = Robolectric.buildActivity(ManageAppActivity.class).setup().get();
		idle();
		return activity;
	}

	private static ListView list(ManageAppActivity a) {
		return (ListView) a.findViewById(R.id.manage_app_listview);
	}

	private static int position(ManageAppActivity a, String name) {
		for (int i = 0; i < list(a).getCount(); i++) {
			if (name.equals(((ApplicationInfoToShow) list(a).getItemAtPosition(i)).getName())) {
				return i;
			}
		}
		// Fails the test when no row carries the label.
		throw new AssertionError(name + " not listed");
	}

	private static void tap(ManageAppActivity a, String name) {
		int i = position(a, name);
		// Builds the row's view and clicks it, passing the position as the item id too.
		list(a).performItemClick(list(a).getAdapter().getView(i, null, list(a)), i, i);
	}

	private static String text(ManageAppActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int checkBox(ManageAppActivity a, String name) {
		View row = list(a).getAdapter().getView(position(a, name), null, list(a));
		// Reads which resource the row's check box drawable came from, so a picked row yields the
		// checked box and others the blank one.
		return shadowOf(((ImageView) row.findViewById(R.id.row_app_layout_iv_cb)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listsLauncherAppsSavedFirstAndDropsUninstalled() {
		// "com.gone" is saved but not installed, so loading drops it from the list and from the
		// saved apps. Chat, which is saved and installed, comes first and counts as 1.
		prefs().saveAppList(new ArrayList<>(Arrays.asList(
				new ApplicationInfo("Chat", "com.chat"), new ApplicationInfo("Gone", "com.gone"))));
		ManageAppActivity a = launch();

		assertEquals(0, position(a, "Chat"));
		assertTrue(position(a, "Mail") > 0);
		View row = list(a).getAdapter().getView(0, null, list(a));
		assertEquals("Chat", ((TextView) row.findViewById(R.id.row_app_layput_tv_name)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.row_app_layout_iv_icon)).getDrawable());
		assertEquals(R.drawable.ic_check_box_white_24dp, checkBox(a, "Chat"));
		assertEquals(R.drawable.ic_check_box_outline_blank_white_24dp, checkBox(a, "Mail"));
		assertEquals("1", text(a, R.id.tvCount));
		assertEquals(Arrays.asList(new ApplicationInfo("Chat", "com.chat")), prefs().getAppList());
	}

	@Test
	public void tapTogglesSavesAndTellsRunningServices() {
		// With the service bound the status reads ON, and each tap copies the picked list into
		// NotificationService.appList.
		Robolectric.buildService(NotificationService.class).create().bind();
		ManageAppActivity a = launch();
		assertEquals("ON", text(a, R.id.manage_app_active_text_status));

		tap(a, "Mail");
		assertEquals("1", text(a, R.id.tvCount));
		assertEquals(R.drawable.ic_check_box_white_24dp, checkBox(a, "Mail"));
		assertEquals(Arrays.asList(new ApplicationInfo("Mail", "com.mail")), prefs().getAppList());
		assertEquals(Arrays.asList(new ApplicationInfo("Mail", "com.mail")), NotificationService.appList);

		tap(a, "Mail");
		// Emptying the picks blanks the count rather than showing 0, removes the key from the
		// "data1" preferences and leaves the service with an empty list, not null.
		assertEquals("", text(a, R.id.tvCount));
		assertNull(a.getSharedPreferences("data1", 0).getString("apps_list_2", null));
		assertTrue(NotificationService.appList.isEmpty());
	}

	@Test
	public void tapWhileLoadingKeepsSavedAppsNotYetListed() {
		prefs().saveAppList(new ArrayList<>(Arrays.asList(new ApplicationInfo("Chat", "com.chat"))));
		// Only create() runs and the looper is stepped one task at a time, so the tap lands when
		// one row is listed and loading is unfinished.
		ManageAppActivity a = Robolectric.buildActivity(ManageAppActivity.class).create().get();
		while (list(a).getCount() == 0) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals(1, list(a).getCount());

		tap(a, "Mail");
		// The saved but not yet listed Chat is kept ahead of the newly tapped Mail.
		assertEquals(Arrays.asList(new ApplicationInfo("Chat", "com.chat"), new ApplicationInfo("Mail", "com.mail")),
				prefs().getAppList());
		// Finishing the load then shows Chat checked and a count of 2.
		idle();
		assertEquals(R.drawable.ic_check_box_white_24dp, checkBox(a, "Chat"));
		assertEquals("2", text(a, R.id.tvCount));
	}

	@Test
	public void accessRowOpensListenerSettingsAndUpOrBackCloses() {
		ManageAppActivity a = launch();
		assertEquals("OFF", text(a, R.id.manage_app_active_text_status));
		// with no service running the settings open at once
		assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
				shadowOf(a).getNextStartedActivityForResult().intent.getAction());
		// The status row opens the listener settings again, each time for a result.
		a.findViewById(R.id.manage_app_active_container).performClick();
		assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
				shadowOf(a).getNextStartedActivityForResult().intent.getAction());

		a.findViewById(R.id.manage_app_title_container_up).performClick();
		assertTrue(a.isFinishing());
		ManageAppActivity b = launch();
		b.onBackPressed();
		assertTrue(b.isFinishing());
	}
}
