/*
 * Robolectric tests of how the activity logs in at start: from a login link in the SMS inbox, from
 * saved credentials, or through the login dialog, which saves the credentials it accepts.
 */
package com.garralia.multitaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	// Plays Android's SMS provider: an inbox with one message
	public static class SmsProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "body" });
			cursor.addRow(new Object[] { "Hello" });
			// The second message carries a login link; only its u and p values reach the app's own
			// login URL, which adds v=2.
			cursor.addRow(new Object[] { "Ваш вход: http://dispatch/driver/login.php?u=ivan&p=s3cret" });
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * The activity's preferences file, which holds USERNAME and PASSWORD.
	 */
	private SharedPreferences preferences() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MultiTaxiActivity", Context.MODE_PRIVATE);
	}

	@Test
	public void startShowsMainScreenWithHiddenToolbarAndLoginDialog() {
		MultiTaxiActivity activity = Driver.start();
		assertNotNull(activity.findViewById(R.id.list_view));
		assertNotNull(activity.wv);
		for (int id : new int[] { R.id.toolbar, R.id.menu, R.id.fly, R.id.position })
			assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login.isShowing());
		// With nothing saved and no SMS, nothing loads until the dialog is used.
		assertNull(Driver.lastUrl(activity));
	}

	@Test
	public void smsLoginLinkLogsInWithoutDialog() {
		// Registers the provider under the sms authority so the app's inbox query reaches it.
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		MultiTaxiActivity activity = Driver.start();
		assertEquals(activity.strServerUrl + "/driver/login.php?v=2&u=ivan&p=s3cret", Driver.lastUrl(activity));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void savedLoginLogsInWithoutDialog() {
		preferences().edit().putString("USERNAME", "petro").putString("PASSWORD", "p w&").commit();
		MultiTaxiActivity activity = Driver.start();
		// The space and & in the saved password are percent-encoded as %20 and %26.
		assertEquals(activity.strServerUrl + "/driver/login.php?v=2&u=petro&p=p%20w%26", Driver.lastUrl(activity));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void loginDialogNeedsBothFieldsThenSavesAndLogsIn() {
		MultiTaxiActivity activity = Driver.start();
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.txtUsername)).setText("olga");
		login.findViewById(R.id.btnLogin).performClick();
		// A username alone leaves the dialog open and loads nothing.
		assertTrue(login.isShowing());
		assertNull(Driver.lastUrl(activity));

		((EditText) login.findViewById(R.id.txtPassword)).setText(" p&ss #+ ");
		login.findViewById(R.id.btnLogin).performClick();
		assertFalse(login.isShowing());
		assertEquals("olga", preferences().getString("USERNAME", null));
		// The password is trimmed before saving, then encoded: & as %26, space as %20, # as %23
		// and + as %2B.
		assertEquals("p&ss #+", preferences().getString("PASSWORD", null));
		assertEquals(activity.strServerUrl + "/driver/login.php?v=2&u=olga&p=p%26ss%20%23%2B", Driver.lastUrl(activity));
	}
}
