/*
 * An Android screen that draws a 1280x720 scene with a swipeable pager of region icons, a menu
 * button and a back button. Scene and pager events arrive as numbered messages through one
 * Messenger to MainHandler: code 1001 calls startUpdate with the region id in arg1, 901 and 0
 * switch to Xa_m, and 900 opens the menu. startUpdate calls ServerApi.requestUpdate on a
 * background thread behind a progress dialog, then showUpdateResult picks a dialog or a screen
 * switch from the returned code. The updating flag and progressDialog field are shared between the
 * task's callbacks so that only one request runs at a time.
 */
package com.ralvenex.itw.itwfantanhd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.MotionEvent;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.util.DebugLog;
import com.ralvenex.itw.commonlib.net.ServerApi;
import com.ralvenex.itw.commonlib.update.UpdateResult;
import com.ralvenex.itw.commonlib.graphics.scene.BackButton;
import com.ralvenex.itw.commonlib.graphics.scene.ClickListener;
import com.ralvenex.itw.commonlib.graphics.scene.ImageLayer;
import com.ralvenex.itw.commonlib.graphics.scene.PagerLayer;
import com.ralvenex.itw.commonlib.graphics.scene.SceneBase;
import com.ralvenex.itw.commonlib.graphics.scene.TouchEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class Xa_mrl extends Xa {
	/**
	 * Wraps the MainHandler created in onCreate; the pager is given this same instance, so its
	 * messages land in MainHandler.
	 */
	private Messenger messenger;
	/**
	 * Set in startUpdate and cleared in onUpdateFinished, which runs on the UI thread after the
	 * request ends.
	 */
	private boolean updating = false;
	private ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so they are already set when the base class runs.
		menuEnabled = true;
		keepScreenOn = true;
		bannerEnabled = false;
		pageType = 1024L;
		pageConfig = AppConfig.menuPageConfig;

		super.onCreate(savedInstanceState);

		// The scene, handler and messenger are only created on a fresh start with a non-zero
		// gameId; a restart with saved state creates none of them here.
		if (AppConfig.gameId != 0) {
			if (savedInstanceState == null) {
				handler = new MainHandler(this);
				messenger = new Messenger(handler);

				sceneView = new MenuSceneView(this, messenger);
				// Index 0 places the scene view beneath every other child of rootLayout.
				rootLayout.addView(sceneView, 0);

				startScene();
			}
		}
	}
	
	private void startUpdate(final int regionId) {
		// A second request is ignored while this flag is set, until the first one has finished.
		if (!updating) {
			updating = true;

			final Xa_mrl activity = this;

			AsyncTask<Void, Void, UpdateResult> asyncTask = new AsyncTask<Void, Void, UpdateResult>() {
				@Override
				protected void onPreExecute() {
					try {
						// Indeterminate and not cancelable, so the user waits for onPostExecute; a
						// failure to show is only logged.
						progressDialog = ProgressDialog.show(activity, "", getString(R.string.progress_update), true, false);
					} catch (Exception e) {
						DebugLog.log(e);
					}
				}

				@Override
				protected UpdateResult doInBackground(Void... params) {
					UpdateResult ret = null;
					
					try {
						// Any exception turns into a null result, which showUpdateResult treats as
						// code 0 and reports as a failure.
						ret = ServerApi.requestUpdate(regionId);
					} catch (Exception e) {
						DebugLog.log(e);
						ret = null;
					}

					return ret;
				}

				@Override
				protected void onPostExecute(UpdateResult result) {
					// onPostExecute runs on the UI thread, so clearing the flag and dismissing the
					// dialog happen on the same thread that showed it.
					onUpdateFinished(result);
				}

				protected void onUpdateFinished(UpdateResult result) {
					updating = false;
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					
					showUpdateResult(result);
				}
			};

			asyncTask.execute();
		}
	}
	
	/**
	 * Chooses the outcome from result.code, with a null result counting as 0. A code of -1
	 * switches to Xa_w, 100 shows the success dialog, and anything else shows the failure dialog.
	 * Both dialogs lead to Xa_m when OK is pressed. A non-numeric code throws
	 * NumberFormatException from parseInt.
	 */
	private void showUpdateResult(UpdateResult result) {
		int ret = 0;
		if (result != null) {
			ret = Integer.parseInt(result.code);
		}
		if (ret == -1) {
			switchActivity(Xa_w.class);
		} else if (ret == 100) {
			// 更新成功
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(R.drawable.icon_happy);
				builder.setTitle(R.string.title_update);
				builder.setMessage(R.string.success_update);
				builder.setPositiveButton(R.string.alert_dlg_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppConfig.playClickSound();
						switchActivity(Xa_m.class);
					}
				});
				builder.show();
			} catch (Exception e) {
				DebugLog.log(e);
			}
		} else {
			// 更新失败
			String msg = null;
			// A non-empty server message is preferred. Otherwise the code is formatted into
			// error_update, so a null result shows 0 and a code of "503" shows 503.
			if (result != null && result.message.length() > 0) {
				msg = result.message;
			} else {
				msg = String.format(Locale.US, getString(R.string.error_update), ret);
			}

			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(R.drawable.icon_sad);
				builder.setTitle(R.string.title_update);
				builder.setMessage(msg);
				builder.setPositiveButton(R.string.alert_dlg_ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppConfig.playClickSound();
						switchActivity(Xa_m.class);
					}
				});
				builder.show();
			} catch (Exception e) {
				DebugLog.log(e);
			}
		}
	}


	/**
	 * Adds four items in a fixed order: the music toggle, service, notice and exit. The toggle
	 * shows "off" while music is enabled and "on" while it is not, and each variant carries its
	 * own id.
	 */
	@Override
	protected boolean buildMenu(ArrayList<MenuItem> items, int gridCols, int gridRows) {
		// build menu items
		MenuItem item = new MenuItem();
		if (AppConfig.musicEnabled) {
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
		items.add(item);
		
		item = new MenuItem();
		item.setIcon(AppConfig.imageLoader.loadBitmap("menu_service.png", AppConfig.bitmapOptions));
		item.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_service2.png", AppConfig.bitmapOptions));
		item.setTitle(getString(R.string.menu_txt_service));
		item.setId(R.id.menu_service);
		items.add(item);
		
		item = new MenuItem();
		item.setIcon(AppConfig.imageLoader.loadBitmap("menu_notice.png", AppConfig.bitmapOptions));
		item.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_notice2.png", AppConfig.bitmapOptions));
		item.setTitle(getString(R.string.menu_txt_notice));
		item.setId(R.id.menu_notice);
		items.add(item);
		
		item = new MenuItem();
		item.setIcon(AppConfig.imageLoader.loadBitmap("menu_exit.png", AppConfig.bitmapOptions));
		item.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_exit2.png", AppConfig.bitmapOptions));
		item.setTitle(getString(R.string.menu_txt_exit));
		item.setId(R.id.menu_exit);
		items.add(item);

		// The gridCols and gridRows arguments are ignored and a 5x5 grid is always requested.
		return super.buildMenu(items, 5, 5);
	}

	@Override
	public void onMenuItemSelected(MenuItem item) {
		switch (item.getId()) {
		case R.id.menu_language:
			AppConfig.showLanguageDialog(this);
			break;
		case R.id.menu_service:
			AppConfig.openService(this, false);
			break;
		case R.id.menu_notice:
			AppConfig.returnActivity = this.getClass();
			switchActivity(Xa_n.class);
			break;
		case R.id.menu_exit:
			AppConfig.confirmExit(this, Xr_n.class, Xa_b.class);
			break;
		// Both music ids toggle. Which one exists depends on AppConfig.musicEnabled when the menu
		// was built.
		case R.id.menu_musicon:
		case R.id.menu_musicoff:
			AppConfig.toggleMusic(this);
			break;
		default:
			break;
		}

		// Runs for every id, including the ones already handled above.
		super.onMenuItemSelected(item);
	}


	/**
	 * Scene layer drawn at a 1280x720 design size. Touches are converted to scene coordinates and
	 * passed to the pager, and the pager is advanced and drawn on each draw call.
	 */
	protected class MenuSceneView extends SceneLayer {
		private Sprite infoBg = null;
		private PagerLayer pager = null;
		private Bitmap indexNormal = null;
		private Bitmap indexCurrent = null;

		public MenuSceneView(Xa activity, Messenger messenger) {
			super(activity, 1280, 720, messenger);
			synchronized (sceneView) {
				buildScene();
			}
		}

		@Override
		public void draw(Canvas gc) {
			// Advancing before drawing moves any running scroll forward one step per frame.
			pager.advance();
			pager.draw(gc, viewWidth, viewHeight);
		}

		@Override
		public void release() {
			// The bitmaps are set to null after recycling so a second release call skips them.
			synchronized(sceneView) {
				pager.release();
				
				if (indexNormal != null) {
					indexNormal.recycle(); indexNormal = null;
				}
				if (indexCurrent != null) {
					indexCurrent.recycle(); indexCurrent = null;
				}
			}
			super.release();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			synchronized(sceneView) {
				// View pixels must be mapped into the 1280x720 scene space before the pager can
				// hit-test them.
				Point pt = toScenePoint(event.getX(), event.getY());
				pager.handleTouch(pt.x, pt.y, event.getAction());
			}
			return super.onTouchEvent(event);
		}

		@Override
		protected void buildScene() {
			rootLayer = new ImageLayer();

			ImageLayer bg = new ImageLayer(AppConfig.backgroundAssets.loadBitmap("common.jpg", AppConfig.bitmapOptions));
			// Stretches the image to exactly fill the scene; for example, a 640x360 image gets a
			// scale of 2.0 on each axis.
			bg.setScale(1280.0F / AppConfig.bitmapOptions.outWidth,
					720.0F / AppConfig.bitmapOptions.outHeight, 0, 0);
			bg.setOpaque(true);
			bg.setPosition(0, 0);
			rootLayer.addChild(bg);

			infoBg = new Sprite(AppConfig.imageLoader.loadBitmap("infobg.png", AppConfig.bitmapOptions));
			infoBg.update();
			rootLayer.addChild(infoBg);
			
			// Menu
			SceneBase btnMenu = new SceneBase(
					AppConfig.imageLoader.loadBitmap("menubtn.png", AppConfig.bitmapOptions),
					AppConfig.imageLoader.loadBitmap("menubtn2.png", AppConfig.bitmapOptions));
			// Anchor (0,1) pins the button's bottom-left corner to (0,720), the scene's
			// bottom-left. The back button below uses anchor (1,1) at (1280,720) for the
			// bottom-right.
			btnMenu.setPosition(0, 720);
			btnMenu.setAnchor(0, 1);
			btnMenu.setId(900L);
			btnMenu.setClickListener(new ClickListener() {
				
				@Override
				public void onClick(TouchEvent e) {
					// The click is posted to the handler created in onCreate, so showMenu runs
					// there rather than inside touch dispatch.
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							AppConfig.playClickSound();
							showMenu(true);
						}
					});
				}
			});
			rootLayer.addChild(btnMenu, 100);
			registerButton(btnMenu);
			
			// Back
			BackButton btnBack = new BackButton(
					AppConfig.imageLoader.loadBitmap("backbtn.png", AppConfig.bitmapOptions),
					AppConfig.imageLoader.loadBitmap("backbtn2.png", AppConfig.bitmapOptions)
					);
			btnBack.setPosition(1280, 720);
			btnBack.setAnchor(1,1);
			btnBack.setId(901L);
			btnBack.setClickListener(
					new ClickListener() {
						
						@Override
						public void onClick(TouchEvent e) {
							AppConfig.playClickSound();
							// 901 is the code that MainHandler maps to switching to Xa_m.
							sendMessage(901);
						}
					}
					);
			rootLayer.addChild(btnBack, 100);
			registerButton(btnBack);
			
			indexNormal = AppConfig.imageLoader.loadBitmap("slidableviewindexnormal.png", AppConfig.bitmapOptions);
			indexCurrent = AppConfig.imageLoader.loadBitmap("slidableviewindexcurrent.png", AppConfig.bitmapOptions);
			// Given the activity's messenger and code 1001, which MainHandler turns into
			// startUpdate(msg.arg1).
			pager = new PagerLayer(1280, 720,
					Xa_mrl.this.messenger, 1001);
			// bitmapOptions now describes indexCurrent, the last bitmap loaded, so the index rect
			// takes that image's size.
			pager.configure(indexNormal, indexCurrent,
					new Rect(0, 0, AppConfig.bitmapOptions.outWidth, AppConfig.bitmapOptions.outHeight),
					1, 580);
			pager.setScrollDuration(400);
			pager.setSpacing(0.5f);

			// region id of pages
			int[] regionIds = new int[] {1, 2, 10, 4, 5, 6, 7, 8, 9};
			
			// One Rect is reused for every page. left and top stay 0, and right and bottom are set
			// to each icon's decoded size.
			Rect rc = new Rect();
			
			// the current region gets no page
			for (int i = 0; i < regionIds.length; ++i) {
				// For example, if currentRegion is 2, eight pages are added: 1, 10, 4, 5, 6, 7, 8
				// and 9.
				if (AppConfig.currentRegion != regionIds[i]) {
					Bitmap bm = AppConfig.imageLoader.loadBitmap(String.format(Locale.US, "r%d_icon.png", regionIds[i]),
							AppConfig.bitmapOptions);
					rc.right = AppConfig.bitmapOptions.outWidth;
					rc.bottom = AppConfig.bitmapOptions.outHeight;
					PagerLayer.Page pg = new PagerLayer.Page();
					pg.setId(regionIds[i]);
					pg.setImage(bm, rc);
					pager.addPage(pg);
				}
			}
			
			// The banner occupies the band from y 110 to y 625 across the full width.
			AppConfig.addBanner(rootLayer, AppConfig.bannerItems, 8, new Rect(0, 110,
					1280,
					625), null);
			
			// Called last so the base class sees rootLayer with every child already attached.
			super.buildScene();
		}

	}

	/**
	 * Holds the activity only weakly, so queued messages do not keep it alive; once it is
	 * collected, every message falls through to super.
	 */
	static class MainHandler extends Handler {
		private final WeakReference<Xa_mrl> activityRef;

		MainHandler(Xa_mrl activity) {
			activityRef = new WeakReference<Xa_mrl>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Xa_mrl activity = activityRef.get();
			if (activity != null) {
				switch (msg.what) {
				// arg1 carries the region id of the selected page.
				case 1001:
					activity.startUpdate(msg.arg1);
					return;
				case 901:
					activity.switchActivity(Xa_m.class);
					return;
				case 900:
					activity.showMenu(true);
					return;
				// Code 0 takes the same path as the back button.
				case 0:
					activity.switchActivity(Xa_m.class);
					return;
				default:
					break;
				}
			}
			// Reached only for unknown codes or when the activity is gone.
			super.handleMessage(msg);
		}
	}

}
