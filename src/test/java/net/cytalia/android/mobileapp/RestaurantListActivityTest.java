/*
 * Robolectric tests of RestaurantListActivity against a local RestaurantService and a shadowed
 * LocationManager. Each test may save preferences or enable GPS, then calls serve to start the
 * service and launch to build the activity. Further steps drive dialogs, location fixes and list
 * taps through helpers that idle the main looper after each step. The results are read back
 * through the list adapter.
 */
package net.cytalia.android.mobileapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.util.concurrent.MoreExecutors;

import java.nio.file.Files;

import net.cytalia.android.mobileapp.preferences.PreferenceHelper;

import stubs.RestaurantService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

// Also the app's start: RestaurantListActivityTest#start lists the restaurants
@RunWith(RobolectricTestRunner.class)
public class RestaurantListActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	/**
	 * Preferences written through this context reach the launched activity, as
	 * recentlyUsedGoesOnTop relies on.
	 */
	Context context = RuntimeEnvironment.getApplication();
	LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	/**
	 * Set by serve; a test that never calls serve has no server for the app to reach.
	 */
	RestaurantService service;
	
	@Before
	public void setUp() {
		// Requests run in line; their answers wait on the main looper
		ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
		// GPS starts disabled, so each launch meets the location-off prompt unless a test enables
		// the provider first.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
	}
	
	@After
	public void tearDown() {
		if(service != null)
			service.stop();
	}
	
	void serve(String json) throws Exception {
		// Null serves the shared data file; a string is written to a fresh file of the temporary
		// folder, deleted after the test.
		String file = "stubs/restaurants.json";
		if(json != null)
			file = Files.write(folder.newFile().toPath(), json.getBytes("UTF-8")).toString();
		// The server takes its port from the app's own service_url, so the app's requests reach it
		// unchanged.
		service = new RestaurantService(context.getString(R.string.service_url), file);
	}
	
	ActivityController<RestaurantListActivity> launch() {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityController<RestaurantListActivity> controller = Robolectric.buildActivity(RestaurantListActivity.class, intent).setup();
		// Without this idle the load task's onPostExecute would still wait on the looper and the
		// list would not be filled.
		idle();
		return controller;
	}
	
	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	void click(Dialog dialog, int button) {
		((AlertDialog)dialog).getButton(button).performClick();
		idle();
	}
	
	void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// The shadow hands the location to the registered update listeners that updates() counts.
		shadowOf(locationManager).simulateLocation(location);
		idle();
	}
	
	void saveCurrent(int restaurantId) {
		PreferenceHelper helper = new PreferenceHelper(context);
		// The id is only staged here; savePreferences makes the next launch see it.
		helper.setCurrentRestaurant(restaurantId);
		helper.savePreferences();
	}
	
	View row(RestaurantListActivity activity, int position) {
		// A null convertView asks the adapter for a new row, not a recycled one.
		return activity.getListAdapter().getView(position, null, activity.getListView());
	}
	
	String text(View view, int id) {
		return ((TextView)view.findViewById(id)).getText().toString();
	}
	
	String ids(RestaurantListActivity activity) {
		// Example: restaurants 104, 103, 102, 101 give "[104,103,102,101]", compared as one string
		// so order counts.
		JSONArray ids = new JSONArray();
		for(int x = 0; x < activity.getListAdapter().getCount(); x++)
			ids.put(((JSONObject)activity.getListAdapter().getItem(x)).optInt("RestaurantID"));
		return ids.toString();
	}
	
	int updates() {
		// 1 means location updates are running, 0 that none are.
		return shadowOf(locationManager).getLocationUpdateListeners().size();
	}
	
	@Test
	public void start() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Set true so the later false shows the launch reset it.
		prefs.edit().putBoolean("UpsellCompleted", true).commit();
		serve(null);
		RestaurantListActivity activity = launch().get();
		
		assertEquals(context.getString(R.string.restaurant_title), text(activity.getWindow().getDecorView(), R.id.lblTitle));
		// The first dialog shown is the load progress dialog, already dismissed once the load
		// finished.
		ProgressDialog loading = (ProgressDialog)ShadowDialog.getShownDialogs().get(0);
		assertEquals(context.getString(R.string.load_progress), shadowOf(loading).getMessage());
		assertFalse(loading.isShowing());
		assertFalse(prefs.getBoolean("UpsellCompleted", true));
		
		// This app's restaurants only, in the service's order
		assertEquals("[104,103,102,101]", ids(activity));
		// Four rows, one per id above; printed only for inspection.
		for(int x = 0; x < 4; x++) {
			View row = row(activity, x);
			System.out.println(text(row, R.id.lblLocationName) + " | " + text(row, R.id.lblAddress) + " | " + text(row, R.id.lblDescription));
		}
		View blank = row(activity, 2);
		assertEquals("Location", text(blank, R.id.lblLocationName));
		assertEquals("3 Church St", text(blank, R.id.lblAddress));
		assertEquals("Delivery", text(blank, R.id.lblDescription));
	}
	
	@Test
	public void serviceDownIsToldAndNothingRuns() {
		RestaurantListActivity activity = launch().get();
		
		// With no serve call the connection fails, so JSONAsyncTask toasts instead of calling its
		// listener and no adapter is set.
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertNull(activity.getListAdapter());
		assertFalse(activity.isFinishing());
	}
	
	@Test
	public void tapSavesAndShowsTheRestaurant() throws Exception {
		serve(null);
		RestaurantListActivity activity = launch().get();
		// Position 3 is restaurant 101 in the service's order.
		shadowOf(activity.getListView()).performItemClick(3);
		
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(RestaurantActivity.class.getName(), started.getComponent().getClassName());
		// The whole restaurant object travels as a JSON string extra, and RestaurantActivity
		// parses it again.
		assertEquals(101, new JSONObject(started.getStringExtra("restaurant")).getInt("RestaurantID"));
		assertEquals(101, new PreferenceHelper(context).getCurrentRestaurant());
		
		// Builds RestaurantActivity from the very intent the list started.
		View screen = Robolectric.buildActivity(RestaurantActivity.class, started).setup().get().getWindow().getDecorView();
		assertEquals("Downtown", text(screen, R.id.lblTitle));
		assertEquals("4 State St", text(screen, R.id.lblAddress));
		assertEquals("Open late", text(screen, R.id.lblDescription));
	}
	
	@Test
	public void oneRestaurantOpensAtOnce() throws Exception {
		// The service returns only objects whose AppID matches the request, so restaurant 7
		// arrives only if the app asks for AppID 12. A single result is opened at once.
		serve("[{\"AppID\":12,\"RestaurantID\":7}]");
		RestaurantListActivity activity = launch().get();
		
		assertEquals(7, new JSONObject(shadowOf(activity).getNextStartedActivity().getStringExtra("restaurant")).getInt("RestaurantID"));
	}
	
	@Test
	public void noRestaurantCloses() throws Exception {
		// AppID 13 is filtered out, so the app gets an empty array, shows its toast and finishes.
		serve("[{\"AppID\":13,\"RestaurantID\":7}]");
		RestaurantListActivity activity = launch().get();
		
		assertEquals(context.getString(R.string.app_deactivated), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void recentlyUsedGoesOnTop() throws Exception {
		// 101 is last in the service's order, so finding it first shows the saved restaurant is
		// lifted to the top.
		saveCurrent(101);
		serve(null);
		RestaurantListActivity activity = launch().get();
		
		assertEquals("[101,104,103,102]", ids(activity));
		assertEquals("Recently Used", text(row(activity, 0), R.id.lblDescription));
		assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.imgStar).getVisibility());
		assertEquals(View.GONE, row(activity, 1).findViewById(R.id.imgStar).getVisibility());
	}
	
	@Test
	public void fixSortsNearestFirst() throws Exception {
		saveCurrent(102);
		// With GPS on, no location-off prompt is expected; the latest dialog is one that a fix
		// closes.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		serve(null);
		RestaurantListActivity activity = launch().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		
		// 0,0 is no location
		fix(0, 0);
		assertFalse(dialog.isShowing());
		// 0,0 leaves the order as with no fix: the saved 102 on top, the rest in service order,
		// and no distances.
		assertEquals("[102,104,103,101]", ids(activity));
		assertEquals(View.GONE, row(activity, 1).findViewById(R.id.lblDistance).getVisibility());
		
		fix(41.8858, -87.6181);
		// A real fix keeps the saved restaurant first and sorts the others by distance, with 101
		// nearest.
		assertEquals("[102,101,104,103]", ids(activity));
		assertEquals("11.6 mi", text(row(activity, 0), R.id.lblDistance));
		assertEquals(View.GONE, row(activity, 3).findViewById(R.id.lblDistance).getVisibility());
		// After the fixes no update listener remains.
		assertEquals(0, updates());
	}
	
	@Test
	public void locationOffAsksAndYesStartsUpdatesUntilCancel() throws Exception {
		serve(null);
		RestaurantListActivity activity = launch().get();
		// The positive button of the location-off prompt opens the system location settings and
		// starts updates while a dialog waits.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, updates());
		
		// The positive button of that waiting dialog ends the updates.
		click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, updates());
	}
	
	@Test
	public void neverIsRemembered() throws Exception {
		serve(null);
		launch();
		// After the negative answer, a second launch in the same test must not ask again.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		
		// The latest is the load dialog, closed: nothing asks
		RestaurantListActivity activity = launch().get();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("[104,103,102,101]", ids(activity));
	}
	
	@Test
	public void zipCodeSortsLikeAFix() throws Exception {
		serve(null);
		RestaurantListActivity activity = launch().get();
		// The neutral button leads to a prompt whose view is the zip field.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		EditText zip = (EditText)shadowOf(prompt).getView();
		
		// Not five digits: no lookup
		zip.setText("12a45");
		click(prompt, DialogInterface.BUTTON_POSITIVE);
		assertSame(prompt, ShadowDialog.getLatestDialog());
		
		// A zip the geocoder can't place only closes the location dialog
		prompt.show();
		zip.setText("99999");
		click(prompt, DialogInterface.BUTTON_POSITIVE);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// geolocateZip turns the unplaced zip into 0,0, which, as in fixSortsNearestFirst, leaves
		// the order alone.
		assertEquals("[104,103,102,101]", ids(activity));
		
		// Shown again because the positive button closed it.
		prompt.show();
		zip.setText("60601");
		click(prompt, DialogInterface.BUTTON_POSITIVE);
		// No restaurant is saved here, so all four sort by distance from the zip's position.
		assertEquals("[101,102,104,103]", ids(activity));
		assertEquals("0.7 mi", text(row(activity, 0), R.id.lblDistance));
	}
	
	@Test
	public void pauseResumeAndConfigurationChange() throws Exception {
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		serve(null);
		ActivityController<RestaurantListActivity> controller = launch();
		// Updates start at launch, stop on pause and start again on resume.
		assertEquals(1, updates());
		controller.pause();
		assertEquals(0, updates());
		controller.resume();
		assertEquals(1, updates());
		
		Object list = controller.get().getListAdapter();
		// recreate runs a configuration change. The same adapter object must survive it, and a tap
		// must still start the restaurant screen.
		controller.recreate();
		RestaurantListActivity activity = controller.get();
		assertSame(list, activity.getListAdapter());
		shadowOf(activity.getListView()).performItemClick(0);
		assertNotNull(shadowOf(activity).getNextStartedActivity());
	}
}
