/*
 * Robolectric tests that drive the running activity through its main web view. Pages go to the
 * script bridge, links go through the installed WebViewClient, and GPS fixes, activity results and
 * downloads are simulated through shadows. Each test checks an outward effect of the app: sounds
 * and tones, started intents, URLs loaded, toasts or log entries.
 */
package com.garralia.multitaxi;

import static com.garralia.multitaxi.Driver.await;
import static com.garralia.multitaxi.Driver.showPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowWebView;

/**
 * RecordingWebView replaces the WebView shadow for this class, so every loadUrl is recorded,
 * including loads on web views that the app creates itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Driver.RecordingWebView.class)
public class DeviceJobsTest {

	/**
	 * Returns the client that the activity installed on its main web view, so tests can call its
	 * callbacks the way the web view would.
	 */
	private static WebViewClient client(MultiTaxiActivity activity) {
		return shadowOf(activity.wv).getWebViewClient();
	}

	/**
	 * Acts as if the page followed a link to the named page under the server's /driver/ path.
	 */
	private static void link(MultiTaxiActivity activity, String page) {
		client(activity).shouldOverrideUrlLoading(activity.wv, activity.strServerUrl + "/driver/" + page);
	}

	/**
	 * Sends one GPS fix at 49.99, 36.23 moving at 12 m/s, stamped with the current elapsed time,
	 * then runs the main looper so the app's listener receives it.
	 */
	private static LocationManager locate(MultiTaxiActivity activity) {
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(49.99);
		location.setLongitude(36.23);
		location.setSpeed(12f);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
		return lm;
	}

	@Test
	public void newOrdersRingOnceWithTheirDistrict() throws Exception {
		MultiTaxiActivity activity = Driver.start();
		ShadowSoundPool sounds = shadowOf(activity.soundPool);
		// A new order in district 1 plays one beep and the pyatihatki sound.
		showPage(activity, "<body><a class=\"green\" href=\"./confirm.php?order=7&amp;d=1\">7</a></body>");
		await(() -> sounds.wasResourcePlayed(R.raw.pyatihatki));
		assertEquals(1, sounds.getResourcePlaybacks(R.raw.beep).size());
		Thread.sleep(1200);

		sounds.clearPlayed();
		// Order 7 was already seen and only order 8, in district 6, is new, so it brings one beep
		// and sortirovka, and district 1's sound does not play again.
		showPage(activity, "<bgsound src=\"ring.mp3\"><body><a href=\"./confirm.php?order=7&amp;d=1\">7</a>\n"
				+ "<a href=\"./confirm.php?order=8&amp;d=6\">8</a></body>");
		await(() -> sounds.wasResourcePlayed(R.raw.sortirovka));
		assertEquals(1, sounds.getResourcePlaybacks(R.raw.beep).size());
		assertFalse(sounds.wasResourcePlayed(R.raw.pyatihatki));
	}

	@Test
	public void statusSoundsPlayOnceUntilStatusChanges() {
		MultiTaxiActivity activity = Driver.start();
		ShadowSoundPool sounds = shadowOf(activity.soundPool);
		showPage(activity, "<a href=\"./confaccept.php\">ok</a>");
		// Showing the same status page twice plays its sound only once.
		showPage(activity, "<a href=\"./confaccept.php\">ok</a>");
		assertEquals(1, sounds.getResourcePlaybacks(R.raw.confirm).size());
		showPage(activity, "<a href=\"./place.php\">place</a>");
		assertEquals(1, sounds.getResourcePlaybacks(R.raw.accepted).size());
		showPage(activity, "<a href=\"./close.php\">close</a>");
		showPage(activity, "<a href=\"./menu.php\">menu</a>");
		// The second close sounds again because the status changed in between, which gives two
		// plays.
		showPage(activity, "<a href=\"./close.php\">close</a>");
		assertEquals(2, sounds.getResourcePlaybacks(R.raw.serena).size());
	}

	@Test
	public void balanceLinkSoundsThenLoads() {
		MultiTaxiActivity activity = Driver.start();
		link(activity, "balance.php");
		// The link first sounds the in-call alert tone and the balance sound, and the page still
		// loads.
		assertEquals(ToneGenerator.TONE_CDMA_ALERT_INCALL_LITE, ShadowToneGenerator.getPlayedTones().get(0).type());
		assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.balance));
		assertEquals(activity.strServerUrl + "/driver/balance.php", Driver.lastUrl(activity));
	}

	@Test
	public void callLinkStartsPhoneCall() {
		MultiTaxiActivity activity = Driver.start();
		// The phone parameter becomes a tel: URI on an ACTION_CALL intent.
		link(activity, "makecall.php?phone=0501234567");
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:0501234567"), call.getData());
	}

	@Test
	public void navigatorLinkNeedsPositionThenRoutesOrOffersMarket() {
		MultiTaxiActivity activity = Driver.start();
		// Before any fix the link loads like a normal page and starts nothing.
		link(activity, "navigator.php?lat=50.01&lng=36.3");
		assertEquals(activity.strServerUrl + "/driver/navigator.php?lat=50.01&lng=36.3", Driver.lastUrl(activity));
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		locate(activity);
		// With a fix but no navigator installed, the app opens the navigator's market page and
		// goes back to index.php.
		link(activity, "navigator.php?lat=50.01&lng=36.3");
		assertEquals(Uri.parse("market://details?id=ru.yandex.yandexnavi"), shadowOf(activity).getNextStartedActivity().getData());
		assertEquals(activity.strServerUrl + "/driver/index.php", Driver.lastUrl(activity));

		Intent route = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP").setPackage("ru.yandex.yandexnavi");
		ResolveInfo navigator = new ResolveInfo();
		navigator.activityInfo = new ActivityInfo();
		navigator.activityInfo.packageName = "ru.yandex.yandexnavi";
		navigator.activityInfo.name = "Navigator";
		// Registering an activity for the route intent makes the navigator appear installed. Its
		// extras then carry the fix as the origin and the link's lat and lng as the destination.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(route, navigator);
		link(activity, "navigator.php?lat=50.01&lng=36.3");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(route.getAction(), started.getAction());
		assertEquals("49.99", started.getStringExtra("lat_from"));
		assertEquals("36.23", started.getStringExtra("lon_from"));
		assertEquals("50.01", started.getStringExtra("lat_to"));
		assertEquals("36.3", started.getStringExtra("lon_to"));
	}

	@Test
	public void speechLinkRecognisesAndSendsText() throws Exception {
		MultiTaxiActivity activity = Driver.start();
		link(activity, "listenspeech.php");
		Intent listen = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listen.getAction());
		// Two results come back, but only the first is shown and sent.
		Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("еду на Сумскую", "еду")));
		shadowOf(activity).receiveResult(listen, Activity.RESULT_OK, result);
		assertEquals("еду на Сумскую", ShadowToast.getTextOfLatestToast());
		// The first result goes out as the text parameter, UTF-8 and form-encoded with + for
		// spaces.
		String sent = activity.strServerUrl + "/driver/sendspeech.php?text=%D0%B5%D0%B4%D1%83+%D0%BD%D0%B0+%D0%A1%D1%83%D0%BC%D1%81%D0%BA%D1%83%D1%8E";
		await(() -> Driver.RecordingWebView.loaded.contains(sent));
		assertTrue(Driver.RecordingWebView.loaded.contains(sent));
	}

	@Test
	public void gpsPositionIsSentAndMarkedOnMapUntilDisabled() throws Exception {
		MultiTaxiActivity activity = Driver.start();
		LocationManager lm = locate(activity);
		// Speed is sent as the float 12.0.
		String sent = activity.strServerUrl + "/driver/gpstracker.php?hlat=49.99&hlong=36.23&speed=12.0";
		await(() -> Driver.RecordingWebView.loaded.contains(sent));
		assertTrue(Driver.RecordingWebView.loaded.contains(sent));
		// Remembers which web view carried the first report.
		ShadowWebView tracker = Driver.RecordingWebView.last;
		Driver.RecordingWebView.loaded.clear();
		// After five seconds of looper time, a second fix is reported through that same web view
		// rather than a new one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		locate(activity);
		await(() -> Driver.RecordingWebView.loaded.contains(sent));
		assertTrue(Driver.RecordingWebView.loaded.contains(sent));
		assertSame(tracker, Driver.RecordingWebView.last);
		// A finished page load injects a showHTML call whose markup includes a position link built
		// from the last fix.
		client(activity).onPageFinished(activity.wv, activity.strServerUrl + "/driver/index.php");
		assertTrue(Driver.lastUrl(activity).contains("showHTML") && Driver.lastUrl(activity).contains("'./position.php?lat=49.99&long=36.23'"));

		// With GPS switched off, the injected markup no longer holds a map link.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		client(activity).onPageFinished(activity.wv, activity.strServerUrl + "/driver/index.php");
		assertTrue(Driver.lastUrl(activity).contains("showHTML"));
		assertFalse(Driver.lastUrl(activity).contains("tomap"));
	}

	@Test
	public void loadErrorShowsNoInternetPageThatRefreshes() {
		MultiTaxiActivity activity = Driver.start();
		// A host lookup failure replaces the page with a no-internet notice whose meta refresh
		// retries the failed URL after 5 seconds.
		client(activity).onReceivedError(activity.wv, WebViewClient.ERROR_HOST_LOOKUP, "offline", activity.strServerUrl + "/driver/index.php");
		String page = shadowOf(activity.wv).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("content='5;URL=" + activity.strServerUrl + "/driver/index.php'"));
		assertTrue(page.contains("Нет подключения к интернету!"));
	}

	@Test
	public void downloadIsOpenedWithView() {
		MultiTaxiActivity activity = Driver.start();
		// A download is handed to whichever app views its URL.
		shadowOf(activity.wv).getDownloadListener().onDownloadStart("http://files.example/app.apk", "agent", "", "application/octet-stream", 10);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://files.example/app.apk"), view.getData());
	}

	@Test
	public void connectCheckIsTrueOnlyFor200() throws Exception {
		MultiTaxiActivity activity = Driver.start();
		// Port 0 lets the system pick a free loopback port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /ok answers, with 200 and no body; other paths get HttpServer's default 404.
		server.createContext("/ok", exchange -> { exchange.sendResponseHeaders(200, -1); exchange.close(); });
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			assertTrue(activity.GetConnectUrl(base + "/ok"));
			assertFalse(activity.GetConnectUrl(base + "/missing"));
		} finally {
			server.stop(0);
		}
		// Once the server stops the connection is refused, and a malformed URL also gives false
		// rather than an exception.
		assertFalse(activity.GetConnectUrl(base + "/ok"));
		assertFalse(activity.GetConnectUrl("not a url"));
	}

	@Test
	public void uncaughtExceptionIsLoggedAndHandedOn() {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] handed = new Throwable[1];
		// Set before start, so the handler that the app installs during start keeps this one as
		// the handler to pass exceptions on to.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handed[0] = ex);
		try {
			Driver.start();
			RuntimeException crash = new RuntimeException("crash");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertSame(crash, handed[0]);
			assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.throwable == crash));
		} finally {
			// Restores the default handler so later tests in the same JVM keep the original.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
