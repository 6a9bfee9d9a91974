/*
 * Shows a paged server picker, fetches the server list in the background and starts a connection
 * to the server the user picks. onCreate builds a ServerHandler, a Messenger over it and a
 * ServerSelectView, then requests the list; handleServerInfo either leaves for Xa_w or fills the
 * pager through loadServers. Pager picks and button taps come back as messages to ServerHandler,
 * which calls connectToServer with the picked server id. That method copies the entry into
 * AppConfig's selected fields and connects off the UI thread; on failure it queues showLoginError,
 * which turns AppConfig.loginErrorCode or GameState.errorMessage into a dialog. loginInProgress,
 * busy and progressDialog are shared by all of these steps and decide whether a new pick is
 * accepted.
 */
package com.ralvenex.itw.itwfantanhd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ralvenex.itw.game.GameState;
import com.ralvenex.itw.callback.ConnectionListener;
import com.ralvenex.itw.callback.LoginCallback;
import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.util.DebugLog;
import com.ralvenex.itw.commonlib.util.ResourcePack;
import com.ralvenex.itw.commonlib.net.ServerApi;
import com.ralvenex.itw.commonlib.net.ServerResponse;
import com.ralvenex.itw.commonlib.graphics.scene.LayoutRect;
import com.ralvenex.itw.commonlib.graphics.scene.BackButton;
import com.ralvenex.itw.commonlib.graphics.scene.ClickListener;
import com.ralvenex.itw.commonlib.graphics.scene.ImageLayer;
import com.ralvenex.itw.commonlib.graphics.scene.ItemLayer;
import com.ralvenex.itw.commonlib.graphics.scene.SceneBase;
import com.ralvenex.itw.commonlib.graphics.scene.PagerLayer;
import com.ralvenex.itw.commonlib.graphics.scene.TextLayer;
import com.ralvenex.itw.commonlib.graphics.scene.TouchEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class Xa_svr extends Xa implements LoginCallback,
		ConnectionListener {
	/**
	 * Passed to AppConfig.showDialog at the end of onCreate.
	 */
	private static final int REQUEST_LOGIN = 9;

	private Messenger messenger;

	/**
	 * Together with progressDialog being null, this flag lets connectToServer run. It is cleared
	 * on an unknown id, a full server, a cancelled dialog, a failed connect and in
	 * resetLoginState.
	 */
	private boolean loginInProgress = false;
	private ProgressDialog progressDialog = null;

	/**
	 * Opened over "server.pkg" in buildScene. loadServers reads server icons from it, so
	 * buildScene must have run first, which the view's constructor ensures.
	 */
	private ResourcePack resourcePack = null;

	/**
	 * Set when a connection attempt starts. resetLoginState, a failed connect and both branches of
	 * showLoginError clear it.
	 */
	public boolean busy = false;
	/**
	 * A single shared instance, so scheduleLoginError and the failed-connect path both queue this
	 * same runnable on handler.
	 */
	private Runnable loginErrorRunnable = new Runnable() {
		@Override
		public void run() {
			showLoginError();
		}
	};

	@Override
	public void scheduleLoginError() {
		// The error dialog appears 300 ms later on the handler's thread rather than inside the
		// caller.
		handler.postDelayed(loginErrorRunnable, 300);
	}

	@Override
	public void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void openLoginScreen() {
		switchActivity(Xa_lb.class);
	}

	@Override
	public void resetLoginState() {
		// Dismissing the dialog and clearing loginInProgress reopens the guard in connectToServer,
		// so the next pick is accepted.
		dismissProgressDialog();
		if (busy) {
			busy = false;
		}
		loginInProgress = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These base-class fields are set before super.onCreate so they are already in place while
		// it runs.
		menuEnabled = true;
		keepScreenOn = true;
		bannerEnabled = false;
		pageType = 32;
		super.onCreate(savedInstanceState);
		// Views, handler and messenger are built only on a fresh start with a non-zero game id. A
		// recreated activity skips all of this.
		if (AppConfig.gameId != 0
				&& savedInstanceState == null) {
			GameState.errorMessage = "";
			GameState.activity = this;
			handler = new ServerHandler(this);
			messenger = new Messenger(handler);
			sceneView = new ServerSelectView(this, messenger);
			rootLayout.addView(sceneView, 0);
			startScene();
			// Captured as a final local so the anonymous task can use it as the dialog's context.
			final Xa activity = this;
			new AsyncTask<Void, Void, ServerResponse>() {
				@Override
				protected void onPreExecute() {
					try {
						// The dialog is indeterminate and cannot be cancelled (the last argument
						// is false). A failure to show it is only logged.
						progressDialog = ProgressDialog.show(activity, "",
								getString(R.string.progress_update), true,
								false);
					} catch (Exception e) {
						DebugLog.log(e);
					}
				};

				@Override
				protected ServerResponse doInBackground(Void... params) {
					ServerResponse response = null;
					try {
						// Any exception is logged and null is returned. handleServerInfo reads
						// null as code 0, which matches neither of its branches, so the screen
						// stays as it is.
						response = ServerApi.requestServerList();
					} catch (Exception e) {
						DebugLog.log(e);
					}
					return response;
				};

				@Override
				protected void onPostExecute(ServerResponse response) {
					// onPostExecute runs on the UI thread, so it can dismiss the dialog and touch
					// sceneView here.
					hideProgress();
					handleServerInfo(response);
				};
			}.execute();
			// execute does not block, so this dialog opens while the list request is still
			// pending.
			AppConfig.showDialog(this, REQUEST_LOGIN);
		}
	}

	private void hideProgress() {
		// Nulling the field matters: connectToServer refuses to start while progressDialog is
		// non-null.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void handleServerInfo(ServerResponse resp) {
		int code = 0;
		if (resp != null) {
			code = Integer.parseInt(resp.code);
		}
		// -1 leaves for Xa_w and 100 means the list is ready. Any other code, including 0 from a
		// null response, changes nothing.
		if (code == -1) {
			switchActivity(Xa_w.class);
		} else if (code == 100) {
			// fall back to a default server when the list is empty
			if (AppConfig.serverList.size() == 0) {
				// With currentCount 0 and maxCount 100, the default entry is never treated as full
				// and shows the lowest usage label. Its id of 1 is what a pager pick must carry to
				// reach it. Its iconNumber of 53 makes loadServers ask for "52.png" first.
				AppConfig.ServerEntry sv = new AppConfig.ServerEntry();
				sv.name = getString(R.string.server_default);
				sv.host = AppConfig.defaultHost;
				sv.port = 2104;
				sv.zone = 0;
				sv.currentCount = 0;
				sv.maxCount = 100;
				sv.status = 0;
				sv.weight = 25;
				sv.id = 1;
				sv.iconNumber = 53;
				AppConfig.serverList.add(sv);
			}
			((ServerSelectView) sceneView).loadServers();
		}
	}

	private void connectToServer(int serverId) {
		// A pick arriving while a login runs or a dialog is up is dropped silently.
		if (!loginInProgress && progressDialog == null) {
			loginInProgress = true;
			busy = true;
			// The game state is registered and cleared before the server lookup, even when the
			// pick is later rejected.
			GameState.serverScreen = this;
			GameState.clearState();
			int absIndex = 0;
			int size = AppConfig.serverList.size();
			// look up the entry with the requested server id
			for (; absIndex < size
					&& AppConfig.serverList.get(absIndex).id != serverId; absIndex++)
				;
			if (absIndex >= size) {
				loginInProgress = false;
				return;
			}
			// Uses the same >= rule as bindServer's full flag: 100 of 100 counts as full.
			// loginInProgress is cleared so another server can be picked.
			if (AppConfig.serverList.get(absIndex).currentCount >= AppConfig.serverList
					.get(absIndex).maxCount) {
				((ServerSelectView) sceneView).stopServerList();
				loginInProgress = false;
				AppConfig.showAlert(this, getString(R.string.title_login),
						getString(R.string.server_full));
			} else {
				// Copied into AppConfig before the task starts, because doInBackground reads the
				// host and port from there.
				AppConfig.selectedServerName = AppConfig.serverList
						.get(absIndex).name;
				AppConfig.selectedServerHost = AppConfig.serverList
						.get(absIndex).host;
				AppConfig.selectedServerPort = AppConfig.serverList
						.get(absIndex).port;
				AppConfig.selectedServerId = AppConfig.serverList
						.get(absIndex).id;
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected void onPreExecute() {
						try {
							hideProgress();
							// This dialog can be cancelled (the last argument is true). Cancelling
							// closes the connection, stops the pager and reopens the guard.
							progressDialog = ProgressDialog.show(
									Xa_svr.this, "",
									getString(R.string.progress_login), true,
									true);
							progressDialog
									.setOnCancelListener(new DialogInterface.OnCancelListener() {
										public void onCancel(
												DialogInterface dialog) {
											hideProgress();
											GameState.connection.close();
											((ServerSelectView) sceneView)
													.stopServerList();
											loginInProgress = false;
										}
									});
						} catch (Exception e) {
							DebugLog.log(e);
						}
					};

					@Override
					protected Void doInBackground(Void... params) {
						// Runs off the UI thread. On success this task does nothing more; in this
						// class, only dismissProgressDialog and resetLoginState dismiss the dialog
						// and clear loginInProgress in that case.
						if (!GameState.connection.connect(
								AppConfig.selectedServerHost,
								AppConfig.selectedServerPort,
								GameState.loginKey)) {
							// Dialog and flag changes are posted to the UI thread because this
							// code runs on the task's worker thread.
							runOnUiThread(() -> {
								hideProgress();
								loginInProgress = false;
							});
							// connection failed
							AppConfig.loginErrorCode = 11001;
							handler.postDelayed(loginErrorRunnable, 300);
							busy = false;
							GameState.connection.close();
							GameState.onLoginFailed();
						}
						return null;
					};
				}.execute();
			}
		}
	}

	protected void showLoginError() {
		((ServerSelectView) sceneView).stopServerList();
		// A non-empty server-supplied message is shown word for word. Otherwise the message comes
		// from AppConfig.loginErrorCode.
		if (GameState.errorMessage != null && GameState.errorMessage.length() > 0) {
			AlertDialog.Builder dlgError = new AlertDialog.Builder(this);
			dlgError.setIcon(R.drawable.icon_sad);
			dlgError.setTitle(R.string.logintitle);
			dlgError.setMessage(GameState.errorMessage);
			// Only this branch makes the dialog require the OK tap; the code-based dialog below
			// stays cancellable.
			dlgError.setCancelable(false);
			dlgError.setPositiveButton(R.string.alert_dlg_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
						}
					});
			try {
				dlgError.show();
			} catch (Exception e) {
				DebugLog.log(e);
			}
			busy = false;
			GameState.connection.close();
		} else {
			int msgId;
			// Codes 11002 to 11024 each pick their own string. Any other value, such as 11001 or
			// 0, falls to error_login_connectfailed.
			switch (AppConfig.loginErrorCode) {
			case 11002:
				msgId = R.string.error_login_fatalfailed;
				break;
			case 11003:
				msgId = R.string.error_login_accounterror;
				break;
			case 11004:
				msgId = R.string.error_login_passworderror;
				break;
			case 11005:
				msgId = R.string.error_login_accountban;
				break;
			case 11006:
				msgId = R.string.error_login_virtualip;
				break;
			case 11007:
				msgId = R.string.error_login_macban;
				break;
			case 11008:
				msgId = R.string.error_login_avectorkey;
				break;
			case 11009:
				msgId = R.string.error_login_ipban;
				break;
			case 11010:
				msgId = R.string.error_login_multilogin;
				break;
			case 11011:
				msgId = R.string.error_login_userfull;
				break;
			case 11012:
				msgId = R.string.error_login_serverclose;
				break;
			case 11013:
				msgId = R.string.error_login_noenoughtpoint;
				break;
			case 11014:
				msgId = R.string.error_login_waitlogin;
				break;
			case 11015:
				msgId = R.string.error_login_databaseerror;
				break;
			case 11016:
				msgId = R.string.error_login_connectcancel;
				break;
			case 11017:
				msgId = R.string.error_login_timeout;
				break;
			case 11018:
				msgId = R.string.error_login_versionnotsupport;
				break;
			case 11019:
				msgId = R.string.error_login_aukban;
				break;
			case 11020:
				msgId = R.string.error_login_undefine;
				break;
			case 11021:
				msgId = R.string.error_login_wronggame;
				break;
			case 11022:
				msgId = R.string.error_login_wrongloginkey;
				break;
			case 11023:
				msgId = R.string.error_login_wronglogindata;
				break;
			case 11024:
				msgId = R.string.error_login_loseconnection;
				break;
			default:
				msgId = R.string.error_login_connectfailed;
				break;
			}
			AlertDialog.Builder dlgError = new AlertDialog.Builder(this);
			dlgError.setIcon(R.drawable.icon_sad);
			dlgError.setTitle(R.string.logintitle);
			dlgError.setMessage(msgId);
			dlgError.setPositiveButton(R.string.alert_dlg_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
						}
					});
			try {
				dlgError.show();
			} catch (Exception e) {
				DebugLog.log(e);
			}
			// Both branches end the same way: busy is cleared and the connection is closed.
			busy = false;
			GameState.connection.close();
			// Only 11022 also leaves this screen, switching to Xa_w after showing the dialog.
			if (AppConfig.loginErrorCode == 11022) {
				switchActivity(Xa_w.class);
			}
		}
	}

	@Override
	protected boolean buildMenu(ArrayList<MenuItem> items,
			int menuWidth, int menuHeight) {
		MenuItem menuItem = new MenuItem();
		// The music item offers the opposite of the current state: with music on it shows the
		// "off" icons and the menu_musicoff id.
		if (AppConfig.musicEnabled) {
			menuItem.setIcon(AppConfig.imageLoader.loadBitmap("menu_musicoff.png",
					AppConfig.bitmapOptions));
			menuItem.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_musicoff2.png",
					AppConfig.bitmapOptions));
			menuItem.setTitle(getString(R.string.menu_txt_musicoff));
			menuItem.setId(R.id.menu_musicoff);
		} else {
			menuItem.setIcon(AppConfig.imageLoader.loadBitmap("menu_musicon.png",
					AppConfig.bitmapOptions));
			menuItem.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_musicon2.png",
					AppConfig.bitmapOptions));
			menuItem.setTitle(getString(R.string.menu_txt_musicon));
			menuItem.setId(R.id.menu_musicon);
		}
		items.add(menuItem);

		menuItem = new MenuItem();
		menuItem.setIcon(AppConfig.imageLoader.loadBitmap("menu_service.png",
				AppConfig.bitmapOptions));
		menuItem.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_service2.png",
				AppConfig.bitmapOptions));
		menuItem.setTitle(getString(R.string.menu_txt_service));
		menuItem.setId(R.id.menu_service);
		items.add(menuItem);

		menuItem = new MenuItem();
		menuItem.setIcon(AppConfig.imageLoader.loadBitmap("menu_notice.png",
				AppConfig.bitmapOptions));
		menuItem.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_notice2.png",
				AppConfig.bitmapOptions));
		menuItem.setTitle(getString(R.string.menu_txt_notice));
		menuItem.setId(R.id.menu_notice);
		items.add(menuItem);

		menuItem = new MenuItem();
		menuItem.setIcon(AppConfig.imageLoader.loadBitmap("menu_exit.png",
				AppConfig.bitmapOptions));
		menuItem.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_exit2.png",
				AppConfig.bitmapOptions));
		menuItem.setTitle(getString(R.string.menu_txt_exit));
		menuItem.setId(R.id.menu_exit);
		items.add(menuItem);

		// The filled list is passed on with 5 and 5 instead of the received menuWidth and
		// menuHeight.
		return super.buildMenu(items, 5, 5);
	}

	@Override
	public void onMenuItemSelected(MenuItem item) {
		switch (item.getId()) {
		// Both music ids toggle. buildMenu picks which one appears from the current musicEnabled
		// state.
		case R.id.menu_musicon:
		case R.id.menu_musicoff:
			AppConfig.toggleMusic(this);
			break;
		case R.id.menu_service:
			AppConfig.openService(this, false);
			break;
		case R.id.menu_notice:
			AppConfig.returnActivity = getClass();
			switchActivity(Xa_n.class);
			break;
		case R.id.menu_language:
			AppConfig.showLanguageDialog(this);
			break;
		case R.id.menu_exit:
			AppConfig.confirmExit(this, Xr_n.class,
					Xa_b.class);
			break;
		}
		// Runs for every id, including ids handled above.
		super.onMenuItemSelected(item);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The scene view sees the key first. Only keys it does not consume reach the base
		// activity.
		if (sceneView != null && ((ServerSelectView) sceneView).handleKey(keyCode, event)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	protected class ServerSelectView extends SceneLayer {
		private Sprite infoBackground = null;

		private PagerLayer serverPager = null;

		private Bitmap frameBitmap = null;
		private Bitmap fullBitmap = null;
		private Bitmap infoBitmap = null;

		private Bitmap indexNormalBitmap = null;
		private Bitmap indexCurrentBitmap = null;

		private boolean dpadFocus = false;

		public ServerSelectView(Xa activity, Messenger messenger) {
			// The scene is laid out in a fixed 1280 by 720 space. Building it here means the pager
			// exists before loadServers is called.
			super(activity, 1280, 720, messenger);
			synchronized (sceneView) {
				buildScene();
			}
		}

		@Override
		public void draw(Canvas c) {
			// advance moves the scrolling on before the frame is drawn.
			serverPager.advance();
			serverPager.draw(c, viewWidth, viewHeight);
		}

		@Override
		public void release() {
			// Each bitmap this view loaded is recycled and nulled, so a repeated release skips it.
			synchronized (sceneView) {
				serverPager.release();
				if (frameBitmap != null) {
					frameBitmap.recycle();
					frameBitmap = null;
				}
				if (fullBitmap != null) {
					fullBitmap.recycle();
					fullBitmap = null;
				}
				if (infoBitmap != null) {
					infoBitmap.recycle();
					infoBitmap = null;
				}
				if (indexNormalBitmap != null) {
					indexNormalBitmap.recycle();
					indexNormalBitmap = null;
				}
				if (indexCurrentBitmap != null) {
					indexCurrentBitmap.recycle();
					indexCurrentBitmap = null;
				}
			}
			super.release();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			synchronized (sceneView) {
				// Screen coordinates are mapped into the 1280 by 720 scene space before the pager
				// sees them.
				Point p = toScenePoint(event.getX(), event.getY());
				serverPager.handleTouch(p.x, p.y, event.getAction());
			}
			return super.onTouchEvent(event);
		}

		@Override
		protected void buildScene() {
			// The pack is opened first because the frame and info bitmaps come from it; the full
			// marker comes from AppConfig.altLoader instead.
			resourcePack = new ResourcePack();
			resourcePack.setDefaultImage(R.drawable.empty);
			resourcePack.open("server.pkg");
			frameBitmap = resourcePack.loadBitmap("serverframe.png",
					AppConfig.bitmapOptions);
			fullBitmap = AppConfig.altLoader.loadBitmap("serverfull.png",
					AppConfig.bitmapOptions);
			infoBitmap = resourcePack.loadBitmap("serverinfo.png",
					AppConfig.bitmapOptions);

			rootLayer = new ImageLayer();
			ImageLayer bg = new ImageLayer(
					AppConfig.backgroundAssets
							.loadBitmap("common.jpg", AppConfig.bitmapOptions));
			// The scale is 1280 and 720 divided by the options' outWidth and outHeight, read right
			// after common.jpg is loaded. For a 640 by 360 image that is 2.0 on both axes.
			bg.setScale(1280.0f
					/ AppConfig.bitmapOptions.outWidth,
					720.0f
							/ AppConfig.bitmapOptions.outHeight, 0, 0);
			bg.setOpaque(true);
			bg.setPosition(0, 0);
			rootLayer.addChild(bg);
			infoBackground = new Sprite(AppConfig.imageLoader.loadBitmap("infobg.png",
					AppConfig.bitmapOptions));
			infoBackground.update();
			rootLayer.addChild(infoBackground);
			ItemLayer il = null;
			il = new SceneBase(
					AppConfig.imageLoader.loadBitmap("menubtn.png", AppConfig.bitmapOptions),
					AppConfig.imageLoader.loadBitmap("menubtn2.png", AppConfig.bitmapOptions));
			// Anchoring at (0, 1) pins this button's bottom-left corner to the scene's bottom-left
			// corner. The back button below uses (1, 1) at (1280, 720) for the bottom-right
			// corner.
			il.setPosition(0, 720);
			il.setAnchor(0.0f, 1.0f);
			il.setId(900);
			il.setClickListener(new ClickListener() {
				@Override
				public void onClick(TouchEvent e) {
					// The menu button posts showMenu to the handler instead of running it
					// inside the touch callback.
					handler.post(new Runnable() {
						@Override
						public void run() {
							AppConfig.playClickSound();
							showMenu(true);
						}
					});
				}
			});
			rootLayer.addChild(il, 100);
			registerButton(il);
			il = new BackButton(
					AppConfig.imageLoader.loadBitmap("backbtn.png", AppConfig.bitmapOptions),
					AppConfig.imageLoader.loadBitmap("backbtn2.png", AppConfig.bitmapOptions));
			il.setPosition(1280, 720);
			il.setAnchor(1.0f, 1.0f);
			il.setId(901);
			il.setClickListener(new ClickListener() {
				@Override
				public void onClick(TouchEvent e) {
					AppConfig.playClickSound();
					// Message 901 reaches ServerHandler, which switches to Xa_s.
					sendMessage(901);
				}
			});
			rootLayer.addChild(il, 100);
			registerButton(il);

			indexNormalBitmap = AppConfig.imageLoader.loadBitmap("slidableviewindexnormal.png",
					AppConfig.bitmapOptions);
			indexCurrentBitmap = AppConfig.imageLoader.loadBitmap("slidableviewindexcurrent.png",
					AppConfig.bitmapOptions);
			// The pager reports a pick with what 1001. ServerHandler passes it to
			// connectToServer(msg.arg1), which looks the entry up by server id, matching
			// setId(server.id) in bindServer.
			serverPager = new PagerLayer(1280,
					720, Xa_svr.this.messenger, 1001);
			serverPager.configure(indexNormalBitmap, indexCurrentBitmap,
					new Rect(0, 0, AppConfig.bitmapOptions.outWidth,
							AppConfig.bitmapOptions.outHeight), 1, 600);
			serverPager.setScrollDuration(400);
			serverPager.setSpacing(0.5f);

			AppConfig.addBanner(rootLayer, AppConfig.bannerItems, 8,
					new Rect(0, 110, 1280, 625), null);
			super.buildScene();
		}

		/**
		 * Called when a server is full, when the login dialog is cancelled and at the start of
		 * showLoginError.
		 */
		public void stopServerList() {
			synchronized (sceneView) {
				serverPager.stop();
			}
		}

		public void loadServers() {
			synchronized (sceneView) {
				// Clearing first makes a repeated call rebuild the pages instead of appending
				// duplicates.
				serverPager.clearItems();
				for (int i = 0; i < AppConfig.serverList.size(); i++) {
					AppConfig.ServerEntry server = AppConfig.serverList.get(i);
					// The file name is iconNumber minus one with two digits: iconNumber 5 gives
					// "04.png". If that bitmap comes back null, "53.png" is used instead.
					Bitmap b = resourcePack.loadBitmap(
							String.format(Locale.US, "%02d.png",
									(server.iconNumber - 1)),
							AppConfig.bitmapOptions);
					if (b == null) {
						b = resourcePack.loadBitmap("53.png",
								AppConfig.bitmapOptions);
					}
					ServerItemRenderer r = new ServerItemRenderer();
					r.bindServer(server, b);
					serverPager.addPage(r);
				}
			}
		}

		/**
		 * The DPAD keys set dpadFocus as a focus flag. Enter or space only selects after a DPAD
		 * move, and back is consumed only to clear that flag. Returning false passes the key to
		 * the activity.
		 */
		public boolean handleKey(int keyCode, KeyEvent event) {
			synchronized (sceneView) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					if (dpadFocus) {
						dpadFocus = false;
						return true;
					}
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					dpadFocus = true;
					serverPager.scrollRight();
					return true;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					dpadFocus = true;
					serverPager.scrollLeft();
					return true;
				case KeyEvent.KEYCODE_SPACE:
				case KeyEvent.KEYCODE_ENTER:
					if (dpadFocus) {
						dpadFocus = false;
						serverPager.selectCurrent();
						return true;
					}
					break;

				}
				return false;
			}
		}

		/**
		 * A page whose layers live in container. bindServer fills it and sets its size, so both
		 * content sizes are 0 until bindServer has run.
		 */
		class ServerItemRenderer extends PagerLayer.Page {

			public ServerItemRenderer() {
				container = new ItemLayer();
			}

			/**
			 * The vertical gap between the doubled icon and the frame. It is counted in the
			 * container height.
			 */
			final private int itemSpacing = 10;

			@Override
			public int getContentWidth() {
				return container == null ? 0 : container.getWidth();
			}

			@Override
			public int getContentHeight() {
				return container == null ? 0 : container.getHeight();
			}

			public void bindServer(AppConfig.ServerEntry server,
					Bitmap serverIcon) {
				float cr = 0;
				String lvl = "";
				boolean full = false;
				// With maxCount 0 or less, cr stays 0 and lvl stays empty, so only the name is
				// drawn, centred at size 60. For 3 of 400 players, cr is 0.75 and is raised to 1,
				// so a barely used server never shows 0.
				if (server.maxCount > 0) {
					if (server.currentCount >= server.maxCount) {
						lvl = getString(R.string.server_usage4);
						cr = 0;
						full = true;
					} else {
						cr = server.currentCount * 100.0f / server.maxCount;
						if (cr > 0 && cr < 1) {
							cr = 1;
						}
						// The label thresholds are strict: 150 of 200 gives 75, which gets
						// server_usage2, not server_usage3.
						if (cr > 75) {
							lvl = getString(R.string.server_usage3);
						} else if (cr > 50) {
							lvl = getString(R.string.server_usage2);
						} else if (cr > 25) {
							lvl = getString(R.string.server_usage1);
						} else {
							lvl = getString(R.string.server_usage0);
						}
					}
				}
				int color = Color.rgb(15, 15, 15);
				// The colour thresholds are separate from the label thresholds and are inclusive:
				// 75 gets the second colour. A full server has cr 0 and keeps the dark default.
				if (cr >= 80) {
					color = Color.rgb(237, 14, 18);
				} else if (cr >= 60) {
					color = Color.rgb(146, 14, 235);
				} else if (cr >= 40) {
					color = Color.rgb(11, 19, 235);
				} else if (cr >= 20) {
					color = Color.rgb(9, 109, 00);
				}

				// The icon is drawn at double size from the top-left corner. The frame sits
				// centred below it. For a 100 by 80 icon and a 180 by 60 frame, the container is
				// 200 by 230.
				final int w = serverIcon.getWidth() * 2;
				final int h = serverIcon.getHeight() * 2;
				final int fw = frameBitmap.getWidth();
				final int fh = frameBitmap.getHeight();
				ImageLayer iml = new ImageLayer(serverIcon);
				iml.setAnchor(0.0f, 0.0f);
				iml.setPosition(0, 0);
				iml.setScale(2.0f, 2.0f, 0, 0);
				iml.setOpaque(true);
				container.addChild(iml);
				// The info layer is skipped only for an exact empty string. It is added
				// above the other children.
				if (!"".equals(server.extraText)) {
					iml = new ImageLayer(infoBitmap);
					iml.setAnchor(0.8f, 0.5f);
					iml.setPosition(0, (h + fh) / 2);
					iml.setOpaque(false);
					iml.setScale(1.8f, 1.8f);
					LayoutRect box = new LayoutRect(16, 15, 110, 110);
					TextLayer tl = new TextLayer(server.extraText, box.getBounds());
					tl.setAnchor(0.0f, 0.5f);
					tl.setPosition(16, box.getY());
					tl.setTextSize(12);
					iml.addChild(tl);
					container.addChild(iml, 100);
				}
				iml = new ImageLayer(frameBitmap);
				iml.setAnchor(0.5f, 0.0f);
				iml.setOpaque(false);
				iml.setPosition(w / 2.0f, h + itemSpacing);
				container.addChild(iml);
				if (lvl.length() > 0) {
					TextLayer title = new TextLayer(server.name);
					title.setAnchor(0.5f, 1.0f);
					title.setTextSize(38);
					iml.addChild(title);
					TextLayer status = new TextLayer(lvl);
					status.setAnchor(0.5f, 0.0f);
					status.setTextSize(22);
					status.setColor(color);
					iml.addChild(status);
					// The title is anchored at its bottom and the status at its top, both at ty,
					// so the pair is centred in the frame. With fh 60, a title of 40 and a status
					// of 20, ty is 40.
					int ty = (fh - (title.getHeight() + status.getHeight()))
							/ 2 + title.getHeight();
					title.setPosition(fw / 2.0f, ty);
					status.setPosition(fw / 2.0f, ty);
				} else {
					TextLayer title = new TextLayer(server.name);
					title.setAnchor(0.5f, 0.5f);
					title.setPosition(fw / 2.0f, fh / 2.0f);
					title.setTextSize(60);
					iml.addChild(title);
				}
				container.setSize(w, h + fh + itemSpacing);
				if (full) {
					iml = new ImageLayer(fullBitmap);
					iml.setAnchor(0.5f, 0.5f);
					iml.setOpaque(false);
					// The full marker is added last, centred over the whole page.
					iml.setPosition(container.getWidth() / 2, container.getHeight() / 2);
					container.addChild(iml);
				}
				setId(server.id);
			}
		}
	}

	static class ServerHandler extends Handler {

		/**
		 * Held weakly so queued messages do not keep the activity alive. Once it is collected,
		 * messages fall through to super.
		 */
		private final WeakReference<Xa_svr> activityRef;

		ServerHandler(Xa_svr activity) {
			activityRef = new WeakReference<Xa_svr>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final Xa_svr activity = activityRef.get();
			if (activity != null) {
				switch (msg.what) {
				// 901 comes from the back button. 900 opens the menu. 1001 comes from the pager,
				// carrying the picked server id in arg1. Other codes go to super.
				case 901:
				case 0:
					activity.switchActivity(Xa_s.class);
					return;
				case 900:
					activity.showMenu(true);
					return;
				case 1001:
					activity.connectToServer(msg.arg1);
					return;
				}
			}
			super.handleMessage(msg);
		}
	}

}
