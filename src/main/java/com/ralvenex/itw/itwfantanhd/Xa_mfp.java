/*
 * Runs the free-points screen, where the user watches reward ads to earn points. On a fresh start
 * with a nonzero game id, onCreate loads button images and label texts, works out which reward
 * slots can still be claimed, builds FreePointScene and starts a RewardManager keyed to this game
 * code, user and game. Scene buttons send their ids through the Messenger to FreePointHandler,
 * which runs the matching action: claim, confirm dialog, watch ad, menu or back. The
 * rewardListener callbacks record which slot ads are loaded and enable or disable buttons. After
 * an ad finishes, the listener reports the result to the server and sends message 1102, which
 * re-reads the account balance five seconds later.
 */
package com.ralvenex.itw.itwfantanhd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.ralvenex.itw.game.GameState;
import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.util.DebugLog;
import com.ralvenex.itw.commonlib.server.AccountInfo;
import com.ralvenex.itw.commonlib.net.ServerApi;
import com.ralvenex.itw.commonlib.graphics.scene.ClickListener;
import com.ralvenex.itw.commonlib.graphics.scene.ImageLayer;
import com.ralvenex.itw.commonlib.graphics.scene.SceneBase;
import com.ralvenex.itw.commonlib.graphics.scene.LayoutRect;
import com.ralvenex.itw.commonlib.graphics.scene.TextLayer;
import com.ralvenex.itw.commonlib.graphics.scene.TouchEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class Xa_mfp extends Xa {
	/**
	 * Wraps the FreePointHandler. Scene buttons and onAdFinished send messages through it. It
	 * stays null when onCreate skips setup, and onAdFinished checks for that.
	 */
	private Messenger messenger;
	/**
	 * Balance captured by scheduleIncomeCheck before its delay, so points credited during the wait
	 * are counted as income.
	 */
	private long startPoints = 0;
	// bit mask of the slots whose ad is currently loaded
	private int activeSlots = 0;
    /**
     * Stays null when setup is skipped, which is why every lifecycle override and onBackPressed
     * check it first.
     */
    private RewardManager rewardManager = null;
	/**
	 * Indexed directly by slot number 1..12, and index 0 is unused. Only slots 1, 3, 4, 5, 6, 7
	 * and 12 are ever set from configuration, so the other entries start false.
	 */
	private boolean[] claimableSlots = new boolean[13];

	/**
	 * Entries 0..2 are the three button state images and entry 3 is the tag image drawn under each
	 * slot button. onDestroy recycles them.
	 */
	protected Bitmap[] pointBitmaps = new Bitmap[4];
    /**
     * Label text per slot number. A slot at or beyond the array length falls back to the formatted
     * freepointtag string.
     */
    private  String[] pointTexts = null;

	/**
	 * The page flags and pageConfig are assigned before super.onCreate, so they are already set
	 * when the base onCreate runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		menuEnabled = true;
		keepScreenOn = true;
		bannerEnabled = false;
		pageType = 1048576L;

		pageConfig = AppConfig.freePointSceneType;
		
		super.onCreate(savedInstanceState);
		
		// Setup happens only on a fresh creation with a game id. On a restore, nothing here is
		// loaded and rewardManager stays null.
		if(AppConfig.gameId != 0 && savedInstanceState == null) {
			for(int i = 0; i < 3; i++) {
				pointBitmaps[i] = AppConfig.imageLoader.loadBitmap(String.format(Locale.US, "freepointbtn%d.png", i), AppConfig.bitmapOptions);
			}

			pointBitmaps[3] = AppConfig.imageLoader.loadBitmap("freepointtag.png", AppConfig.bitmapOptions);

			pointTexts = DebugLog.debug ? DebugLog.resources.getStringArray(R.array.freepointdebug) : DebugLog.resources.getStringArray(R.array.freepoint);

			// A slot is claimable only when its config flag is on and isSlotUsedUp reports it is
			// not used up.
			claimableSlots[1] = AppConfig.slot1Enabled && !AppConfig.isSlotUsedUp(this, 1, false);
			claimableSlots[12] = AppConfig.slot12Enabled && !AppConfig.isSlotUsedUp(this, 12, false);
			claimableSlots[4] = AppConfig.slot4Enabled && !AppConfig.isSlotUsedUp(this, 4, false);
			claimableSlots[6] = AppConfig.slot6Enabled && !AppConfig.isSlotUsedUp(this, 6, false);
			claimableSlots[7] = AppConfig.slot7Enabled && !AppConfig.isSlotUsedUp(this, 7, false);
			claimableSlots[5] = AppConfig.slot5Enabled && !AppConfig.isSlotUsedUp(this, 5, false);
			claimableSlots[3] = AppConfig.slot3Enabled && !AppConfig.isSlotUsedUp(this, 3, false);

			// Order matters here. The messenger must exist before the scene, which stores it, and
			// the bitmaps and texts must be loaded first because the scene's buildScene reads
			// them.
			handler = new FreePointHandler(this);
			messenger = new Messenger(handler);
	    	
	    	sceneView = new FreePointScene(this, messenger);
	    	rootLayout.addView(sceneView, 0);
	    	startScene();

            // The manager key has the form gameCode_userId_gameId.
            rewardManager = new RewardManager(this, String.format(Locale.US, "%s_%d_%d", AppConfig.gameCode, AppConfig.userId, AppConfig.gameId), rewardListener);

            // Only slots whose config flag is on are enabled in the manager. These are the same
            // flags that decide which buttons buildScene creates.
            if(AppConfig.slot3Enabled) {
                rewardManager.enableSlot3();
            }
            if(AppConfig.slot4Enabled) {
                rewardManager.enableSlot4();
            }
            if(AppConfig.slot6Enabled) {
                rewardManager.enableSlot6();
            }
            if(AppConfig.slot1Enabled) {
                rewardManager.enableSlot1();
            }
            if(AppConfig.slot7Enabled) {
                rewardManager.enableSlot7();
            }
			if(AppConfig.slot12Enabled) {
				rewardManager.enableSlot12();
			}
			if(AppConfig.slot5Enabled) {
                rewardManager.enableSlot5();
            }

            // Scans slots 1..12 for the first claimable one. For example, if only
            // claimableSlots[4] is true, the loop stops at i = 4 and the freepoint toast is shown.
            // If none is true, i reaches 13 and message 901 is sent, which the handler turns into
            // a switch to Xa_s.
            int i = 1;
            for(; i < 13 && !claimableSlots[i]; i++) ;
            if(i < 13) {
                AppConfig.showToast(this, getString(R.string.freepoint));
            } else {
                AppConfig.showToast(this, getString(R.string.no_rewardvideo));
				DebugLog.sendMessage(messenger, 901, 0, 0);
            }
    	}
	}
	
	@Override
	protected void onDestroy() {
		// Null checks cover a skipped setup. Each recycled bitmap is set to null so a later pass
		// does not recycle it again.
		if(rewardManager != null) {
			rewardManager.destroy();
		}
		for(int i = 0; i < 4; i++) {
			if(pointBitmaps[i] != null) {
				pointBitmaps[i].recycle();
				pointBitmaps[i] = null;
			}
		}
		super.onDestroy();
	}

    @Override
    protected void onPause() {
        // The manager is paused before the base class handles the pause.
        if(rewardManager != null) {
            rewardManager.pause();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        // The manager is resumed before the base class handles the resume.
        if(rewardManager != null) {
            rewardManager.resume();
        }

        super.onResume();
    }

    @Override
	public void onBackPressed() {
		// The manager gets first chance at the back press. The default handling runs only when
		// there is no manager or it returns false.
		if(rewardManager == null || !rewardManager.handleBackPressed()) {
			super.onBackPressed();
		}
	}

    /**
     * Reached from handler message 1101, which the watch-ad button sends.
     */
    protected void showWatchAd() {
        if(rewardManager != null) {
            rewardManager.showWatchAd();
        }
    }

    /**
     * Does nothing unless rewardClaimed is true. Otherwise it picks a toast by rewarded, stores
     * the current balance, and five seconds later on the main looper fetches account info in a
     * background task. For example, startPoints 100 and a fetched balance of 150 give the
     * pointincome toast, the stored point becomes 150 and the info sprite is refreshed.
     */
    protected void scheduleIncomeCheck(boolean rewardClaimed, boolean rewarded) {
        if(rewardClaimed) {
			if(!rewarded) {
				AppConfig.showToast(this, getString(R.string.noclickpoint));
			} else {
				AppConfig.showToast(this, getString(R.string.delaypoint));
			}

            startPoints = GameState.stats.getPoint();
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    new AsyncTask<Void, Void, AccountInfo>() {

                        @Override
                        protected AccountInfo doInBackground(Void... params) {
                            AccountInfo info = null;
                            try {
                                // Any failure is logged and leaves info null, so onPostExecute
                                // changes nothing.
                                info = ServerApi.fetchAccountInfo();
                            } catch (Exception e) {
                                DebugLog.log(e);
                            }

                            return info;
                        }

                        @Override
                        protected void onPostExecute(final AccountInfo result) {

                            if (result != null) {
                                // The toast needs a strict increase, but the fetched balance is
                                // stored even when it is equal or lower.
                                if (startPoints < result.balance) {
                                    AppConfig.showToast(Xa_mfp.this, getString(R.string.pointincome));
                                }

                                GameState.stats.setPoint(result.balance);
                                ((FreePointScene) sceneView).refreshInfo();
                            }
                        }
                    }.execute();
                }
            }, 5000);
        }
    }

	/**
	 * The first item shows music off or on according to AppConfig.musicEnabled. Its id then
	 * selects the matching onMenuItemSelected case, and both ids lead to toggleMusic.
	 */
	@Override
    protected boolean buildMenu(ArrayList<MenuItem> menuItems, int columns, int rows) {
        MenuItem menuItem1 = new MenuItem();
        if(AppConfig.musicEnabled) {
        	menuItem1.setIcon(AppConfig.imageLoader.loadBitmap("menu_musicoff.png", AppConfig.bitmapOptions));
        	menuItem1.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_musicoff2.png", AppConfig.bitmapOptions));
        	menuItem1.setTitle(getString(R.string.menu_txt_musicoff));
        	menuItem1.setId(R.id.menu_musicoff);
        } else {
        	menuItem1.setIcon(AppConfig.imageLoader.loadBitmap("menu_musicon.png", AppConfig.bitmapOptions));
        	menuItem1.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_musicon2.png", AppConfig.bitmapOptions));
        	menuItem1.setTitle(getString(R.string.menu_txt_musicon));
        	menuItem1.setId(R.id.menu_musicon);
        }
        menuItems.add(menuItem1);

        MenuItem menuItem2 = new MenuItem();
        menuItem2.setIcon(AppConfig.imageLoader.loadBitmap("menu_service.png", AppConfig.bitmapOptions));
        menuItem2.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_service2.png", AppConfig.bitmapOptions));
        menuItem2.setTitle(getString(R.string.menu_txt_service));
        menuItem2.setId(R.id.menu_service);
        menuItems.add(menuItem2);

        MenuItem menuItem3 = new MenuItem();
        menuItem3.setIcon(AppConfig.imageLoader.loadBitmap("menu_notice.png", AppConfig.bitmapOptions));
        menuItem3.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_notice2.png", AppConfig.bitmapOptions));
        menuItem3.setTitle(getString(R.string.menu_txt_notice));
        menuItem3.setId(R.id.menu_notice);
        menuItems.add(menuItem3);

        MenuItem menuItem4 = new MenuItem();
        menuItem4.setIcon(AppConfig.imageLoader.loadBitmap("menu_exit.png", AppConfig.bitmapOptions));
        menuItem4.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_exit2.png", AppConfig.bitmapOptions));
        menuItem4.setTitle(getString(R.string.menu_txt_exit));
        menuItem4.setId(R.id.menu_exit);
        menuItems.add(menuItem4);

        // The base is always asked for a 5 by 5 grid, whatever columns and rows were passed in.
        return super.buildMenu(menuItems, 5, 5);
    }

    @Override
    public void onMenuItemSelected(MenuItem menuItem) {
        // menu_language is handled here even though this buildMenu adds no such item.
        switch (menuItem.getId()) {
            case R.id.menu_language:
            	AppConfig.showLanguageDialog(this);
                break;
            case R.id.menu_musicoff:
            case R.id.menu_musicon:
                AppConfig.toggleMusic(this);
                break;
            case R.id.menu_notice:
            	// Records this class in AppConfig.returnActivity before switching to Xa_n.
            	AppConfig.returnActivity = this.getClass();
                switchActivity(Xa_n.class);
                break;
            case R.id.menu_service:
            	AppConfig.openService(this, false);
                break;
            case R.id.menu_exit:
            	AppConfig.confirmExit(this, Xr_n.class, Xa_b.class);
                break;
        }
    	// The base method is called for every item, including those already handled above.
    	super.onMenuItemSelected(menuItem);
    }

	/**
	 * Only slots 1..12 are accepted. Availability is re-read before the dialog appears, so a slot
	 * used up since the scene was built is disabled instead of offered.
	 */
	private void showRewardDialog(final int slot) {
		if(slot < 1 || slot >= 13) {
			return;
		}

		// Availability is re-checked before the dialog. A used-up slot gets its button (id slot +
		// 1000) disabled and no dialog is shown.
		claimableSlots[slot] = !AppConfig.isSlotUsedUp(this, slot, false);
		if(!claimableSlots[slot]) {
			((FreePointScene)sceneView).setButtonEnabled(slot + 1000, false);
			return;
		}

		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setIcon(R.mipmap.ic_launcher);
		dialogBuilder.setTitle(R.string.app_name);
		dialogBuilder.setMessage(R.string.rewardnotice);
		dialogBuilder.setNegativeButton(getString(R.string.alert_dlg_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// Confirming shows the reward for the slot and at once reports code 0, without waiting for
		// the ad result. Cancel does nothing.
		dialogBuilder.setPositiveButton(getString(R.string.alert_dlg_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				rewardManager.showReward(slot);
				claimReward(slot, 0);
			}
		});

		// Exceptions from show are logged instead of propagated.
		try {
			dialogBuilder.show();
		} catch(Exception e) {
			DebugLog.log(e);
		}
	}

	/**
	 * code is the result code passed to reportReward. A failure is only logged and never retried.
	 */
	private void claimReward(final int slot, final int code) {
		// The report runs on an AsyncTask background thread. Nothing is returned to the caller or
		// retried.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					ServerApi.reportReward(slot, code);
				} catch(Exception e) {
					DebugLog.log(e);
				}

				return null;
			}

		}.execute();
	}
    
    /**
     * Initialized with the instance, so it already exists when onCreate passes it to
     * RewardManager.
     */
    private RewardManager.RewardListener rewardListener = new RewardManager.RewardListener() {
        @Override
        public void onAdLoaded(int adSlot, boolean rewarded) {
            if(sceneView != null) {
                if(rewarded) {
                    // One bit per slot. For example, slots 4 and 5 loaded give 16 + 32 = 48.
                    // Unloading slot 4 leaves 32, which is still above 0, so the watch-ad button
                    // stays enabled.
                    activeSlots |= 1 << adSlot;
                } else {
                    activeSlots &= ~(1 << adSlot);
                }

                ((FreePointScene)sceneView).setWatchAdEnabled(activeSlots > 0);
            }
        }

        @Override
        public void onSlotAvailabilityChanged(int adSlot, boolean enabled) {
            // The check adSlot < 13 keeps the index inside claimableSlots. The button is enabled
            // only when the slot is not used up and the manager reports it enabled.
            if(sceneView != null && adSlot < 13) {
                claimableSlots[adSlot] = !AppConfig.isSlotUsedUp(Xa_mfp.this, adSlot, false);
                ((FreePointScene)sceneView).setButtonEnabled(adSlot + 1000, claimableSlots[adSlot] && enabled);
            }
        }

        @Override
        public void onAdFinished(final int adSlot, final boolean success, boolean rewarded) {
			if(messenger != null) {
				if(adSlot < 13) {
					if(success) {
						// The flag is recomputed only after a success, and this call passes true
						// as the last argument where the others pass false. After a failure, the
						// previous flag stands.
						claimableSlots[adSlot] = !AppConfig.isSlotUsedUp(Xa_mfp.this, adSlot, true);
					}

					// This path only disables buttons. Re-enabling comes from
					// onSlotAvailabilityChanged.
					if(!claimableSlots[adSlot]) {
						((FreePointScene) sceneView).setButtonEnabled(adSlot + 1000, false);
					}
				}

				// Result codes: 1 for a rewarded success, 3 for any other success, 2 for failure.
				// This call runs on the listener's thread, not in a background task.
				ServerApi.reportReward(adSlot, success ? (rewarded ? 1: 3) : 2);

				try {
					// arg1 carries success and arg2 carries rewarded. The handler's case 1102
					// passes them to scheduleIncomeCheck as rewardClaimed and rewarded.
					messenger.send(Message.obtain(null, 1102, success ? 1 : 0, rewarded ? 1 : 0));
				} catch (Exception e) {
					DebugLog.log(e);
				}
			}
        }
    };
    
	/**
	 * Holds the activity through a WeakReference. Once it has been collected, every message falls
	 * through to super.handleMessage unhandled.
	 */
	static class FreePointHandler extends Handler {
        private final WeakReference<Xa_mfp> activity;
        
        FreePointHandler(Xa_mfp activity) {
            this.activity = new WeakReference<Xa_mfp>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
        	Xa_mfp act = this.activity.get();
        	if(act != null) {
	            switch (msg.what) {
	                // Id 0 and the back button's 901 both leave for Xa_s.
	                case 0:
	                case 901:
	                	act.switchActivity(Xa_s.class);
	                	return;
	                case 900:
	                	act.showMenu(true);
	                	return;
					// Slot 1 is claimed without a dialog. The manager is told the slot was picked,
					// code 0 is reported, and then the flag is refreshed.
					case 1001:
						act.rewardManager.onSlot1Selected();
						act.claimReward(1, 0);
						act.claimableSlots[1] = !AppConfig.isSlotUsedUp(act, 1, false);
						return;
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
						// The slot is the message id minus 1000, so 1004 gives slot 4. These cases
						// use break, not return, so they also reach super.handleMessage.
						act.showRewardDialog(msg.what - 1000);
						break;
					case 1101:
						act.showWatchAd();
						return;
					case 1102:
						act.scheduleIncomeCheck(msg.arg1 > 0, msg.arg2 > 0);
						return;
	            }
        	}
            super.handleMessage(msg);
        }
    }
	
	/**
	 * Scene laid out on a 1280x720 design canvas. Building and all later updates lock on
	 * sceneView.
	 */
	protected class FreePointScene extends SceneLayer {
		private Sprite info = null;

		public FreePointScene(Xa activity, Messenger messenger) {
			super(activity, 1280, 720, messenger);
    	    synchronized (sceneView) {
				buildScene();
			}
		}
		
		/**
		 * Redraws the info sprite, for example after scheduleIncomeCheck stores a new balance.
		 */
		protected void refreshInfo() {
    	    synchronized(sceneView) {
				if(info != null) {
					info.update();
				}
			}
		}

		@Override
	    protected void buildScene() {
	    	// The background scale divides the design size by the outWidth and outHeight left in
	    	// bitmapOptions after loading. For example, a 640x360 image gets 2.0 on both axes.
	    	rootLayer = new ImageLayer();

	    	ImageLayer background = new ImageLayer(AppConfig.backgroundAssets.loadBitmap("common.jpg", AppConfig.bitmapOptions));
	    	background.setScale(1280.0f / AppConfig.bitmapOptions.outWidth, 720.0f / AppConfig.bitmapOptions.outHeight, 0, 0);
	    	background.setOpaque(true);
	    	background.setPosition(0, 0);
	    	rootLayer.addChild(background);

			info = new Sprite(AppConfig.imageLoader.loadBitmap("infobg.png", AppConfig.bitmapOptions));
			info.update();
			rootLayer.addChild(info);

			// Counts only slots 4, 5 and 6, so the watch-ad button is created only if one of those
			// is enabled.
			int watchAdCnt = 0;

			// Button order is slots 4, 5, 7, 12 and 3 shuffled, then slot 1 put in front, then
			// slot 6 added at the end.
			ArrayList<Integer> indexes = new ArrayList<Integer>();
			if(AppConfig.slot4Enabled) {
				indexes.add(1004);
				watchAdCnt++;
			}
			if(AppConfig.slot5Enabled) {
				indexes.add(1005);
				watchAdCnt++;
			}
			if(AppConfig.slot7Enabled) {
				indexes.add(1007);
			}
			if(AppConfig.slot12Enabled) {
				indexes.add(1012);
			}
			if(AppConfig.slot3Enabled) {
				indexes.add(1003);
			}
			try {
				Collections.shuffle(indexes);
			} catch (Exception e) {
				DebugLog.log(e);
			}

			// slot 1 always comes first
			if(AppConfig.slot1Enabled) {
				indexes.add(0, 1001);
			}

			ArrayList<Integer> indexes2 = new ArrayList<Integer>();
			if(indexes2.size() > 0) {
				try {
					Collections.shuffle(indexes2);
				} catch (Exception e) {
					DebugLog.log(e);
				}
				for(Integer i : indexes2) {
					indexes.add(i);
				}
			}
			if(AppConfig.slot6Enabled) {
				indexes.add(1006);
				watchAdCnt++;
			}

			// Capped at 10 because the position tables go no further. With 0 ids the array is
			// empty and the button loop never runs.
			int pointNum = indexes.size();
			if(pointNum > 10) {
				pointNum = 10;
			}
			Point positions[] = new Point[pointNum];

			// Fewer buttons are drawn larger. Counts 4 to 8 keep scale 1.0. From 5 buttons on
			// there are two rows, and the first entries go to the lower row at y = 490.
			float scale = 1.0f;
			switch(pointNum) {
				case 1:
					positions[0] = new Point(640, 370);
					scale = 1.6f;
					break;
				case 2:
					positions[0] = new Point(390, 375);
					positions[1] = new Point(890, 375);
					scale = 1.5f;
					break;
				case 3:
					positions[0] = new Point(280, 385);
					positions[1] = new Point(640, 385);
					positions[2] = new Point(1000, 385);
					scale = 1.2f;
					break;
				case 4:
					positions[0] = new Point(210, 385);
					positions[1] = new Point(496, 385);
					positions[2] = new Point(784, 385);
					positions[3] = new Point(1070, 385);
					break;
				case 5:
					positions[0] = new Point(440, 490);
					positions[1] = new Point(840, 490);
					positions[2] = new Point(300, 290);
					positions[3] = new Point(640, 290);
					positions[4] = new Point(980, 290);
					break;
				case 6:
					positions[0] = new Point(300, 490);
					positions[1] = new Point(640, 490);
					positions[2] = new Point(980, 490);
					positions[3] = new Point(300, 290);
					positions[4] = new Point(640, 290);
					positions[5] = new Point(980, 290);
					break;
				case 7:
					positions[0] = new Point(300, 490);
					positions[1] = new Point(640, 490);
					positions[2] = new Point(980, 490);
					positions[3] = new Point(210, 290);
					positions[4] = new Point(496, 290);
					positions[5] = new Point(784, 290);
					positions[6] = new Point(1070, 290);
					break;
				case 8:
					positions[0] = new Point(210, 490);
					positions[1] = new Point(496, 490);
					positions[2] = new Point(784, 490);
					positions[3] = new Point(1070, 490);
					positions[4] = new Point(210, 290);
					positions[5] = new Point(496, 290);
					positions[6] = new Point(784, 290);
					positions[7] = new Point(1070, 290);
					break;
				case 9:
					positions[0] = new Point(210, 490);
					positions[1] = new Point(496, 490);
					positions[2] = new Point(784, 490);
					positions[3] = new Point(1070, 490);
					positions[4] = new Point(190, 290);
					positions[5] = new Point(418, 290);
					positions[6] = new Point(640, 290);
					positions[7] = new Point(862, 290);
					positions[8] = new Point(1090, 290);
					scale = 0.8f;
					break;
				case 10:
					positions[0] = new Point(190, 490);
					positions[1] = new Point(418, 490);
					positions[2] = new Point(640, 490);
					positions[3] = new Point(862, 490);
					positions[4] = new Point(1090, 490);
					positions[5] = new Point(190, 290);
					positions[6] = new Point(418, 290);
					positions[7] = new Point(640, 290);
					positions[8] = new Point(862, 290);
					positions[9] = new Point(1090, 290);
					scale = 0.8f;
					break;
			}

			int cnt = 0;
			LayoutRect offsetRect = new LayoutRect();
			for(Integer i : indexes) {
				// Stops the loop at the size of positions, which holds at most 10 entries.
				if(cnt >= indexes.size() || cnt >= 10) {
					break;
				}

				SceneBase btn = new SceneBase(pointBitmaps[0], pointBitmaps[1], pointBitmaps[2]);
				btn.setPosition(positions[cnt].x, positions[cnt].y);
				btn.setAnchor(0.5f, 0.5f);
				btn.setChildrenTouchable(false);
				// The button id equals the handler message id, so setButtonEnabled(slot + 1000)
				// finds this button.
				btn.setId((int)i);
				// Only slot 1 starts enabled. The others wait for onSlotAvailabilityChanged.
				btn.setEnabled(i == 1001);
				btn.setScale(scale);
				btn.setClickListener(new ClickListener() {
					long lastClickTime = 0;

					@Override
					public void onClick(TouchEvent event) {
						// Five-second debounce per button, timed by this listener's own
						// lastClickTime. A click inside that window only shows the progress_update
						// toast.
						if(System.currentTimeMillis() - lastClickTime > 5000) {
							lastClickTime = System.currentTimeMillis();
							AppConfig.playClickSound();
							FreePointScene.this.sendMessage(event.getId());
						} else {
							AppConfig.showToast(Xa_mfp.this, getString(R.string.progress_update));
						}
					}
				});
				rootLayer.addChild(btn, 100);
				registerButton(btn);
				cnt++;

				// The tag hangs from the bottom edge of the button. offsetRect takes the tag's
				// size, so the label is bounded by and centered in the tag.
				ImageLayer inner = new ImageLayer(pointBitmaps[3]);
				inner.setOpaque(false);
				inner.setAnchor(0.5f, 0.4f);
				inner.setPosition(btn.getWidth() / 2, btn.getHeight());
				btn.addChild(inner);
				offsetRect.setBounds(0, 0, inner.getWidth(), inner.getHeight());

				// For example, slot 12 with a 10-entry pointTexts array uses the freepointtag
				// string formatted with 12.
				String tagText = String.format(Locale.US, this.activity.getString(R.string.freepointtag), i - 1000);
				String text = ((int)i - 1000) < pointTexts.length ? pointTexts[(int)i - 1000] : tagText;
				TextLayer label = new TextLayer(text, offsetRect.getBounds());
				label.setAnchor(0.5f, 0.5f);
				label.setPosition(offsetRect.getCenterX(), offsetRect.getCenterY());
				label.setColor(0xFF000000);
				label.setShadow(1.0f, 0, 1.0f, 0xFFCCCCCC);
				label.setFontScale(0.7f);
				inner.addChild(label);
			}

			if(watchAdCnt > 0) {
				// Top-right button with id 1101. It starts disabled until onAdLoaded sets a bit in
				// activeSlots, and it uses a three-second debounce.
				SceneBase watchad = new SceneBase(AppConfig.localeAssets.loadBitmap("watchad.png", AppConfig.bitmapOptions),
						AppConfig.localeAssets.loadBitmap("watchad2.png", AppConfig.bitmapOptions),
						AppConfig.localeAssets.loadBitmap("watchad3.png", AppConfig.bitmapOptions));
				watchad.setPosition(1275, 115);
				watchad.setAnchor(1.0f, 0.0f);
				watchad.setId(1101L);
				watchad.setEnabled(false);
				watchad.setClickListener(new ClickListener() {
					long lastClickTime = 0;
					@Override
					public void onClick(TouchEvent event) {
						if(System.currentTimeMillis() - lastClickTime > 3000) {
							lastClickTime = System.currentTimeMillis();
							AppConfig.playClickSound();
							FreePointScene.this.sendMessage(event.getId());
						} else {
							AppConfig.showToast(Xa_mfp.this, getString(R.string.progress_update));
						}
					}
				});
				rootLayer.addChild(watchad, 100);
				registerButton(watchad);
			}

			SceneBase btn = new SceneBase(AppConfig.imageLoader.loadBitmap("menubtn.png", AppConfig.bitmapOptions),
	    			AppConfig.imageLoader.loadBitmap("menubtn2.png", AppConfig.bitmapOptions));
			btn.setPosition(0, 720);
			btn.setAnchor(0.0f, 1.0f);
			btn.setId(900L);
			btn.setClickListener(new ClickListener() {
				@Override
				public void onClick(TouchEvent event) {
					// Unlike the other buttons, the menu is opened by posting to the activity
					// handler, not through sendMessage.
					handler.post(new Runnable() {
						@Override
						public void run() {
							AppConfig.playClickSound();
							showMenu(true);
						}
					});
				}
			});
			rootLayer.addChild(btn, 100);
			registerButton(btn);

			btn = new SceneBase(AppConfig.imageLoader.loadBitmap("backbtn.png", AppConfig.bitmapOptions),
					AppConfig.imageLoader.loadBitmap("backbtn2.png", AppConfig.bitmapOptions));
			btn.setPosition(1280, 720);
			btn.setAnchor(1.0f, 1.0f);
			// The back button sends 901, which the handler turns into a switch to Xa_s. There is
			// no debounce here.
			btn.setId(901L);
			btn.setClickListener(new ClickListener() {
				@Override
				public void onClick(TouchEvent event) {
					AppConfig.playClickSound();
					FreePointScene.this.sendMessage(event.getId());
				}
			});
			rootLayer.addChild(btn, 100);
			registerButton(btn);

			// Banners are confined to the band y = 160..620.
			AppConfig.addBanner(rootLayer, AppConfig.bannerItems, 8, new Rect(0, 160, 1280, 620), null);

			super.buildScene();
	    }

		/**
		 * Looks the button up by id under the scene lock. If no button has that id, the call does
		 * nothing.
		 */
		public void setWatchAdEnabled(boolean b) {
			synchronized (sceneView) {
				SceneBase watchad = (SceneBase)rootLayer.findById(1101L);
				if(watchad != null) {
					watchad.setEnabled(b);
				}
			}
		}

		/**
		 * An id with no button, such as 1002, is ignored because findById returns nothing.
		 */
		public void setButtonEnabled(int id, boolean b) {
			synchronized (sceneView) {
				SceneBase btn = (SceneBase) rootLayer.findById((long) id);
				if (btn != null) {
					btn.setEnabled(b);
				}
			}
		}
	}
}
