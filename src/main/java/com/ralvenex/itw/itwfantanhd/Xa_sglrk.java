/*
 * Shows a records screen: a web view sized on a 1280x720 design, with a drawn scene beneath it
 * that holds a background, a menu button and a back button. When the page is built, every stored
 * record is read from shared preferences and sent in the URL query with a digest key. When a page
 * finishes loading, rrN values in its URL query are written back to those preferences. onCreate
 * must create MessageHandler before MenuScene, because the scene takes a Messenger wrapping it.
 * The back button sends its id through that messenger, and the handler moves to Xa_sgl; the
 * options menu sends its choices to AppConfig helpers.
 */
package com.ralvenex.itw.itwfantanhd;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.Gravity;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.CommonResources;
import com.ralvenex.itw.commonlib.util.DebugLog;
import com.ralvenex.itw.commonlib.net.ServerApi;
import com.ralvenex.itw.commonlib.graphics.scene.BackButton;
import com.ralvenex.itw.commonlib.graphics.scene.ClickListener;
import com.ralvenex.itw.commonlib.graphics.scene.ImageLayer;
import com.ralvenex.itw.commonlib.graphics.scene.SceneBase;
import com.ralvenex.itw.commonlib.graphics.scene.TouchEvent;
import com.ralvenex.itw.commonlib.net.auth.SignatureSalt;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class Xa_sglrk extends Xa
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// These fields are set before super.onCreate, so anything that call reads already sees
		// this screen's values.
		menuEnabled = true;
		keepScreenOn = true;
		bannerEnabled = false;
		pageType = 4L;
		pageConfig = AppConfig.recordPageSetting;

		super.onCreate(savedInstanceState);

		// A gameId of 0 and a restored instance both return here. In those cases handler, sceneView
		// and the web view are never created, so any later use of them must allow for that.
		if (AppConfig.gameId == 0 || savedInstanceState != null)
		{
			return;
		}

		// The handler must exist before the scene is built: the messenger wraps it, and the menu
		// button's click posts to it.
		handler = new MessageHandler(this);
		Messenger messenger = new Messenger(handler);
		setupWebView();
		sceneView = new MenuScene(this, messenger);
		// setupWebView has already appended the web view, so inserting the scene at index 0 puts
		// it first among rootLayout's children, under the web view.
		rootLayout.addView(sceneView, 0);

		startScene();
	}

	/**
	 * Lays out and attaches the web view, installs a client that saves records reported by
	 * finished pages, then loads the records page with the stored records and a digest key in its
	 * query.
	 */
	private void setupWebView()
	{
		// Web view bounds are laid out on a 1280x720 design and scaled to the screen
		final int vx = (int) (100.0f * (AppConfig.screenWidth / 1280.0f));
		final int vy = (int) (120.0f * (AppConfig.screenHeight / 720.0f));
		final int vw = (int) (1080.0f * (AppConfig.screenWidth / 1280.0f));
		final int vh = (int) (485.0f * (AppConfig.screenHeight / 720.0f));
		// This order sets both which r slot each record is sent in and which rrN index writes it
		// back, so reordering it changes the mapping both ways.
		final String[] recordName = new String[]{"TotalWinPoint", "TotalLosePoint", "CWinRounds", "CLoseRounds", "TotalCoveredCardNum", "TotalCoveredSocre", "TotalExtraScore", "CompleteDragonTimes", "KillDragonTimes", "NoLeftTimes", "LastSevenTimes", "AllCoveredTimes", "PlayTime", "PlayCount", "Point", "LoginCount"};

		WebView webView = AppConfig.createWebView(this);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				// Only host-lookup and timeout failures swap the page for the noNetwork text; all
				// other codes get the default handling.
				switch (errorCode)
				{
					case ERROR_HOST_LOOKUP:
					case ERROR_TIMEOUT:
						view.loadDataWithBaseURL(null, getString(CommonResources.strings.noNetwork), "text/html", "UTF-8", null);
						break;
					default:
						super.onReceivedError(view, errorCode, description, failingUrl);
						break;
				}
			}

			// On newer platforms this overload is called instead; it sends main-frame failures
			// through the older one, so a single switch handles both.
			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
			{
				// an image or script of the page that fails leaves the page
				if (request.isForMainFrame())
					onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				// Only the text after the first '?' is read; a URL without one saves nothing.
				String[] segments = url.split("\\?", 2);

				if (segments.length > 1)
				{
					segments = segments[1].split("&", -1);

					int[] gameRecords = new int[recordName.length];
					boolean hasRecords = false;
					for (int i = 0; i < recordName.length; i++)
					{
						// -1 marks a record the page did not report, so only reported slots are
						// written below.
						gameRecords[i] = -1;
					}

					// The page reports records as rrN=value query parameters; rr0 resets all records
					for (int i = 0; i < segments.length; i++)
					{
						// Example: "rr1=12&rr3=5" sets gameRecords[1]=12 and gameRecords[3]=5,
						// with the rest left at -1.
						String[] recordKV = segments[i].split("=", 2);
						if (recordKV.length > 1 && recordKV[0].startsWith("rr"))
						{
							try
							{
								// N is used as a direct index into recordName, so rr1 writes
								// recordName[1], TotalLosePoint. A non-numeric index or value is
								// logged and the loop moves on to the next segment.
								int index = Integer.parseInt(recordKV[0].substring(2));
								if (index < recordName.length)
								{
									hasRecords = true;
									gameRecords[index] = Integer.parseInt(recordKV[1]);
									if (index == 0)
									{
										// Segments after rr0 are not parsed.
										break;
									}
								}
							}
							catch (Exception e)
							{
								DebugLog.log(e);
							}
						}
					}

					if (hasRecords)
					{
						try
						{
							SharedPreferences.Editor sEditor = Xa_sglrk.this.getSharedPreferences(AppConfig.prefsName, 0).edit();
							// A reset clears every record, including any parsed before rr0.
							// Example: "rr2=7&rr0=1" stores 0 for indexes 1 to 15, so the 7 is
							// dropped. An rr0 with a negative value does not reset.
							if (gameRecords[0] > -1)
							{
								for (int i = 1; i < recordName.length; i++)
								{
									// Index 0 itself is never stored, because both loops start at
									// 1.
									sEditor.putString("Record_" + recordName[i], AppConfig.encodeLong(0L));
								}
							}
							else
							{
								for (int i = 1; i < recordName.length; i++)
								{
									if (gameRecords[i] > -1)
									{
										sEditor.putString("Record_" + recordName[i], AppConfig.encodeLong(gameRecords[i]));
									}
								}
							}
							// apply() updates the in-memory preferences right away and writes them
							// to disk in the background.
							sEditor.apply();
						}
						catch (Exception e)
						{
							DebugLog.log(e);
						}
					}
				}
				super.onPageFinished(view, url);
			}
		});
		webView.setWebChromeClient(new WebChromeClient());

		// With START|TOP gravity, the margins put the view's top-left corner at (vx, vy).
		FrameLayout.LayoutParams wLP = new FrameLayout.LayoutParams(vw, vh, Gravity.START | Gravity.TOP);
		wLP.leftMargin = vx;
		wLP.topMargin = vy;

		webView.setLayoutParams(wLP);
		rootLayout.addView(webView);

		String query = "";
		String[] gameRecords = new String[recordName.length];
		try
		{
			SharedPreferences sharedPreferences = getSharedPreferences(AppConfig.prefsName, 0);
			if (sharedPreferences != null)
			{
				for (int i = 0, rLength = recordName.length; i < rLength; i++)
				{
					String key = recordName[i];
					if (!key.equals("Nickname"))
					{
						gameRecords[i] = String.valueOf(AppConfig.decodeLong(sharedPreferences.getString("Record_" + key, "")));
					}
				}
			}
			// The placeholders r1 to r16 are 1-based and gameRecords is 0-based, so r1 carries
			// TotalWinPoint. The format needs exactly one argument per recordName entry. If prefs
			// are null, the slots print as "null". If anything throws, query stays as
			// initialised.
			query = String.format(Locale.US, "ver=%s&r1=%s&r2=%s&r3=%s&r4=%s&r5=%s&r6=%s&r7=%s&r8=%s&r9=%s&r10=%s&r11=%s&r12=%s&r13=%s&r14=%s&r15=%s&r16=%s", AppConfig.appVersion, gameRecords[0], gameRecords[1], gameRecords[2], gameRecords[3], gameRecords[4], gameRecords[5], gameRecords[6], gameRecords[7], gameRecords[8], gameRecords[9], gameRecords[10], gameRecords[11], gameRecords[12], gameRecords[13], gameRecords[14], gameRecords[15]);
		}
		catch (Exception e)
		{
			DebugLog.log(e);
		}

		// The key covers query before &key and &name are appended, plus the SignatureSalt value,
		// so the nickname is outside it. The swaps below need the encoded string to be at least 5
		// characters.
		char[] digest = ServerApi.encode(String.format("%s%s", query, (new SignatureSalt()).get())).toCharArray();
		// Scramble the digest by swapping characters 1 <-> 3 and 2 <-> 4
		char tmp = digest[3];digest[3] = digest[1];digest[1] = tmp;
		tmp = digest[4];digest[4] = digest[2];digest[2] = tmp;
		// The nickname is appended after the digest is computed, so it is sent as given.
		query += String.format(Locale.US, "&key=%s&name=%s", new String(digest), AppConfig.nickname);

		// The scaled width and height go to buildWebUrl together with the query.
		webView.loadUrl(AppConfig.buildWebUrl(AppConfig.webServerUrl + AppConfig.recordPagePath, 0, vw, vh, query));
	}

	/**
	 * Scene laid out in a 1280x720 design space. The constructor builds it right away, and
	 * buildScene calls super.buildScene only after its layers and buttons are added.
	 */
	protected class MenuScene extends SceneLayer
	{
		public MenuScene(Xa activity, Messenger messenger)
		{
			super(activity, 1280, 720, messenger);
			buildScene();
		}

		@Override
		protected void buildScene()
		{
			rootLayer = new ImageLayer();
			ImageLayer Bg = new ImageLayer(AppConfig.backgroundAssets.loadBitmap("common.jpg", AppConfig.bitmapOptions));
			// The scale divides the design size by the outWidth and outHeight held in the shared
			// bitmapOptions, stretching the background over the full 1280x720.
			Bg.setScale(1280.0f / AppConfig.bitmapOptions.outWidth, 720.0f / AppConfig.bitmapOptions.outHeight, 0.0f, 0.0f);
			Bg.setOpaque(true);
			Bg.setPosition(0, 0);
			rootLayer.addChild(Bg);

			SceneBase menuBtn = new SceneBase(AppConfig.imageLoader.loadBitmap("menubtn.png", AppConfig.bitmapOptions), AppConfig.imageLoader.loadBitmap("menubtn2.png", AppConfig.bitmapOptions));
			// Anchor (0,1) at (0,720) pins the button's bottom-left corner to the bottom-left of
			// the scene; the back button uses (1,1) at (1280,720) for the bottom-right.
			menuBtn.setPosition(0, 720);
			menuBtn.setAnchor(0.0f, 1.0f);
			menuBtn.setId(900L);
			menuBtn.setClickListener(new ClickListener()
			{
				@Override
				public void onClick(TouchEvent touchEvent)
				{
					// Posting runs the sound and showMenu on the thread whose looper the handler
					// was created on in onCreate, instead of inside the scene's touch handling.
					Xa_sglrk.this.handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							AppConfig.playClickSound();
							Xa_sglrk.this.showMenu(true);
						}
					});

				}
			});

			// Layer 100 keeps the button above the background, which was added with no layer
			// argument.
			rootLayer.addChild(menuBtn, 100);
			registerButton(menuBtn);

			BackButton backBtn = new BackButton(AppConfig.imageLoader.loadBitmap("backbtn.png", AppConfig.bitmapOptions), AppConfig.imageLoader.loadBitmap("backbtn2.png", AppConfig.bitmapOptions));
			backBtn.setPosition(1280, 720);
			backBtn.setAnchor(1.0f, 1.0f);
			backBtn.setId(901L);
			backBtn.setClickListener(new ClickListener()
			{
				@Override
				public void onClick(TouchEvent touchEvent)
				{
					AppConfig.playClickSound();
					// Sends the event's id through the scene's messenger; MessageHandler treats
					// 901, the back button's id, as a return to Xa_sgl.
					MenuScene.this.sendMessage(touchEvent.getId());
				}
			});
			rootLayer.addChild(backBtn, 100);
			registerButton(backBtn);
			super.buildScene();
		}
	}

	@Override
	protected boolean buildMenu(ArrayList<MenuItem> menuList, int x, int y)
	{
		MenuItem menuItem;

		menuItem = new MenuItem();
		// The music item offers the opposite of the current state: with music on it shows the
		// "off" icon, title and id.
		if (AppConfig.musicEnabled)
		{
			menuItem.setIcon(AppConfig.imageLoader.loadBitmap("menu_musicoff.png", AppConfig.bitmapOptions));
			menuItem.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_musicoff2.png", AppConfig.bitmapOptions));
			menuItem.setTitle(getString(R.string.menu_txt_musicoff));
			menuItem.setId(R.id.menu_musicoff);
		}
		else
		{
			menuItem.setIcon(AppConfig.imageLoader.loadBitmap("menu_musicon.png", AppConfig.bitmapOptions));
			menuItem.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_musicon2.png", AppConfig.bitmapOptions));
			menuItem.setTitle(getString(R.string.menu_txt_musicon));
			menuItem.setId(R.id.menu_musicon);
		}
		menuList.add(menuItem);

		menuItem = new MenuItem();
		menuItem.setIcon(AppConfig.imageLoader.loadBitmap("menu_service.png", AppConfig.bitmapOptions));
		menuItem.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_service2.png", AppConfig.bitmapOptions));
		menuItem.setTitle(getString(R.string.menu_txt_service));
		menuItem.setId(R.id.menu_service);
		menuList.add(menuItem);

		menuItem = new MenuItem();
		menuItem.setIcon(AppConfig.imageLoader.loadBitmap("menu_notice.png", AppConfig.bitmapOptions));
		menuItem.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_notice2.png", AppConfig.bitmapOptions));
		menuItem.setTitle(getString(R.string.menu_txt_notice));
		menuItem.setId(R.id.menu_notice);
		menuList.add(menuItem);

		menuItem = new MenuItem();
		menuItem.setIcon(AppConfig.imageLoader.loadBitmap("menu_nickname.png", AppConfig.bitmapOptions));
		menuItem.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_nickname2.png", AppConfig.bitmapOptions));
		menuItem.setTitle(getString(R.string.menu_txt_changenick));
		menuItem.setId(R.id.menu_nickname);
		menuList.add(menuItem);

		menuItem = new MenuItem();
		menuItem.setIcon(AppConfig.imageLoader.loadBitmap("menu_exit.png", AppConfig.bitmapOptions));
		menuItem.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_exit2.png", AppConfig.bitmapOptions));
		menuItem.setTitle(getString(R.string.menu_txt_exit));
		menuItem.setId(R.id.menu_exit);
		menuList.add(menuItem);

		// The x and y passed in are not forwarded; super always gets 3 and 3.
		return super.buildMenu(menuList, 3, 3);
	}

	@Override
	public void onMenuItemSelected(MenuItem menuItem)
	{
		switch (menuItem.getId())
		{
			case R.id.menu_exit:
				AppConfig.confirmExit(this, Xr_n.class, Xa_b.class);
				break;
			case R.id.menu_language:
				AppConfig.showLanguageDialog(this);
				break;
			case R.id.menu_musicoff:
			case R.id.menu_musicon:
				AppConfig.toggleMusic(this);
				break;
			case R.id.menu_nickname:
				AppConfig.showNicknameDialog(this, false, null);
				break;
			case R.id.menu_service:
				AppConfig.openService(this, false);
				break;
			case R.id.menu_notice:
				// The current class is stored before the switch, so it is already set when Xa_n
				// starts.
				AppConfig.returnActivity = this.getClass();
				switchActivity(Xa_n.class);
				break;
		}
		// super runs after every case, including ids that match none of them.
		super.onMenuItemSelected(menuItem);
	}

	/**
	 * Static, and holds the activity only through a WeakReference, so queued messages do not keep
	 * a destroyed activity alive.
	 */
	static class MessageHandler extends Handler
	{
		private final WeakReference<Xa_sglrk> activityRef;

		MessageHandler(Xa_sglrk activity)
		{
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message message)
		{
			Xa_sglrk activity = activityRef.get();
			if (activity != null)
			{
				// 900 is the menu button, 901 the back button
				switch (message.what)
				{
					// A message with what 0 also returns to Xa_sgl.
					case 0:
					case 901:
						activity.switchActivity(Xa_sgl.class);
						return;
					case 900:
						activity.showMenu(true);
						return;
				}
			}
			// Reached for unmatched what values, and for every message once the activity has been
			// collected.
			super.handleMessage(message);
		}
	}
}
