/*
 * Robolectric tests of the native order screen. A page with an order title, given to the script
 * bridge, becomes a list of order rows plus a toolbar, while other pages show the web view
 * instead. Taps and swipes reach the list as raw motion events, and button clicks and loaded URLs
 * show which server page each control opens.
 */
package com.garralia.multitaxi;

import static com.garralia.multitaxi.Driver.menu;
import static com.garralia.multitaxi.Driver.order;
import static com.garralia.multitaxi.Driver.orderPage;
import static com.garralia.multitaxi.Driver.showPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderScreenTest {
	/**
	 * The list and rows are expected to take this colour, background and font size.
	 */
	static final String STYLE = "body{color:#ffffff;background-color:#000080;font-size: 24px;}";
	static final String NO_FREE_ORDERS = "\u041de\u0442 c\u0432o\u0431o\u0434\u043d\u044bx \u0437a\u043aa\u0437o\u0432";

	/**
	 * Assumes the view's background is a plain ColorDrawable; any other drawable fails the cast.
	 */
	private static int background(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	/**
	 * Sends a one-finger event at height 20, inside the first row, then advances the looper 50 ms
	 * so posted work and animations move on.
	 */
	private static void touch(ListView list, long downTime, int action, float x) {
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, 20, 0);
		list.dispatchTouchEvent(event);
		event.recycle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	@Test
	public void orderPageBecomesOrderListAndToolbar() throws Exception {
		// From targetSdkVersion 17 on, a page reaches only the bridge's annotated methods
		assertTrue(MultiTaxiActivity.MyJavaScriptInterface.class.getMethod("showHTML", String.class)
				.isAnnotationPresent(JavascriptInterface.class));
		MultiTaxiActivity activity = Driver.start();
		// The two order links become rows; the normal-class link and the interv menu links do not.
		showPage(activity, orderPage(STYLE, order("green", 101, 1, "#00ff00", "Центр - Вокзал")
				+ order("red", 102, 6, "#ff0000", "Салтовка")
				+ "<a class=\"normal\" href=\"./index.php\"><font color=\"#ffffff\">" + NO_FREE_ORDERS + "</font></a>\n"
				+ menu("back.php") + menu("parking.php")));
		ListView list = activity.findViewById(R.id.list_view);
		assertEquals(2, list.getAdapter().getCount());
		TextView row = (TextView) list.getChildAt(1);
		assertEquals("Салтовка", row.getText().toString());
		// Row text colour comes from the order's font color, and the row's background and size
		// come from the body style.
		assertEquals(Color.RED, row.getCurrentTextColor());
		assertEquals(Color.parseColor("#000080"), background(row));
		assertEquals(24f, row.getTextSize(), 0.1f);
		assertEquals(Color.parseColor("#000080"), background(list));
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
		assertEquals(View.GONE, activity.wv.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menu).getVisibility());
		// No confpolet link leaves fly hidden, and the parking link gives the position button the
		// parking label.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.fly).getVisibility());
		Button position = activity.findViewById(R.id.position);
		assertEquals(View.VISIBLE, position.getVisibility());
		assertEquals(activity.getString(R.string.parking), position.getText().toString());
	}

	@Test
	public void tapOpensOrder() {
		MultiTaxiActivity activity = Driver.start();
		showPage(activity, orderPage(STYLE, order("green", 101, 1, "#00ff00", "Центр")));
		ListView list = activity.findViewById(R.id.list_view);
		long down = SystemClock.uptimeMillis();
		touch(list, down, MotionEvent.ACTION_DOWN, 100);
		// A down and up at the same x is a tap, which loads the order's confirm link with &amp;
		// unescaped.
		touch(list, down, MotionEvent.ACTION_UP, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(activity.strServerUrl + "/driver/confirm.php?order=101&d=1", Driver.lastUrl(activity));
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void swipedOrderLeavesAndStaysRejected() {
		MultiTaxiActivity activity = Driver.start();
		String page = orderPage(STYLE, order("green", 101, 1, "#00ff00", "Центр") + order("red", 102, 6, "#ff0000", "Салтовка"));
		showPage(activity, page);
		ListView list = activity.findViewById(R.id.list_view);
		long down = SystemClock.uptimeMillis();
		touch(list, down, MotionEvent.ACTION_DOWN, 20);
		touch(list, down, MotionEvent.ACTION_MOVE, 120);
		// The move from x 20 to 120 passes the slop, so the row follows the finger by 100.
		assertEquals(100f, list.getChildAt(0).getTranslationX(), 0.1f);
		touch(list, down, MotionEvent.ACTION_MOVE, 250);
		// Released further out, the row is dismissed: it leaves the adapter and no page loads.
		touch(list, down, MotionEvent.ACTION_UP, 250);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(102, ((Order) list.getAdapter().getItem(0)).id);
		assertEquals(null, Driver.lastUrl(activity));

		// Showing the same page again keeps order 101 out, so a rejection outlasts a refresh.
		showPage(activity, page);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(102, ((Order) list.getAdapter().getItem(0)).id);
	}

	@Test
	public void toolbarButtonsLoadTheirPages() {
		MultiTaxiActivity activity = Driver.start();
		showPage(activity, orderPage(STYLE, menu("back.php") + menu("position.php") + menu("confpolet.php")));
		Button position = activity.findViewById(R.id.position);
		assertEquals(activity.getString(R.string.position), position.getText().toString());
		// Menu opens the back.php link, position opens its position.php link and fly opens the
		// confpolet.php link.
		activity.findViewById(R.id.menu).performClick();
		assertEquals(activity.strServerUrl + "/driver/back.php", Driver.lastUrl(activity));
		position.performClick();
		assertEquals(activity.strServerUrl + "/driver/position.php", Driver.lastUrl(activity));
		activity.findViewById(R.id.fly).performClick();
		assertEquals(activity.strServerUrl + "/driver/confpolet.php", Driver.lastUrl(activity));

		// A later page with a parking link re-targets the same position button.
		showPage(activity, orderPage(STYLE, menu("parking.php")));
		position.performClick();
		assertEquals(activity.strServerUrl + "/driver/parking.php", Driver.lastUrl(activity));
	}

	@Test
	public void settingsPageTakesItsBackgroundAndShowsWebView() {
		MultiTaxiActivity activity = Driver.start();
		showPage(activity, orderPage(STYLE, order("green", 101, 1, "#00ff00", "Центр")));
		// A page without the order title switches back to the web view and paints its background
		// on the layout and on the row already built.
		showPage(activity, "<head><title>Настройки</title><style>body{color:#ffffff;background-color:#336699;font-size: 20px;}</style></head><body></body>");
		ListView list = activity.findViewById(R.id.list_view);
		assertEquals(Color.parseColor("#336699"), background(activity.findViewById(R.id.mainlayot)));
		assertEquals(Color.parseColor("#336699"), background(list.getChildAt(0)));
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
		assertEquals(View.VISIBLE, activity.wv.getVisibility());
	}

	@Test
	public void pageStyleSetsWebViewBackground() {
		MultiTaxiActivity activity = Driver.start();
		showPage(activity, "<head><style>body{color:black;background-color:white;font-size: 20px;}</style></head>");
		// A white body background is copied to the web view, while a black one leaves the web view
		// transparent.
		assertEquals(Color.WHITE, shadowOf(activity.wv).getBackgroundColor());
		showPage(activity, "<head><style>body{color:#aaaaaa;background-color:black;font-size: 20px;}</style></head>");
		assertEquals(Color.TRANSPARENT, shadowOf(activity.wv).getBackgroundColor());
	}
}
