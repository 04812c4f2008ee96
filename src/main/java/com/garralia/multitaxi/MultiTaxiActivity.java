/*
 * Runs a driver client for a dispatch web service: pages are shown in a WebView, and the
 * order-selection page is turned into a native swipeable list with toolbar buttons. onCreate loads
 * sounds, wires the views and logs in with credentials taken from an SMS link, saved preferences
 * or a dialog. After every page finishes, OverloadedWebViewClient injects script that passes the
 * page HTML to MyJavaScriptInterface.showHTML. That method uses Jsoup to rebuild the orders and
 * buttons and plays event and order sounds. GPS fixes update curLat/curLong, which are sent to a
 * tracker page and reused for links and navigation. Swiped orders, announced orders and the three
 * event flags are shared state that suppresses repeats.
 */
package com.garralia.multitaxi;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MultiTaxiActivity extends AppCompatActivity implements LocationListener {

	/**
	 * Replaced with a fresh list on each parse of the order page, and null until the first one.
	 * The swipe callback indexes into it, so its positions must match what the adapter shows.
	 */
	private List<Order> orders;
	/**
	 * Orders the driver swiped away. Kept for the life of the process, so every later rebuild of
	 * the order list drops entries with the same id.
	 */
	private List<Order> rejectedOrders = new ArrayList<Order>();
	private OrdersAdapter ordersAdapter;
	/**
	 * Rebuilt from the page's "interv" links on each order-page parse. It is read only to decide
	 * which toolbar buttons to show and how to label the position button.
	 */
	private List<ToolbarItem> menus = new ArrayList<ToolbarItem>();
	private RelativeLayout toolbar;
	private RelativeLayout mainLayout;
	private Button menuButton;
	private Button flyButton;
	private Button positionButton;
	/**
	 * Main WebView for all server pages. gpsWebView is created on the first GPS fix and then
	 * reused only to hit the tracker page.
	 */
	WebView wv;
	WebView gpsWebView;
	private ListView listView;
	/**
	 * Empty until onCreate assigns it after the SMS scan. Every click handler and page request
	 * prefixes its path with this value.
	 */
	String strServerUrl = "";
	String strLogin="";
	String strPassword="";
	String strHtmlPage="";
	/**
	 * At most one of these three flags is set at a time: each is set by its own page type and
	 * clears the other two, and a menu page clears all three. For example, two place pages in a
	 * row play the accepted sound once, and a close page in between lets it play again.
	 */
	boolean blnAlreadyConfirmed=false;
	boolean blnAlreadyAccepted=false;
	boolean blnAlreadyCancelled=false;
	SoundPool soundPool;
	/**
	 * Order numbers that have already been announced. It is never cleared, so each order number is
	 * announced at most once per process.
	 */
	HashSet<String> RingedOrders=new HashSet<String>();
	/**
	 * Maps fixed integer keys to SoundPool sample ids. Key 0 and keys 45–49 are event sounds; the
	 * remaining keys are chosen by the switch in showHTML.
	 */
	HashMap<Integer, Integer> soundPoolMap;
	/**
	 * Sound keys queued for the page currently being scanned, cleared at the start of each scan.
	 */
	ArrayList<Integer> MustPlayId = new ArrayList<Integer>();
	final Context myApp = this;
	/**
	 * The value "0" means no usable fix. onProviderDisabled resets both values to it, and the
	 * checks in the web client treat it like an empty value.
	 */
	String curLat = "0";
	String curLong = "0";
	String curDriver = "0";
	SharedPreferences mSharedPref;
	public float yPos = 0; 
	/**
	 * True only from onCreate until the first batch of announcements is queued. It forces the
	 * first page to be scanned for orders even without a <bgsound tag, and it is checked again by
	 * the playback worker.
	 */
	public boolean blnProgramStarted=false;
	/**
	 * Request code that onActivityResult matches to recognize the speech-recognition result.
	 */
	private static final int VR_REQUEST = 0;
	private LocationManager lm;
	/**
	 * Tone source on the notification stream at maximum volume. It sounds before each order
	 * announcement and on balance links.
	 */
	final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Installed before anything else so that exceptions thrown during the rest of setup also
    	// reach this handler.
    	Thread.setDefaultUncaughtExceptionHandler(new TryMe());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Allows up to four samples to play at once on the music stream. load() returns sample ids
        // at once while decoding continues in the background.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        soundPoolMap = new HashMap<Integer, Integer>();
        // These keys are a contract with showHTML and the web client. Key 0 is the beep before
        // each announcement, 45 is played for balance links, 47 for place pages, 48 for close
        // pages and 49 for confaccept pages. Keys 1–44 and 50–83 are announcement sounds picked by
        // the switch.
        soundPoolMap.put(0, soundPool.load(this, R.raw.beep, 1));
        soundPoolMap.put(1, soundPool.load(this, R.raw.aeroport, 1));
        soundPoolMap.put(2, soundPool.load(this, R.raw.alekseevka, 1));
        soundPoolMap.put(3, soundPool.load(this, R.raw.balashevka, 1));
        soundPoolMap.put(4, soundPool.load(this, R.raw.baraban, 1));
        soundPoolMap.put(5, soundPool.load(this, R.raw.bavaria, 1));
        soundPoolMap.put(6, soundPool.load(this, R.raw.centr, 1));
        soundPoolMap.put(7, soundPool.load(this, R.raw.danilovka, 1));
        soundPoolMap.put(8, soundPool.load(this, R.raw.gagarina, 1));
        soundPoolMap.put(9, soundPool.load(this, R.raw.gd, 1));
        soundPoolMap.put(10, soundPool.load(this, R.raw.gihar, 1));
        soundPoolMap.put(11, soundPool.load(this, R.raw.gora, 1));
        soundPoolMap.put(12, soundPool.load(this, R.raw.guki, 1));
        soundPoolMap.put(13, soundPool.load(this, R.raw.guravlevka, 1));
        soundPoolMap.put(14, soundPool.load(this, R.raw.holodnayagora, 1));
        soundPoolMap.put(15, soundPool.load(this, R.raw.htz, 1));
        soundPoolMap.put(16, soundPool.load(this, R.raw.konniyrinok, 1));
        soundPoolMap.put(17, soundPool.load(this, R.raw.lisayagora, 1));
        soundPoolMap.put(18, soundPool.load(this, R.raw.metallist, 1));
        soundPoolMap.put(19, soundPool.load(this, R.raw.moskalevka, 1));
        soundPoolMap.put(20, soundPool.load(this, R.raw.muzey, 1));
        soundPoolMap.put(21, soundPool.load(this, R.raw.nauchnaya, 1));
        soundPoolMap.put(22, soundPool.load(this, R.raw.nemishlya, 1));
        soundPoolMap.put(23, soundPool.load(this, R.raw.nigniycentr, 1));
        soundPoolMap.put(24, soundPool.load(this, R.raw.niz, 1));
        soundPoolMap.put(25, soundPool.load(this, R.raw.noviedoma, 1));
        soundPoolMap.put(26, soundPool.load(this, R.raw.odesskaya, 1));
        soundPoolMap.put(27, soundPool.load(this, R.raw.osnova, 1));
        soundPoolMap.put(28, soundPool.load(this, R.raw.plehanovskaya, 1));
        soundPoolMap.put(29, soundPool.load(this, R.raw.polya, 1));
        soundPoolMap.put(30, soundPool.load(this, R.raw.pushkinskaya, 1));
        soundPoolMap.put(31, soundPool.load(this, R.raw.pyatihatki, 1));
        soundPoolMap.put(32, soundPool.load(this, R.raw.rogan, 1));
        soundPoolMap.put(33, soundPool.load(this, R.raw.sector, 1));
        soundPoolMap.put(34, soundPool.load(this, R.raw.semetagey, 1));
        soundPoolMap.put(35, soundPool.load(this, R.raw.sever, 1));
        soundPoolMap.put(36, soundPool.load(this, R.raw.shevchenko, 1));
        soundPoolMap.put(37, soundPool.load(this, R.raw.sortirovka, 1));
        soundPoolMap.put(38, soundPool.load(this, R.raw.sovetskaya, 1));
        soundPoolMap.put(39, soundPool.load(this, R.raw.ug, 1));
        soundPoolMap.put(40, soundPool.load(this, R.raw.ugd, 1));
        soundPoolMap.put(41, soundPool.load(this, R.raw.verhcentra, 1));
        soundPoolMap.put(42, soundPool.load(this, R.raw.vokzal, 1));
        soundPoolMap.put(43, soundPool.load(this, R.raw.yakira, 1));
        soundPoolMap.put(44, soundPool.load(this, R.raw.zalutino, 1));
        soundPoolMap.put(45, soundPool.load(this, R.raw.balance, 1));
        soundPoolMap.put(46, soundPool.load(this, R.raw.doorbell, 1));
        soundPoolMap.put(47, soundPool.load(this, R.raw.accepted, 1));
        soundPoolMap.put(48, soundPool.load(this, R.raw.serena, 1));
        soundPoolMap.put(49, soundPool.load(this, R.raw.confirm, 1));
        soundPoolMap.put(50, soundPool.load(this, R.raw.artema, 1));
        soundPoolMap.put(51, soundPool.load(this, R.raw.levada, 1));
        soundPoolMap.put(52, soundPool.load(this, R.raw.novoganovo, 1));
        soundPoolMap.put(53, soundPool.load(this, R.raw.bolnica, 1));
        soundPoolMap.put(54, soundPool.load(this, R.raw.shessotvtoroy, 1));
        soundPoolMap.put(55, soundPool.load(this, R.raw.gorizont, 1));
        soundPoolMap.put(56, soundPool.load(this, R.raw.dikanevka, 1));
        soundPoolMap.put(57, soundPool.load(this, R.raw.gukovskogo, 1));
        soundPoolMap.put(58, soundPool.load(this, R.raw.ivan, 1));
        soundPoolMap.put(59, soundPool.load(this, R.raw.kulinichi, 1));
        soundPoolMap.put(60, soundPool.load(this, R.raw.malish, 1));
        soundPoolMap.put(61, soundPool.load(this, R.raw.peski, 1));
        soundPoolMap.put(62, soundPool.load(this, R.raw.pesochin, 1));
        soundPoolMap.put(63, soundPool.load(this, R.raw.rudneva, 1));
        soundPoolMap.put(64, soundPool.load(this, R.raw.universitet, 1));
        soundPoolMap.put(65, soundPool.load(this, R.raw.philipovka, 1));
        soundPoolMap.put(66, soundPool.load(this, R.raw.neotlogka, 1));
        soundPoolMap.put(67, soundPool.load(this, R.raw.avtovokzal, 1));
        soundPoolMap.put(68, soundPool.load(this, R.raw.bezludovka, 1));
        soundPoolMap.put(69, soundPool.load(this, R.raw.garibaldi, 1));
        soundPoolMap.put(70, soundPool.load(this, R.raw.gosprom, 1));
        soundPoolMap.put(71, soundPool.load(this, R.raw.daffi, 1));
        soundPoolMap.put(72, soundPool.load(this, R.raw.dokuchaevo, 1));
        soundPoolMap.put(73, soundPool.load(this, R.raw.gukovo, 1));
        soundPoolMap.put(74, soundPool.load(this, R.raw.komunrinok, 1));
        soundPoolMap.put(75, soundPool.load(this, R.raw.komunalnaya, 1));
        soundPoolMap.put(76, soundPool.load(this, R.raw.novozapodniy, 1));
        soundPoolMap.put(77, soundPool.load(this, R.raw.studencheskaya, 1));
        soundPoolMap.put(78, soundPool.load(this, R.raw.turinka, 1));
        soundPoolMap.put(79, soundPool.load(this, R.raw.uborevicha, 1));
        soundPoolMap.put(80, soundPool.load(this, R.raw.ferganskaya, 1));
        soundPoolMap.put(81, soundPool.load(this, R.raw.frunze, 1));
        soundPoolMap.put(82, soundPool.load(this, R.raw.cirk, 1));
        soundPoolMap.put(83, soundPool.load(this, R.raw.shishkovka, 1));
        setTitle("");
        wv = findViewById(R.id.wv);
        mainLayout = findViewById(R.id.mainlayot);
        listView = findViewById(R.id.list_view);
        toolbar= findViewById(R.id.toolbar);
        flyButton = findViewById(R.id.fly);
        positionButton = findViewById(R.id.position);
        menuButton = findViewById(R.id.menu);
        
        // Starts with an empty list, so nothing shows until the first order page is parsed.
        ordersAdapter = new OrdersAdapter(this);
        ordersAdapter.setData(new ArrayList<Order>());
        listView.setAdapter(ordersAdapter);
        
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	wv.loadUrl(strServerUrl + "/driver/back.php");
            }
        });
        positionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The label set by showHTML decides the target: the position string opens
            	// position.php, and any other label opens parking.php.
            	if (positionButton.getText().equals(getString(R.string.position)))
            	    wv.loadUrl(strServerUrl + "/driver/position.php");
            	else
            		wv.loadUrl(strServerUrl + "/driver/parking.php");
            }
        });
        flyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	wv.loadUrl(strServerUrl + "/driver/confpolet.php");
            }
        });
        // Create a ListView-specific touch listener. ListViews are given special treatment because
        // by default they handle touches for their list items... i.e. they're in charge of drawing
        // the pressed state (the list selector), handling list item clicks, etc.
        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                		listView,
                        new SwipeDismissListViewTouchListener.OnDismissCallback() {
                            // Positions arrive in descending order, so removing the highest index
                            // first keeps the lower ones valid. For [5, 2], index 5 is removed and
                            // index 2 still refers to the same order. Each removed order is also
                            // recorded so the next page parse skips its id.
                            @Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                            	for (int position : reverseSortedPositions) {
                            		rejectedOrders.add(orders.get(position));
                					orders.remove(position);
                            	}
                				ordersAdapter.setData(orders);
                            }
                        });
        listView.setOnTouchListener(touchListener);
        // Setting this scroll listener is required to ensure that during ListView scrolling,
        // we don't look for swipes.
        listView.setOnScrollListener(touchListener.makeScrollListener());
        // Subscribe to click events
        listView.setOnItemClickListener(new OnItemClickListener() {
        	@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// Drops the first two characters of the order's href and places the rest under
        		// /driver/. For example, an href of "./x.php?a=1" loads strServerUrl +
        		// "/driver/x.php?a=1".
        		wv.loadUrl(strServerUrl + "/driver/" + ordersAdapter.getItem(position).url.substring(2));
            }
        });
        // All link navigation goes through OverloadedWebViewClient. Download URLs are handed to
        // whatever app views them, and failures such as no matching app are swallowed.
        wv.setWebViewClient(new OverloadedWebViewClient());
        wv.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
              Intent i = new Intent(Intent.ACTION_VIEW);
              try {
            	    i.setData(Uri.parse(url));
            	    startActivity(i);	
            	} catch (Exception e) {}
            }
          });
        
        // Toolbar and buttons stay hidden until showHTML decides from a parsed page which ones
        // apply.
        toolbar.setVisibility(View.INVISIBLE);
        menuButton.setVisibility(View.INVISIBLE);
        flyButton.setVisibility(View.INVISIBLE);
        positionButton.setVisibility(View.INVISIBLE);
		wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		wv.getSettings().setBuiltInZoomControls(false);
		// JavaScript is required because onPageFinished runs a javascript: URL that calls back
		// into the bridge registered below under the name HTMLOUT. That name must match the
		// injected script.
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setAllowFileAccess(true);
		wv.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
		wv.setBackgroundColor(Color.TRANSPARENT);
		blnProgramStarted = true;
        try {
	        // Scans the SMS inbox for a message containing the login link and captures the u and p
	        // values. A later match overwrites an earlier one, so the last matching row in cursor
	        // order wins. Any failure, such as a missing permission or provider, leaves both
	        // values empty so the code falls back below.
	        final Uri uri = Uri.parse("content://sms/inbox");
	    	final Cursor c = getContentResolver().query(uri, null, null, null,
	    			null);
	    	if (c.moveToFirst()) {
	    		for (int i = 0; i < c.getCount(); i++) {
					final String body = c.getString(c.getColumnIndexOrThrow("body"));
					if (body.contains("/driver/login.php?u="))
					{
						try {
							// Greedy groups: in "login.php?u=ab&p=cd", group 1 is "ab" and group 2
							// is "cd". Group 1 runs to the last "&p=" on the line, and group 2
							// runs to the end of that line.
							Pattern p = Pattern.compile("login\\.php\\?u\\=(.*)&p\\=(.*)");
							Matcher m = p.matcher(body);
							if (m.find()) 
							{
								strLogin = m.group(1);
								strPassword = m.group(2);
							}
						} catch (Exception e)
						{
						}
					}
					// Advances the cursor by hand, so the loop visits getCount() rows starting
					// from the first.
					c.moveToNext();
	    		}
	    	}
	    	c.close();
        } catch (Exception ex) {
        }
        
        
        // Set only after the SMS scan; every later request is built from it.
        strServerUrl = "http://kharkov.dispatch.example";
        
        // Credentials taken from the SMS link are sent as captured, without encoding. Credentials
        // from preferences or the dialog are passed through Uri.encode.
        if (!strLogin.isEmpty() && !strPassword.isEmpty())
    	   wv.loadUrl(strServerUrl + "/driver/login.php?v=2&u=" + strLogin + "&p=" + strPassword);
        else {
        	// These locals shadow the fields, so stored credentials never reach
        	// strLogin/strPassword.
        	mSharedPref = getPreferences(MODE_PRIVATE);
            String strLogin = mSharedPref.getString("USERNAME", "");
            String strPassword = mSharedPref.getString("PASSWORD", "");
            if (strLogin!="" && strPassword!="")
     	      wv.loadUrl(strServerUrl + "/driver/login.php?v=2&u=" + Uri.encode(strLogin) + "&p=" + Uri.encode(strPassword));
            else {
	        	// The dialog proceeds only when both trimmed fields are non-empty; otherwise the
	        	// click does nothing and the dialog stays open. Values are saved with a
	        	// synchronous commit before the login page loads, so the next start takes the
	        	// preferences path.
	        	final Dialog login = new Dialog(new ContextThemeWrapper(this, R.style.DarkDialog));
				login.setContentView(R.layout.login_dialog);
				login.setTitle("Авторизация");
				Button btnLogin = login.findViewById(R.id.btnLogin);
				Button btnCancel = login.findViewById(R.id.btnCancel);
				final EditText txtUsername = login.findViewById(R.id.txtUsername);
				final EditText txtPassword = login.findViewById(R.id.txtPassword);
				btnLogin.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						if (txtUsername.getText().toString().trim().length() > 0 && txtPassword.getText().toString().trim().length() > 0 )
						{
							mSharedPref = getPreferences(MODE_PRIVATE);
							SharedPreferences.Editor mEditor = mSharedPref.edit();
							String strLogin = txtUsername.getText().toString().trim();
							String strPassword = txtPassword.getText().toString().trim();
			        	    mEditor.putString("USERNAME", strLogin);
			       		    mEditor.putString("PASSWORD", strPassword);
			       		    mEditor.commit();
				        	login.dismiss(); 
				        	wv.loadUrl(strServerUrl + "/driver/login.php?v=2&u=" + Uri.encode(strLogin) + "&p=" + Uri.encode(strPassword));
						}
				    }
				});	
				btnCancel.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
				    	// Cancelling login ends the whole process rather than leaving the activity
				    	// without a session.
				    	login.dismiss();
				    	// Выходим из приложения
						System.exit(0);
				    }
				});
				login.show();
            }
            
        }
         
        // Requests GPS fixes every 5000 ms with no minimum distance, and only if GPS is enabled
        // when the activity is created. Otherwise no updates are requested and the coordinates
        // stay "0".
        lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE); 
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
        	lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, this);
    }


    // Спросим у пользователя слова
    private void listenToSpeech() {
     // Подготовим интент
    	Intent listenIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    	// Укажем пакет
    	listenIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
    	// Извещение
    	listenIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Говорите...");
    	// Модель распознавания
    	listenIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    	// Количество результатов
    	listenIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 10);
    	// Запускаем
    	startActivityForResult(listenIntent, VR_REQUEST);
    }
    /**
     * Takes the top recognition result, shows it in a toast, and sends it URL-encoded to
     * sendspeech.php through a throwaway WebView. For example, "left turn" becomes text=left+turn.
     * The superclass is called for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Если успешное распознавание
    	if (requestCode==VR_REQUEST && resultCode==RESULT_OK){ 
    		// Reads index 0, so a successful result must contain at least one suggestion.
    		final ArrayList<String> suggestedWords =  data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
    		Toast.makeText(myApp, suggestedWords.get(0), Toast.LENGTH_SHORT).show();
    		 // The thread only posts back to the UI thread, because a WebView must be created and
    		 // used on the main thread.
    		 Thread t = new Thread() {
                 public void run() {
               	  runOnUiThread(new Runnable() {
               		  @Override
               		  public void run() {
   						  WebView webView = new WebView(MultiTaxiActivity.this);
   						  // Returning false keeps redirects inside this hidden WebView instead of
   						  // handing them to another app.
   						  webView.setWebViewClient(new WebViewClient() {
   					            @Override
   					            public boolean shouldOverrideUrlLoading(WebView view, String url) {
   					                return false;    
   					            }
   					        });
   						  try {
   							webView.loadUrl(strServerUrl + "/driver/sendspeech.php?text=" + URLEncoder.encode(suggestedWords.get(0),"UTF-8"));
   						  }
   						  catch (UnsupportedEncodingException e) 
   						  {
   							 e.printStackTrace();
   						  } 
   		              };
                 });
               }
             }; t.start();
    	}
    		super.onActivityResult(requestCode, resultCode, data); }
    
    /**
     * Returns true only when the server answers HTTP 200. Any other status, a malformed URL or an
     * I/O failure returns false. The call blocks for up to 20 s to connect, so it cannot run on
     * the main thread.
     */
    public boolean GetConnectUrl(String strCheckUrl) // функция путем проноса переменной String выясняет отвечает ли сервер на запрос или нет
    {	
    	try{URL url = new URL(strCheckUrl); 
    		HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
    		urlc.setRequestProperty("Connection", "close");
    		urlc.setConnectTimeout(20000); // устанавливаем таймаут 20 секунд
    		urlc.connect();
    		if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK)
    		{return true;} else
    		{return false;}}
    	catch (MalformedURLException e1) {return false;} 
    	catch (IOException e) {return false;} }
    
    @Override
    public void onLocationChanged(Location location) 
    {
		
		// Latitude and longitude are stored as decimal strings; speed comes from
		// Location.getSpeed, in metres per second.
		String lat = String.valueOf(location.getLatitude());
    	String lon = String.valueOf(location.getLongitude());
    	final String speed = String.valueOf(location.getSpeed());
		if (lat!=null && lat!="" && lat!="0" && lon!=null && lon!="" && lon!="0")
		{
	        curLat=lat;
	        curLong=lon;
	        
	        // As in onActivityResult, the thread exists only to post WebView work back to the UI
	        // thread.
	        Thread t = new Thread() { 
	      	  public void run() {
	      	       runOnUiThread(new Runnable() {
	      	           @Override
	      	           public void run() {
	              			if (gpsWebView == null)
	              				gpsWebView = new WebView(MultiTaxiActivity.this);
	              			gpsWebView.setWebViewClient(new WebViewClient() {
	          		            @Override
	          		            public boolean shouldOverrideUrlLoading(WebView view, String url) {
	          		                return false;    
	          		            }
	          		        });
	              			// Example: latitude 49.99, longitude 36.23 and speed 12.5 produce
	              			// gpstracker.php?hlat=49.99&hlong=36.23&speed=12.5. The request uses
	              			// the fields read when the Runnable runs, not the locals.
	              			gpsWebView.loadUrl(strServerUrl + "/driver/gpstracker.php?hlat=" + curLat + "&hlong=" + curLong + "&speed=" + speed);
	                     };
	      	      });
	      	    }
	      	   }; t.start();
		}	
    }
    /**
     * Resetting to "0" turns off navigation routing and the coordinate link rewrite in
     * onPageFinished until a new fix arrives.
     */
    @Override public void onProviderDisabled(String provider) {curLat = "0"; curLong = "0";}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override protected void onPause() {super.onPause();}
    @Override protected void onResume() {super.onResume();}
 
    /**
     * Ends the process after the activity is destroyed. As a result, RingedOrders, rejectedOrders
     * and the sound pool do not outlive this activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Завершаем процесс
        System.exit(0);
    }
    
    
    /**
     * Exposed to page script as HTMLOUT. The WebView calls showHTML on a background thread, so
     * view changes are posted with runOnUiThread while the sound logic below runs directly on the
     * calling thread.
     */
    class MyJavaScriptInterface {
    	@JavascriptInterface
    	public void showHTML(final String html) {
    		strHtmlPage = html;
    		runOnUiThread(new Runnable() {
    			public void run() {
    			try {

					// isIndex is true when any meta tag's markup mentions index.php. Together with
					// the title check, it identifies the order page.
					Document document = Jsoup.parse(html);
					Elements meta = document.getElementsByTag("meta");
					boolean isIndex = false;
					for (Element e : meta) {
						if (e.toString().contains("index.php")) {
							isIndex = true;
							break;
						}
					}
					// Settings page: takes the background colour from the inline body rule. For
					// "body{color:white;background-color:black;font-size: 20px;...", group 2 is
					// "black". The while loop keeps the last match. Only rows currently on screen
					// are recoloured, because getChildCount counts visible views.
					if (html.contains("<title>Настройки</title>"))
					{
						String bgcolor = "black";
		    			Pattern p = Pattern.compile("body\\{color\\:(.*)\\;background\\-color\\:(.*)\\;font\\-size\\: (.*)px\\;.*");
		    			// If the page has no "</style>", indexOf returns -1 and substring throws.
		    			// The outer catch then abandons the rest of this UI update.
		    			Matcher m = p.matcher(html.substring(1, html.indexOf("</style>")));
		    			while (m.find()) 
		    			{
		    				bgcolor = m.group(2);
		    			}
		    			mainLayout.setBackgroundColor(Color.parseColor(bgcolor));
						for (int i =0; i < listView.getChildCount(); i++)
						{
						    listView.getChildAt(i).setBackgroundColor(Color.parseColor(bgcolor));
						}
					}
					toolbar.setVisibility(View.VISIBLE);
					// Only a page with this exact title that also passed the meta check becomes
					// the native list; every other page stays in the WebView.
					if (html.contains("<title>\u0412\u044b\u0431op \u0437a\u043aa\u0437a</title>") && isIndex) {
						menus = new ArrayList<ToolbarItem>();
						orders = new ArrayList<Order>();
						Element body = document.body();
						
						// Links are collected in class order: green first, then red, then normal.
						// The list therefore follows that grouping rather than the page order.
						Elements elements = body
								.getElementsByAttributeValue("class", "green");
						Elements elsOrange = body
								.getElementsByAttributeValue("class", "red");
						elements.addAll(elsOrange);

						Elements elsBlack = body
								.getElementsByAttributeValue("class", "normal");
						elements.addAll(elsBlack);
						for (int i = 0; i < elements.size(); i++) {
							Element e = elements.get(i);
							String href = e.attr("href");
							// An entry whose text equals one of these three fixed messages is not
							// an order. It only sets the background colour, and no row is added.
							if (e.text()
									.equals("\u041de\u0442 c\u0432o\u0431o\u0434\u043d\u044bx \u0437a\u043aa\u0437o\u0432")
									|| e.text().equals("\u041d\u0443\u0436\u043do c\u0442a\u0442\u044c \u043da \u043aap\u0442\u0443")
									|| e.text().equals("\u041d\u0443\u0436\u043do \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u044c gps")) {
								String bgcolor = "black";
				    			Pattern p = Pattern.compile("body\\{color\\:(.*)\\;background\\-color\\:(.*)\\;font\\-size\\: (.*)px\\;.*");
				    			Matcher m = p.matcher(html.substring(1, html.indexOf("</style>")));
				    			while (m.find()) 
				    			{
				    				bgcolor = m.group(2);
				    			}
								mainLayout.setBackgroundColor(Color.parseColor(bgcolor));
								listView.setBackgroundColor(Color.parseColor(bgcolor));
							} else {
								// The id is the text from character 20 of the href up to the first
								// '&'. For example, "12345&..." at that position gives 12345.
								// Non-numeric text throws, and the outer catch leaves the list as
								// it was.
								int id =Integer.valueOf(href.substring(20, href.indexOf('&')));
								int fontsize = 20;
								String bgcolor = "black";
				    			Pattern p = Pattern.compile("body\\{color\\:(.*)\\;background\\-color\\:(.*)\\;font\\-size\\: (.*)px\\;.*");
				    			Matcher m = p.matcher(html.substring(1, html.indexOf("</style>")));
			    			// Font size and colour default to 20 and black when the body rule is
			    			// not found. Otherwise they come from groups 3 and 2 of the last
			    			// match.
			    			while (m.find()) 
			    			{
		    				    fontsize = Integer.parseInt(m.group(3));
			    				bgcolor = m.group(2);
			    				mainLayout.setBackgroundColor(Color.parseColor(bgcolor));
								listView.setBackgroundColor(Color.parseColor(bgcolor));
			    			}
				    		
								// Both branches build the same Order. The size check just skips
								// the id lookup when nothing has been rejected.
								if (rejectedOrders.size() > 0) {
									if (!Utils.containsId(rejectedOrders, id)) 
                                    {
										orders.add(new Order(e.text(),
												href, e.getElementsByTag("font").attr("color"), bgcolor, 0, fontsize, id));
									}
								} else {
									orders.add(new Order(e.text(),
											href, e
													.getElementsByTag("font").attr("color"), bgcolor, 0, fontsize, id));
								}
							}
						}
						ordersAdapter.setData(orders);
						// Toolbar links lose their first character and get a /driver prefix, so
						// "./back.php" becomes "/driver/back.php".
						Elements menu = body.getElementsByAttributeValue("class",
								"interv");
						for (Element e : menu) {
							menus.add(new ToolbarItem("/driver"
									+ e.attr("href").substring(1), e.text()));
						}

						// Buttons are hidden first and then re-shown per link. Parking is checked
						// after position, so if both links are present the button ends up labelled
						// for parking.
						menuButton.setVisibility(View.INVISIBLE);
						flyButton.setVisibility(View.INVISIBLE);
						positionButton.setVisibility(View.INVISIBLE);

						for (ToolbarItem ti : menus) {
                            if (ti.url.contains("position")) {
                                positionButton.setText(R.string.position);
                                positionButton.setVisibility(View.VISIBLE);
                            }
							if (ti.url.contains("back"))
								menuButton.setVisibility(View.VISIBLE);
							if (ti.url.contains("confpolet")) {
								flyButton.setVisibility(View.VISIBLE);
							}
							if (ti.url.contains("parking")) {
								positionButton.setText(R.string.parking);
								positionButton.setVisibility(View.VISIBLE);
							}
						}

						// On the order page the native list and toolbar replace the WebView; any
						// other page hides them again.
						listView.setVisibility(View.VISIBLE);
						toolbar.setVisibility(View.VISIBLE);
						wv.setVisibility(View.GONE);
					} else {
						listView.setVisibility(View.GONE);
						toolbar.setVisibility(View.GONE);
						wv.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
				}
    		}
         });
			// получили страничку где конфирмим заказ
			if (html.contains("confaccept.php")) {
				// Volume is the music stream's current level over its maximum, applied to both
				// channels. For example, 6 of 15 plays at 0.4.
				if (!blnAlreadyConfirmed) {
					AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					float curVolume = audioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					float maxVolume = audioManager
							.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					float leftVolume = curVolume / maxVolume;
					float rightVolume = curVolume / maxVolume;
					int priority = 1;
					int no_loop = 0;
					float normal_playback_rate = 1f;
					soundPool.play(soundPoolMap.get(49), leftVolume, rightVolume,
							priority, no_loop, normal_playback_rate);
					blnAlreadyAccepted = false;
					blnAlreadyCancelled = false;
					blnAlreadyConfirmed = true;
				}
			}
			// Accepted sound for place pages. It plays again only after a confaccept, close or
			// menu page has cleared the flag.
			if (html.contains("place.php")) {
				if (!blnAlreadyAccepted) {
					AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					float curVolume = audioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					float maxVolume = audioManager
							.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					float leftVolume = curVolume / maxVolume;
					float rightVolume = curVolume / maxVolume;
					int priority = 1;
					int no_loop = 0;
					float normal_playback_rate = 1f;
					soundPool.play(soundPoolMap.get(47), leftVolume, rightVolume,
							priority, no_loop, normal_playback_rate);
					blnAlreadyAccepted = true;
					blnAlreadyCancelled = false;
					blnAlreadyConfirmed = false;
				}
			}
			// Close pages use key 48, with the same one-shot flag logic as the two blocks above.
			if (html.contains("close.php")) {
				if (!blnAlreadyCancelled) {
					AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					float curVolume = audioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					float maxVolume = audioManager
							.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					float leftVolume = curVolume / maxVolume;
					float rightVolume = curVolume / maxVolume;
					int priority = 1;
					int no_loop = 0;
					float normal_playback_rate = 1f;
					soundPool.play(soundPoolMap.get(48), leftVolume, rightVolume,
							priority, no_loop, normal_playback_rate);
					blnAlreadyCancelled = true;
					blnAlreadyAccepted = false;
					blnAlreadyConfirmed = false;
				}
			}
			// A menu page re-arms all three event sounds.
			if (html.contains("menu.php")) {
				blnAlreadyAccepted = false;
				blnAlreadyCancelled = false;
				blnAlreadyConfirmed = false;
			}
			// Only orders not in RingedOrders are queued, and MustPlayId is cleared first, so each
			// page queues just the newly seen orders.
			if (html.contains("<bgsound") || blnProgramStarted) {
				MustPlayId.clear();
				// Group 1 is the order number. Group 2 is the number after the last '=' that
				// precedes a '">' on the same line. For example, confirm.php?order=812&x=14">
				// gives 812 and 14.
				Pattern pattern = Pattern.compile("confirm\\.php\\?order\\=(\\d+).*\\=(\\d+)\">");
				Matcher matcher = pattern.matcher(html);
				while (matcher.find()) {
					if (!RingedOrders.contains(matcher.group(1))) {
						RingedOrders.add(matcher.group(1));
						int intSound = 0;
						// Maps group 2 to a soundPoolMap key. Values without a case leave the key
						// at 0, which queues only the beep. Tracing 14 gives key 1.
						switch (Integer.parseInt(matcher.group(2))) {
							case 1:
							case 56:
							case 76:
							case 123:
							case 225:
							case 313:
							case 331:
							case 388:
							case 441:
							case 491:
							case 557:
								intSound = 31;
								break;
							case 6:
							case 7:
							case 24:
							case 50:
							case 111:
							case 126:
							case 144:
							case 269:
							case 312:
							case 387:
							case 458:
							case 496:
							case 497:
							case 566:
								intSound = 37;
								break;
							case 8:
							case 9:
							case 64:
							case 67:
							case 68:
							case 122:
							case 140:
							case 153:
							case 172:
							case 242:
							case 286:
							case 382:
							case 460:
							case 506:
							case 575:
								intSound = 14;
								break;
							case 10:
							case 121:
							case 156:
							case 243:
							case 381:
							case 454:
							case 505:
							case 532:
							case 576:
								intSound = 5;
								break;
							case 11:
							case 89:
							case 109:
							case 128:
							case 170:
							case 236:
							case 327:
							case 346:
							case 499:
							case 534:
							case 585:
								intSound = 19;
								break;
							case 13:
							case 21:
							case 69:
							case 70:
							case 79:
							case 108:
							case 113:
							case 119:
							case 131:
							case 142:
							case 159:
							case 173:
							case 241:
							case 264:
							case 285:
							case 319:
							case 377:
							case 396:
							case 450:
							case 501:
							case 539:
							case 570:
								intSound = 26;
								break;
							case 14:
							case 160:
							case 239:
							case 375:
							case 414:
							case 451:
							case 502:
							case 584:
								intSound = 1;
								break;
							case 17:
							case 44:
							case 118:
							case 291:
							case 361:
							case 365:
							case 429:
							case 473:
							case 542:
							case 582:
								intSound = 15;
								break;
							case 18:
							case 19:
							case 117:
							case 151:
							case 359:
							case 364:
							case 430:
							case 471:
							case 544:
							case 580:
								intSound = 32;
								break;
							case 26:
							case 27:
							case 47:
							case 73:
							case 82:
							case 104:
							case 145:
							case 146:
							case 177:
							case 278:
							case 354:
							case 362:
							case 417:
							case 420:
							case 449:
								intSound = 23;
								break;
							case 31:
							case 57:
							case 152:
							case 227:
							case 367:
							case 437:
							case 486:
							case 562:
							case 587:
								intSound = 7;
								break;
							case 32:
							case 33:
							case 55:
							case 124:
							case 183:
							case 226:
							case 288:
							case 332:
							case 337:
							case 358:
							case 391:
							case 490:
							case 565:
								intSound = 12;
								break;
							case 35:
							case 53:
							case 132:
							case 222:
							case 390:
							case 442:
							case 489:
							case 526:
							case 556:
								intSound = 29;
								break;
							case 39:
							case 363:
							case 439:
							case 487:
							case 521:
							case 560:
								intSound = 13;
								break;
							case 45:
							case 162:
							case 186:
							case 274:
							case 334:
							case 372:
							case 432:
							case 479:
							case 540:
							case 548:
								intSound = 25;
								break;
							case 46:
							case 317:
							case 329:
							case 353:
							case 378:
							case 484:
								intSound = 18;
								break;
							case 51:
							case 101:
							case 127:
							case 279:
							case 392:
							case 422:
							case 445:
							case 488:
							case 522:
							case 559:
								intSound = 30;
								break;
							case 52:
							case 133:
							case 180:
							case 223:
							case 282:
							case 393:
							case 421:
							case 444:
							case 493:
							case 527:
							case 558:
								intSound = 21;
								break;
							case 54:
							case 77:
							case 149:
							case 150:
							case 221:
							case 287:
							case 333:
							case 357:
							case 389:
							case 423:
							case 443:
							case 492:
							case 525:
							case 555:
								intSound = 2;
								break;
							case 58:
							case 74:
							case 78:
							case 135:
							case 289:
							case 338:
							case 351:
							case 366:
							case 436:
							case 511:
							case 519:
							case 563:
								intSound = 35;
								break;
							case 59:
							case 315:
								intSound = 36;
								break;
							case 60:
							case 182:
							case 228:
							case 368:
							case 394:
							case 434:
							case 512:
							case 517:
								intSound = 6;
								break;
							case 61:
							case 94:
							case 134:
							case 184:
							case 230:
							case 257:
							case 290:
							case 323:
							case 340:
							case 352:
							case 370:
							case 424:
							case 435:
							case 477:
							case 515:
							case 546:
								intSound = 39;
								break;
							case 84:
							case 141:
							case 155:
							case 270:
							case 385:
							case 459:
							case 507:
							case 530:
							case 578:
								intSound = 17;
								break;
							case 86:
							case 235:
							case 528:
								intSound = 20;
								break;
							case 87:
							case 237:
							case 536:
							case 572:
								intSound = 16;
								break;
							case 88:
							case 233:
							case 529:
								intSound = 9;
								break;
							case 91:
							case 232:
							case 355:
							case 369:
							case 438:
							case 483:
							case 514:
								intSound = 43;
								break;
							case 103:
							case 277:
								intSound = 28;
								break;
							case 106:
							case 168:
							case 280:
							case 328:
							case 339:
							case 350:
							case 457:
							case 495:
							case 567:
								intSound = 40;
								break;
							case 110:
							case 533:
								intSound = 11;
								break;
							case 112:
							case 161:
							case 175:
							case 249:
							case 374:
							case 453:
							case 472:
								intSound = 10;
								break;
							case 114:
							case 157:
							case 174:
							case 240:
							case 318:
							case 376:
							case 537:
							case 586:
								intSound = 27;
								break;
							case 115:
							case 158:
							case 238:
							case 326:
							case 538:
							case 571:
								intSound = 3;
								break;
							case 120:
							case 129:
							case 231:
							case 258:
							case 322:
							case 371:
							case 425:
							case 427:
							case 478:
							case 513:
							case 549:
								intSound = 22;
								break;
							case 130:
							case 447:
								intSound = 34;
								break;
							case 143:
								intSound = 8;
								break;
							case 147:
							case 148:
							case 171:
							case 324:
							case 509:
							case 569:
								intSound = 38;
								break;
							case 154:
							case 244:
							case 380:
							case 461:
							case 508:
							case 531:
							case 577:
								intSound = 44;
								break;
							case 224:
							case 523:
								intSound = 64;
								break;
							case 229:
							case 314:
								intSound = 41;
								break;
							case 247:
							case 452:
							case 500:
								intSound = 56;
								break;
							case 248:
								intSound = 65;
								break;
							case 316:
                            case 373:
								intSound = 50;
								break;
							case 379:
								intSound = 51;
								break;
							case 384:
								intSound = 52;
								break;
							case 386:
								intSound = 42;
								break;
							case 395:
							case 561:
								intSound = 61;
								break;
							case 426:
							case 476:
							case 551:
								intSound = 54;
								break;
							case 428:
							case 446:
							case 474:
								intSound = 60;
								break;
							case 431:
							case 470:
							case 579:
								intSound = 55;
								break;
							case 433:
								intSound = 53;
								break;
							case 440:
								intSound = 57;
								break;
							case 448:
							case 535:
							case 573:
								intSound = 63;
								break;
							case 455:
							case 504:
								intSound = 62;
								break;
							case 456:
								intSound = 58;
								break;
							case 468:
								intSound = 68;
								break;
							case 469:
								intSound = 72;
								break;
							case 480:
								intSound = 73;
								break;
							case 481:
								intSound = 74;
								break;
							case 494:
								intSound = 67;
								break;
							case 510:
							case 516:
							case 553:
								intSound = 77;
								break;
							case 518:
								intSound = 79;
								break;
							case 520:
								intSound = 83;
								break;
							case 524:
								intSound = 66;
								break;
							case 541:
							case 583:
								intSound = 76;
								break;
							case 543:
							case 581:
								intSound = 81;
								break;
							case 547:
								intSound = 75;
								break;
							case 550:
								intSound = 80;
								break;
							case 552:
								intSound = 69;
								break;
							case 554:
								intSound = 78;
								break;
							case 564:
								intSound = 71;
								break;
							case 568:
								intSound = 70;
								break;
							case 574:
								intSound = 82;
								break;
						}
						// Key 0 is queued too, so an unmapped value still produces the alert tone
						// and beep.
						MustPlayId.add(intSound);
					}
				}
				if (!MustPlayId.isEmpty()) {
	    			blnProgramStarted = false;
	    			// A copy is handed to the worker so that the next page clearing MustPlayId
	    			// cannot change the list being played.
	    			final ArrayList<Integer> playIds = new ArrayList<Integer>(MustPlayId);
	    			Thread myThread = new Thread(new Runnable() {
	    		         public void run() {
	    		            try {
	    		            	AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	    		        		float curVolume= audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	    		        		float maxVolume= audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    		        		float leftVolume = curVolume/maxVolume;
	    		        		float rightVolume = curVolume/maxVolume;
	    		        		int priority = 1;
	    		        		int no_loop = 0;
	    		        		float normal_playback_rate = 1f;
	    		        		// Each queued key plays the alert tone and beep, then the
	    		        		// announcement 500 ms later (only for a key above 0 and a server
	    		        		// URL containing the checked substring), then a 1 s pause. Three
	    		        		// announcements therefore take about 4.5 s.
	    		        		for (int intnext : playIds) 
	    		        		{
	    		        			if (blnProgramStarted == false)
	    		        			{
	    		        				tg.startTone(ToneGenerator.TONE_CDMA_ALERT_INCALL_LITE);
		    		        			soundPool.play(soundPoolMap.get(0), leftVolume, rightVolume, priority, no_loop, normal_playback_rate);
	    		        			}
    		        				if (intnext > 0 && strServerUrl.contains("kharkov") && blnProgramStarted == false)
    		        				{
			    		        		Thread.sleep(500); // i know, I should use timer
			    		        		soundPool.play(soundPoolMap.get(intnext), leftVolume, rightVolume, priority, no_loop, normal_playback_rate);
    		        				}
		    		        		try {
		    		        			if (blnProgramStarted == false)
			    		        		    Thread.sleep(1000); // i know, I should use timer
		    		        	    } catch (InterruptedException e1) {
		    		        		}
	    		        		}
	    		        		blnProgramStarted=false;
	    		             } catch(Exception e) {
	    		             }
	    		          }
	    		        });
	    			myThread.start();
				}
			}
			// Only these two exact body styles change the WebView background: white for the first
			// and transparent for the second. Any other style leaves it unchanged.
			if (html.contains("body{color:black;background-color:white;")) 
				wv.setBackgroundColor(Color.WHITE);
			if (html.contains("body{color:#aaaaaa;background-color:black;")) 
				wv.setBackgroundColor(Color.TRANSPARENT);
		}
    }
    
    /**
     * Intercepts every link. Because it returns true, the app itself decides whether to load the
     * URL, start another app or do nothing.
     */
    private class OverloadedWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Hides the WebView while a different URL loads. showHTML makes it visible again once
            // the next page reports back through the bridge.
            if (!url.equals(wv.getOriginalUrl())) {
        	    wv.setVisibility(View.GONE);
            }
            // Everything after "phone=" is dialled directly with ACTION_CALL. Failures, including
            // a missing call permission, are swallowed, and the WebView does not navigate.
            if (url.contains("makecall.php")) {
            	try
	        	{
						Pattern p = Pattern.compile("makecall\\.php\\?phone\\=(.*)");
						Matcher m = p.matcher(url);
						if (m.find()) 
						{
							Intent callIntent = new Intent(Intent.ACTION_CALL);
	            		    callIntent.setData(Uri.parse("tel:"+m.group(1)));
	            		    startActivity(callIntent);
						}
	        	} catch (Exception e)
	        	{
	        	}
            } else {
            	// Balance links play the tone and key 45, then still load normally through the
            	// final else below.
            	if (url.contains("balance.php")) {
    			    tg.startTone(ToneGenerator.TONE_CDMA_ALERT_INCALL_LITE);
    			    AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
					float curVolume= audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					float maxVolume= audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					float leftVolume = curVolume/maxVolume;
					float rightVolume = curVolume/maxVolume;
					int priority = 1;
					int no_loop = 0;
					float normal_playback_rate = 1f;
    			    soundPool.play(soundPoolMap.get(45), leftVolume, rightVolume, priority, no_loop, normal_playback_rate);
			   }
            	// Starts speech recognition instead of loading the page; the result returns
            	// through onActivityResult.
            	if (url.contains("listenspeech.php")) {
            		try
   		        	{
            			listenToSpeech();
   		        	} catch (Exception e) {}
            	}
            	else if (url.contains("navigator.php")) {
            		try
   		        	{
            			// With a fix, the destination coordinates are read from the URL. If no app
            			// handles the route action, the store listing opens instead. Either way
            			// index.php loads afterwards, even when the pattern does not match.
            			if (curLat != null && curLat != "" && curLat != "0" && curLong != null && curLong != "" && curLong != "0")
            			{
            				Pattern p = Pattern.compile("navigator\\.php\\?lat\\=(.*)&lng\\=(.*)");
							Matcher m = p.matcher(url);
							if (m.find()) 
							{
								Intent intent = new Intent(
				                        "ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
				                intent.setPackage("ru.yandex.yandexnavi");
				                List<ResolveInfo> activities = getPackageManager()
				                        .queryIntentActivities(intent, 0);
				                if (activities == null || activities.size() == 0) {
				                	intent = new Intent(Intent.ACTION_VIEW);
					                intent.setData(Uri
					                        .parse("market://details?id=ru.yandex.yandexnavi"));
				                } else {
					                intent.putExtra("lat_from", curLat);
					                intent.putExtra("lon_from", curLong);
					                intent.putExtra("lat_to", m.group(1));
					                intent.putExtra("lon_to", m.group(2));
				                }
				                startActivity(intent);
							}
            			}
            			else
            			{
            				// Координат нет - просто открываем страницу
            				view.loadUrl(url);
            				// Without a fix, the navigator page itself is loaded and the index
            				// redirect below is skipped.
            				return true;
            			}
            		} catch (Exception e) {}
		    		view.loadUrl(strServerUrl + "/driver/index.php");
            	}
                else  view.loadUrl(url);
            }
            return true;
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Replaces the failed page with a local notice that refreshes to index.php after 5
            // seconds, so the client retries every 5 s while offline.
            String myhtml = "<html><head><meta http-equiv='refresh' content='5;URL="+strServerUrl+"/driver/index.php' ></head><body><font color='red'><h1><center>Нет подключения к интернету!</center></h1></font></body></html>";
            view.loadDataWithBaseURL(null,myhtml,"text/html","utf-8",null);
          }
        @Override
        public void onPageFinished(WebView view, String url) {
        	// On every page finish, the page's inner HTML is sent to showHTML wrapped in a head
        	// tag. With a fix, the element with id tomap is also pointed at position.php with the
        	// current coordinates. The bridge call runs first, so a page without that element
        	// still reports its HTML.
        	if (curLat!=null && curLat.equals("")==false  && curLat.equals("0")==false && curLong!=null && curLong.equals("")==false  && curLong.equals("0")==false)
        	{
	        	view.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');"
	        			+ "document.getElementById('tomap').href='./position.php?lat=" + curLat + "&long=" + curLong + "';");
        	} else
        	{
        		view.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
        	}
        }
    }
}
