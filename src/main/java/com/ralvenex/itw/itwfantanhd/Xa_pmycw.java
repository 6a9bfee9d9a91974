/*
 * Shows a grid of twelve purchase buttons in a fixed 1280×720 scene and turns each tap into a web
 * payment for a set number of units. Grid and back buttons send their ids as message codes through
 * replyMessenger to AmountHandler, which calls back into the activity on its looper thread:
 * 1001–1012 start a payment, 0 and 901 run refreshBalance(true), 900 opens the menu and 1100
 * reports success. selectedAmount, initialBalance and checkPending are shared by startPayment,
 * refreshBalance and onPaymentSuccess, and the balance check runs as a background task that
 * reports back as code 1100.
 */
package com.ralvenex.itw.itwfantanhd;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.net.ServerApi;
import com.ralvenex.itw.commonlib.server.AccountInfo;
import com.ralvenex.itw.commonlib.graphics.scene.BackButton;
import com.ralvenex.itw.commonlib.graphics.scene.ClickListener;
import com.ralvenex.itw.commonlib.graphics.scene.ImageLayer;
import com.ralvenex.itw.commonlib.graphics.scene.SceneBase;
import com.ralvenex.itw.commonlib.graphics.scene.TouchEvent;
import com.ralvenex.itw.commonlib.util.DebugLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class Xa_pmycw extends Xa {

	/**
	 * Wraps the AmountHandler built in onCreate; it is handed to the scene layer and used by
	 * startPayment and the balance task to post codes, and stays null unless onCreate ran with a
	 * nonzero gameId.
	 */
	private Messenger replyMessenger = null;

	/**
	 * Units of the chosen package, 1 to 100, set by startPayment; 0 means no valid choice. The
	 * balance task raises it to the server balance when that is larger.
	 */
	private int selectedAmount = 0;

	/**
	 * Baseline balance: a fetched balance counts as new only when it exceeds this, and
	 * onPaymentSuccess subtracts it to show how much was added.
	 */
	private int initialBalance = 0;

	/**
	 * When true, the next refreshBalance call fetches the account and clears the flag, so each
	 * setting of the flag yields one fetch.
	 */
	private boolean checkPending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		menuEnabled = true;
		keepScreenOn = true;
		bannerEnabled = false;
		pageType = 524288L;

		super.onCreate(savedInstanceState);

		// Only a fresh start with a nonzero gameId builds the scene; when the activity is
		// recreated from saved state, none of handler, replyMessenger or sceneView is assigned
		// here.
		if (AppConfig.gameId!=0 && savedInstanceState==null) {

			// The handler must exist before the messenger that wraps it, and that messenger before
			// the scene layer that receives it.
			handler = new AmountHandler(this);

			replyMessenger = new Messenger(handler);

			// Create scene layer
			sceneView = new AmountGridLayer(this, replyMessenger);
			sceneView.setId(R.id.MYCARDVIEW);

			// Index 0 puts the scene first among rootLayout's children, so views added later draw
			// over it.
			rootLayout.addView(sceneView, 0);

			// Initialize content layout
			startScene();

		}

	}


	/**
	 * Forwards each posted code to the activity on the thread of the looper it was created on. It
	 * holds the activity weakly, so a message arriving after the activity is gone falls through to
	 * Handler's default handling.
	 */
	static class AmountHandler extends Handler {

		private final WeakReference<Xa_pmycw> activityRef;

		AmountHandler(Xa_pmycw activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			Xa_pmycw activity = activityRef.get();

			if(activity!=null) {

				switch (msg.what) {

					case 0:
					case 901:

						activity.refreshBalance(true);

						return;


					case 900:

						activity.showMenu(true);

						return;


					// The grid codes are 1001 plus the button index set in buildScene, so button 0
					// sends 1001 and button 11 sends 1012.
					case 1001:
					case 1002:
					case 1003:
					case 1004:
					case 1005:
					case 1006:
					case 1007:
					case 1008:
					case 1009:
					case 1010:
					case 1011:
					case 1012:

						activity.startPayment(msg.what);

						return;


					// Posted by the balance task once a balance above initialBalance has been
					// seen.
					case 1100:

						activity.onPaymentSuccess();

						return;


					default:
						break;
				}
			}

			super.handleMessage(msg);
		}
	}


	/**
	 * Maps a grid code to its package; in every case the cost is 50 times the units, e.g. 1009
	 * gives 23 units at 1150. selectedAmount is reset first, so a code outside 1001–1012 leaves it
	 * at 0 and takes the back path.
	 */
	private void startPayment(int msg_id) {

		selectedAmount = 0;

		int cost = 50;

		switch(msg_id) {

			case 1001:

				cost = 50;
				selectedAmount = 1;

				break;


			case 1002:

				cost = 150;
				selectedAmount = 3;

				break;


			case 1003:

				cost = 300;
				selectedAmount = 6;

				break;


			case 1004:

				cost = 350;
				selectedAmount = 7;

				break;


			case 1005:

				cost = 400;
				selectedAmount = 8;

				break;


			case 1006:

				cost = 450;
				selectedAmount = 9;

				break;


			case 1007:

				cost = 500;
				selectedAmount = 10;

				break;


			case 1008:

				cost = 1000;
				selectedAmount = 20;

				break;


			case 1009:

				cost = 1150;
				selectedAmount = 23;

				break;


			case 1010:

				cost = 2000;
				selectedAmount = 40;

				break;


			case 1011:

				cost = 3000;
				selectedAmount = 60;

				break;


			case 1012:

				cost = 5000;
				selectedAmount = 100;

				break;


		}

		// Code 901 goes through the handler to refreshBalance(true), the same route the back
		// button takes.
		if(selectedAmount==0) {

			// Unknown amount: go back
			DebugLog.sendMessage(replyMessenger, 901, 0, 0);

		} else {

			// Start web payment

			Intent intent = new Intent(getBaseContext(), Xa_pmyw.class);

			// The cost travels as a string extra; Xa_pmyw parses it back and appends it to the
			// payment URL.
			intent.putExtra("Cost", String.valueOf(cost));

			startActivity(intent);

			// Finishing means this grid is not left underneath the payment page.
			finish();

		}


	}


	/**
	 * The toast shows the units gained and the new total; e.g. initialBalance 5, 10 units chosen
	 * and a fetched balance of 15 make selectedAmount 15, so the message gets 10 and 15.
	 */
	protected void onPaymentSuccess() {

		AppConfig.showToast(this, String.format(Locale.US, getString(R.string.checkout_success), selectedAmount - initialBalance, selectedAmount));

		switchActivity(Xa_c.class);

	}


	/**
	 * Returns true only when a server fetch was started. After a fetch, a balance above
	 * initialBalance posts 1100 and anything else, including a failed fetch that yields null,
	 * moves to openNextScreen when next is true; without a fetch, next alone decides whether to
	 * move on.
	 */
	protected boolean refreshBalance(boolean next) {

		boolean ret = false;

		if(checkPending) {

			ret = true;
			// Cleared before the task starts, so a second call while the fetch runs does not start
			// another.
			checkPending = false;

			(new AsyncTask<Void, Void, AccountInfo>() {

				@SafeVarargs
				@Override
				protected final AccountInfo doInBackground(Void... param) {

					AccountInfo info = null;

					try {
						// Runs off the main thread; any exception is logged and becomes a null
						// result, which the post-execute step treats as no change.
						info = ServerApi.fetchAccountInfo();
					} catch (Exception e) {
						DebugLog.log(e);
					}

					return info;

				}


				@Override
				protected void onPostExecute(AccountInfo result) {

					// onPostExecute runs on the main thread, so these field reads and writes do
					// not race with the handler.
					if(result==null || result.balance<=initialBalance) {

						// No update

						if(next) {

							openNextScreen();

						}


					} else {

						// Keeps the larger of the chosen units and the server balance, so the
						// total shown is at least what the server reports.
						if(result.balance>selectedAmount) {

							selectedAmount = result.balance;

						}


						// Success goes through the messenger, so onPaymentSuccess runs from
						// AmountHandler like every other action.
						DebugLog.sendMessage(replyMessenger, 1100, 0, 0);

					}


				}


			}

			).execute();

		} else if(next) {

			openNextScreen();

		}

		return ret;

	}


	private void openNextScreen() {

		// Any one of the three conditions leads to Xa_py; only a guest login with neither an
		// account nor a linked account goes to Xa_s.
		if(AppConfig.hasAccount || AppConfig.accountLinked || !AppConfig.guestLogin) {
			switchActivity(Xa_py.class);
		} else {
			switchActivity(Xa_s.class);
		}

	}


	@Override
	protected void onResume() {

		// Each return to this screen settles a pending check without leaving the grid.
		refreshBalance(false);

		super.onResume();

	}


	/**
	 * The grid is always built at 5 by 5, whatever columns and rows were passed in.
	 */
	@Override
	protected boolean buildMenu(ArrayList<MenuItem> menuItems, int columns, int rows) {

		// Prepare menu list
		MenuItem item = new MenuItem();
		// The music entry offers the opposite of the current state; both of its ids lead to the
		// same toggle.
		if(AppConfig.musicEnabled) {
			item.setIcon(AppConfig.imageLoader.loadBitmap("menu_musicoff.png", AppConfig.bitmapOptions));
			item.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_musicoff2.png", AppConfig.bitmapOptions));
			item.setTitle(getString(R.string.menu_txt_musicoff));
			item.setId(R.id.menu_musicoff);

		} else {
			item.setIcon(AppConfig.imageLoader.loadBitmap("menu_musicon.png", AppConfig.bitmapOptions));
			item.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_musicon2.png", AppConfig.bitmapOptions));
			item.setTitle(getString(R.string.menu_txt_musicon));
			item.setId(R.id.menu_musicon);
		}
		menuItems.add(item);

		item = new MenuItem();
		item.setIcon(AppConfig.imageLoader.loadBitmap("menu_service.png", AppConfig.bitmapOptions));
		item.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_service2.png", AppConfig.bitmapOptions));
		item.setTitle(getString(R.string.menu_txt_service));
		item.setId(R.id.menu_service);
		menuItems.add(item);

		item = new MenuItem();
		item.setIcon(AppConfig.imageLoader.loadBitmap("menu_language.png", AppConfig.bitmapOptions));
		item.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_language2.png", AppConfig.bitmapOptions));
		item.setTitle(getString(R.string.menu_txt_language));
		item.setId(R.id.menu_language);
		menuItems.add(item);

		item = new MenuItem();
		item.setIcon(AppConfig.imageLoader.loadBitmap("menu_notice.png", AppConfig.bitmapOptions));
		item.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_notice2.png", AppConfig.bitmapOptions));
		item.setTitle(getString(R.string.menu_txt_notice));
		item.setId(R.id.menu_notice);
		menuItems.add(item);

		item = new MenuItem();
		item.setIcon(AppConfig.imageLoader.loadBitmap("menu_exit.png", AppConfig.bitmapOptions));
		item.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_exit2.png", AppConfig.bitmapOptions));
		item.setTitle(getString(R.string.menu_txt_exit));
		item.setId(R.id.menu_exit);
		menuItems.add(item);

		return super.buildMenu(menuItems, 5, 5);

	}


	@Override
	public void onMenuItemSelected(MenuItem item) {

		switch (item.getId()) {

			case R.id.menu_musicon:
			case R.id.menu_musicoff:

				AppConfig.toggleMusic(this);

				break;

			case R.id.menu_service:

				AppConfig.openService(this, false);

				break;

			case R.id.menu_notice: //公告訊息

				AppConfig.returnActivity = this.getClass();
				switchActivity(Xa_n.class);

				break;

			case R.id.menu_language: //語言

				AppConfig.showLanguageDialog(this);

				break;

			case R.id.menu_exit: //結束遊戲

				AppConfig.confirmExit(this, Xr_n.class, Xa_b.class);

				break;

		}

		super.onMenuItemSelected(item);

	}


	/**
	 * Grid scene laid out in a 1280×720 design space; each button's id is also the code it reports
	 * when tapped.
	 */
	protected class AmountGridLayer extends SceneLayer {

		private Sprite infoBg = null;


		// Constructor
		public AmountGridLayer(Xa activity, Messenger messenger) {

			super(activity, 1280, 720, messenger);

			// The scene is built while holding sceneView's monitor, so it does not interleave
			// with other code locking that object.
			synchronized(sceneView) {

				buildScene();

			}

		}


		@Override
		protected void buildScene() {

			ClickListener cl = null;

			rootLayer = new ImageLayer();

			// Background
			ImageLayer bg = new ImageLayer(AppConfig.backgroundAssets.loadBitmap("common.jpg", AppConfig.bitmapOptions));
			// Scales the background from the size the loader just reported to exactly 1280×720;
			// e.g. a 640×360 image gets 2.0 on both axes. No other bitmap may be loaded between
			// these two lines, or the options would hold the wrong size.
			bg.setScale(1280.0F / (float)AppConfig.bitmapOptions.outWidth, 720.0F / (float)AppConfig.bitmapOptions.outHeight, 0, 0);
			bg.setOpaque(true);
			bg.setPosition(0, 0);
			rootLayer.addChild(bg);


			// Info bg
			infoBg = new Sprite(AppConfig.imageLoader.loadBitmap("infobg.png", AppConfig.bitmapOptions));
			infoBg.update();
			rootLayer.addChild(infoBg);


			// Buttons

			Point[] pos = {
					new Point(156, 204),
					new Point(395, 204),
					new Point(640, 204),
					new Point(882, 204),
					new Point(156, 336),
					new Point(395, 336),
					new Point(640, 336),
					new Point(882, 336),
					new Point(156, 468),
					new Point(395, 468),
					new Point(640, 468),
					new Point(882, 468),
			};

			// pos and resList are matched by index: four columns at x 156, 395, 640 and 882 and
			// three rows at y 204, 336 and 468, each button anchored at its top-left.
			String[][] resList = {
					{"payment_mycard1btn.png", "payment_mycard1btn2.png"},
					{"payment_mycard2btn.png", "payment_mycard2btn2.png"},
					{"payment_mycard3btn.png", "payment_mycard3btn2.png"},
					{"payment_mycard4btn.png", "payment_mycard4btn2.png"},
					{"payment_mycard5btn.png", "payment_mycard5btn2.png"},
					{"payment_mycard6btn.png", "payment_mycard6btn2.png"},
					{"payment_mycard7btn.png", "payment_mycard7btn2.png"},
					{"payment_mycard8btn.png", "payment_mycard8btn2.png"},
					{"payment_mycard9btn.png", "payment_mycard9btn2.png"},
					{"payment_mycard10btn.png", "payment_mycard10btn2.png"},
					{"payment_mycard11btn.png", "payment_mycard11btn2.png"},
					{"payment_mycard12btn.png", "payment_mycard12btn2.png"}
			};


			for(int i=0; i<12; i++) {

				SceneBase b = new SceneBase(AppConfig.buttonImages.loadBitmap(resList[i][0], AppConfig.bitmapOptions), AppConfig.buttonImages.loadBitmap(resList[i][1], AppConfig.bitmapOptions));
				b.setPosition(pos[i].x, pos[i].y);
				b.setAnchor(0.0F, 0.0F);
				// The id doubles as the message code, so AmountHandler's 1001–1012 cases line up
				// with this loop.
				b.setId(1001 + i);
				cl = new ClickListener() {
					@Override
					public void onClick(TouchEvent e) {
						AppConfig.playClickSound();
						// Sends the tapped button's own id, so one listener body serves every
						// button.
						AmountGridLayer.this.sendMessage(e.getId());
					}
				};
				b.setClickListener(cl);
				rootLayer.addChild(b, 100);
				registerButton(b);

			}


			// Menu Button
			SceneBase sb = new SceneBase(AppConfig.imageLoader.loadBitmap("menubtn.png", AppConfig.bitmapOptions), AppConfig.imageLoader.loadBitmap("menubtn2.png", AppConfig.bitmapOptions));
			// Anchor (0, 1) at (0, 720) pins the button's bottom-left corner to the scene's
			// bottom-left.
			sb.setPosition(0, 720);
			sb.setAnchor(0.0F, 1.0F);
			sb.setId(900L);
			cl = new ClickListener() {

				@Override
				public void onClick(TouchEvent e) {

					// The listener posts to the activity's handler and calls showMenu itself
					// instead of sending its id 900.
					Xa_pmycw.this.handler.post(new Runnable() {

						@Override
						public void run() {
							AppConfig.playClickSound();
							Xa_pmycw.this.showMenu(true);
						}

					});

				}

			};
			sb.setClickListener(cl);
			rootLayer.addChild(sb, 100);
			registerButton(sb);


			// Back Button
			BackButton bvr = new BackButton(AppConfig.imageLoader.loadBitmap("backbtn.png", AppConfig.bitmapOptions), AppConfig.imageLoader.loadBitmap("backbtn2.png", AppConfig.bitmapOptions));
			// Anchor (1, 1) at (1280, 720) pins the button's bottom-right corner to the scene's
			// bottom-right.
			bvr.setPosition(1280, 720);
			bvr.setAnchor(1.0F, 1.0F);
			bvr.setId(901L);
			bvr.setClickListener(new ClickListener() {
				@Override
				public void onClick(TouchEvent se) {
					AppConfig.playClickSound();
					// 901 leads to refreshBalance(true), which ends on the next screen once any
					// pending check is settled.
					AmountGridLayer.this.sendMessage(901);
				}
			});
			rootLayer.addChild(bvr, 100);
			registerButton(bvr);


			// Banners get the band from y 110 to 625 across the full width.
			AppConfig.addBanner(rootLayer, AppConfig.bannerItems, 8,
					new Rect(0, 110, 1280, 625), null);


			super.buildScene();

		}


	}


}
