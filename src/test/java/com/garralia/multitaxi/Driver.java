package com.garralia.multitaxi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

// Test helpers: start the app as Android does and hand the web view's pages to its bridge as the page's script does.
class Driver {
	static final String ORDER_TITLE = "<title>\u0412\u044b\u0431op \u0437a\u043aa\u0437a</title>";

	static MultiTaxiActivity start() {
		// loaded is static and shared across tests, so each start clears it.
		RecordingWebView.loaded.clear();
		return Robolectric.buildActivity(MultiTaxiActivity.class).setup().get();
	}

	static void showPage(MultiTaxiActivity activity, String html) {
		((MultiTaxiActivity.MyJavaScriptInterface) shadowOf(activity.wv).getJavascriptInterface("HTMLOUT")).showHTML(html);
		// Runs what the bridge posted to the main thread, so assertions see the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String orderPage(String style, String links) {
		// An order page: the title marks it as one and the style gives the list's colors and text
		// size.
		return "<head><meta http-equiv=\"refresh\" content=\"30;URL=./index.php\">" + ORDER_TITLE
				+ "<style>" + style + "</style></head><body>\n" + links + "</body>";
	}

	static String order(String cls, int id, int district, String color, String text) {
		return "<a class=\"" + cls + "\" href=\"./confirm.php?order=" + id + "&amp;d=" + district
				+ "\"><font color=\"" + color + "\">" + text + "</font></a>\n";
	}

	static String menu(String page) {
		return "<a class=\"interv\" href=\"./" + page + "\">" + page + "</a>\n";
	}

	static String lastUrl(MultiTaxiActivity activity) {
		return shadowOf(activity.wv).getLastLoadedUrl();
	}

	// Waits for the app's background threads, running what they post to the main thread.
	static void await(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 10 ms, about 5 s; it returns even if the condition never holds, so
		// callers assert afterwards.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// Records the URLs that any web view loads, the ones the app makes on the fly too.
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Thread-safe, since background threads may load URLs while the test reads.
		 */
		static final List<String> loaded = new CopyOnWriteArrayList<String>();
		static volatile ShadowWebView last;

		@Implementation
		@Override
		protected void loadUrl(String url) {
			loaded.add(url);
			last = this;
			// super keeps the shadow's own record that getLastLoadedUrl reads.
			super.loadUrl(url);
		}
	}
}
