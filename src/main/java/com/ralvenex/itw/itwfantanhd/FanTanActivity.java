/*
 * Runs the offline four-seat game screen. onCreate seeds the shared GameState from saved
 * preferences, then builds a GameView inside a FrameLayout that also hosts any banner ad, and
 * keeps the window landscape and full screen. The view reports back through a Messenger, and
 * MessageHandler turns each message code into a menu, toast, restart or ad action on the main
 * thread. Banner and interstitial sources are picked by a weighted random draw over web, AdMob and
 * Facebook ads. Countdowns and the static adState decide when an ad is built or shown. Pause,
 * resume, restart and ad-resume paths hold gameView.lock while they change the view.
 */
package com.ralvenex.itw.itwfantanhd;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.util.DebugLog;
import com.ralvenex.itw.game.GameState;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 说明 ：番摊游戏的Activity
 */
public class FanTanActivity extends Activity implements MenuPopup.MenuListener {
	
	/**
	 * Tracks the interstitial pipeline and, being static, is shared by every instance: -1 means
	 * nothing is loading or ready, 0 a load is pending, 1 an AdMob ad is loaded and 2 a Facebook
	 * ad is. showInterstitial starts a load only while it is -1, and tryShowInterstitial puts it
	 * back to -1 after each attempt.
	 */
	public static int adState = -1;
	
	/* ------------------------------------------------------------------------
	 * 普通的成员变量
	 * ------------------------------------------------------------------------ */
	private FrameLayout adContainer = null;
	
	protected GameView gameView = null;			// 游戏View的实例
	
	/**
	 * The Messenger wraps handler and is passed to GameView, so messages sent through it arrive in
	 * MessageHandler.handleMessage; handler also carries the delayed first interstitial load.
	 */
	public Messenger messenger = null;
	public Handler handler = null;
	
	/**
	 * Set only by the exit dialog before finish(), so the onPause that follows skips pausing the
	 * game and turning on auto play.
	 */
	protected boolean leaving = false;			// 正在离开游戏标志
	/**
	 * Cleared with leaving on exit, after which onPause and onResume no longer pause or start
	 * AppConfig.musicPlayer.
	 */
	private boolean audioReady = false;			// 音效是否准备好的标志
	private boolean canExit = true;				// 游戏结束标志（防止多次触发结束游戏事件）
	
	/**
	 * Counts calls to showBannerAd: a banner is built only when the pre-decremented value reaches
	 * zero, then it resets, so with bannerInterval 3 every third call shows one; an ad click sets
	 * it to bannerIntervalAfterClick instead.
	 */
	private int bannerCountdown = AppConfig.bannerInterval;
	/**
	 * Counts calls to tryShowInterstitial the same way; an interstitial click sets it to
	 * interstitialIntervalAfterClick.
	 */
	private int interstitialCountdown = AppConfig.interstitialInterval;
	
	protected MenuPopup menu = null;					// 选项菜单
	
	/**
	 * At most one Facebook interstitial is held; loadFbInterstitial destroys an unloaded one
	 * before replacing it, and onDestroy destroys it.
	 */
	private InterstitialAd fbInterstitial = null;
	/**
	 * Kept while loaded so loadAdMobInterstitial can reuse it instead of requesting another.
	 */
	private com.google.android.gms.ads.InterstitialAd adMobInterstitial = null;
	
    /**
     * 说明 ：Activity创建事件
     * @param savedInstanceState
     */	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 获取配置数据
		try {
			// Everything in this block writes the shared GameState before GameView is built below;
			// an exception stops the rest of the block and is only logged, so later fields keep
			// whatever values they held.
			SharedPreferences sets = getSharedPreferences(AppConfig.prefsName, MODE_PRIVATE);
			
			// 初始化游戏数据
			GameState.session.reset();
			GameState.session.setGameType(1);
			GameState.gameId = 1;
			GameState.startSeat = AppConfig.random.nextInt(4);
			
			GameState.stats.setAccount(AppConfig.nickname);
			
			GameState.stats.setNickname(AppConfig.nickname);
			
			GameState.stats.setDeviceId(AppConfig.getDeviceId());
			
			GameState.session.setMode((int)GameState.mode);
			GameState.session.setNetworkGame(false);
			GameState.session.setWatchMode(false);
			
			// The table is created with the session's player count, then started with the game id
			// and start seat stored above; the seat loop below reads its player and role ids from
			// this started table.
			GameState.table = new com.ralvenex.itw.game.GameTable(1, GameState.session.getPlayerCount());
			GameState.table.setGameId(GameState.gameId);
			GameState.table.start(GameState.gameId, GameState.startSeat);
			
			// 获取得分
			long totalpoint = AppConfig.decodeLong(sets.getString("Record_Point", AppConfig.encodeLong(10000L)));
			// The saved total is an encoded string; a missing key falls back to 10000 and any
			// stored value below 1000 is raised to 1000, so 350 loads as 1000 while 4200 loads
			// unchanged.
			if ( totalpoint < 1000L )
				totalpoint = 1000L;
			
			GameState.stats.setPoint(totalpoint);
			// Seats all four players: each seat copies its player id and role id from the table,
			// the local player gets the saved total, and every other seat gets the points saved
			// under Record_Role plus its role id, defaulting to defaultRolePoint and raised to at
			// least 1000 in the same way.
			for ( int i=0; i<4; i++ ) {
				GameState.session.setPlayerId(i, GameState.table.getPlayerId(i));
				GameState.session.roleIds[i] = GameState.table.roleIds[i];
				
				if ( !GameState.isLocalPlayer(GameState.table.getPlayerId(i)) ) {
					long rolepoint = AppConfig.decodeLong(sets.getString("Record_Role" + String.valueOf(GameState.session.roleIds[i]), AppConfig.encodeLong((long)AppConfig.defaultRolePoint)));
					if ( rolepoint < 1000L )
						rolepoint = 1000L;
					
					GameState.session.points[i] = rolepoint;
				}
				else {
					GameState.session.points[i] = totalpoint;
				}
			}
			
			// The table and the session each hold their own bet unit and bet limit, set here with
			// separate values.
			GameState.table.setBetUnit(50L);
			GameState.table.setBetLimit(9L);
			GameState.session.state = 1;
			GameState.session.gameId = GameState.gameId;
			// Raised only after the table, seats and points are in place, so an exception earlier
			// in the block leaves it unset by this call.
			GameState.initialized = true;
			GameState.session.setBetUnit(50L);
			GameState.session.setBetLimit(9000L);
			GameState.aiDelayMin = 3;
			GameState.aiDelayMax = 9;
			GameState.turnDelayMin = 3;
			GameState.turnDelayMax = 10;
			
			GameState.networkGame = false;
			GameState.watchMode = false;
			GameState.minBet = 100;
			GameState.maxBet = 400;
			
			// Each lifetime statistic is read from its own encoded preference string, and an empty
			// string is passed to decodeLong when the key has never been written.
			GameState.stats.setTotalWinPoint(AppConfig.decodeLong(sets.getString("Record_TotalWinPoint", "")));
			GameState.stats.setTotalLosePoint(AppConfig.decodeLong(sets.getString("Record_TotalLosePoint", "")));
			GameState.stats.setCWinRounds(AppConfig.decodeLong(sets.getString("Record_CWinRounds", "")));
			GameState.stats.setCLoseRounds(AppConfig.decodeLong(sets.getString("Record_CLoseRounds", "")));
			GameState.stats.setTotalCoveredCardNum(AppConfig.decodeLong(sets.getString("Record_TotalCoveredCardNum", "")));
			GameState.stats.setTotalCoveredScore(AppConfig.decodeLong(sets.getString("Record_TotalCoveredSocre", "")));
			GameState.stats.setTotalExtraScore(AppConfig.decodeLong(sets.getString("Record_TotalExtraScore", "")));
			GameState.stats.setCompleteDragonTimes(AppConfig.decodeLong(sets.getString("Record_CompleteDragonTimes", "")));
			GameState.stats.setKillDragonTimes(AppConfig.decodeLong(sets.getString("Record_KillDragonTimes", "")));
			GameState.stats.setNoLeftTimes(AppConfig.decodeLong(sets.getString("Record_NoLeftTimes", "")));
			GameState.stats.setLastSevenTimes(AppConfig.decodeLong(sets.getString("Record_LastSevenTimes", "")));
			GameState.stats.setAllCoveredTimes(AppConfig.decodeLong(sets.getString("Record_AllCoveredTimes", "")));
			GameState.stats.setPlayTime(AppConfig.decodeLong(sets.getString("Record_PlayTime", "")));
			GameState.stats.setPlayCount(AppConfig.decodeLong(sets.getString("Record_PlayCount", "")));
		}
		catch ( Exception e ) {
			DebugLog.log(e);
		}
		
		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 隐藏状态栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		//设置Activity一直亮着
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// 设置显示方式为横向
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// Hardware volume keys adjust STREAM_MUSIC while this activity is in front. The title and
		// window flags above are set before setContentView at the end of onCreate, as Android
		// requires for requestWindowFeature.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// 获取配置数据
		try {
			// Second preference pass, in its own try so a failure here does not undo the game
			// setup above: reads the sound switch and records this launch.
			SharedPreferences sets = getSharedPreferences(AppConfig.prefsName, MODE_PRIVATE);
			SharedPreferences.Editor valueSets = sets.edit();
			
			// 获取音效开关设置
			AppConfig.soundEnabled = sets.getBoolean("Sound", true);
			
			// silentMode overrides the saved switch for this run only; the stored Sound value is
			// left as it was.
			if ( AppConfig.silentMode ) {
				// 关闭音效
				AppConfig.soundEnabled = false;
			}
			
			// Each onCreate counts as one play: the count loaded above is incremented and written
			// back with apply, which saves asynchronously.
			GameState.stats.addPlayCount();
			valueSets.putString("Record_PlayCount", AppConfig.encodeLong(GameState.stats.getPlayCount()));
			
			// 保存
			valueSets.apply();
		}
		catch ( Exception e ) {
			DebugLog.log(e);
		}
		
		// 建立消息处理句柄实例
		handler = new MessageHandler(this);
		// The handler and messenger must exist before GameView, because the view receives this
		// messenger in its constructor.
		messenger = new Messenger(handler);
		
        // 初始化Menu
        menu = new MenuPopup(this, this, getLayoutInflater());
        // This 3x3 grid is replaced by 5x5 every time showOptionsMenu builds the menu.
        menu.setColumns(3);
        menu.setRows(3);
        
        // adContainer is the content view: GameView is its first child, and a banner is layered
        // over it under the id ADBANNERID, which is how removeAd and the pause and resume code
        // find the current banner.
        adContainer = new FrameLayout(this);
		
		this.audioReady = true;
		GameState.running = true;
		
		// 标记允许绘图
		GameState.drawEnabled = true;
		GameState.drawPaused = false;
		
		// 建立GameView实例
		gameView = new GameView(this, messenger, true);
		gameView.requestFocus();
		gameView.setKeepScreenOn(true);
		
		adContainer.addView(gameView);
		gameView.start();
		
		setContentView(adContainer);
		
		// 延时显示广告
		handler.postDelayed(new Runnable() {
			public void run() {
				// The first interstitial load is deferred by ten seconds;
				// removeCallbacksAndMessages in onDestroy cancels it if the activity is destroyed
				// first.
				showInterstitial();
			}
		}, 10000L);
	}

    /**
     * 说明 ：Activity销毁事件
     */	
	@Override
	protected void onDestroy() {
		GameState.running = false;
		GameState.drawEnabled = false;

		if ( this.gameView != null ) {
			// Release runs while holding gameView.lock, the monitor the message handler and
			// lifecycle code take, so it cannot interleave with a turn, a restart or an ad resume;
			// the shared sprite and effect lists are then cleared under their own monitors.
			synchronized ( gameView.lock ) {
				this.gameView.release();
			}
			
			synchronized ( GameState.spriteList ) {
				GameState.spriteList.clear();
			}
			
			synchronized ( GameState.effectList ) {
				GameState.effectList.clear();
			}
		}
		
		// 销毁所有没处理的消息
		if ( handler != null ) {
			// A null token removes every pending message and runnable on this handler, including
			// the delayed interstitial load, so none of them reaches a destroyed activity.
			handler.removeCallbacksAndMessages(null);
		}
		
		// Destroys whatever banner is attached before the Facebook interstitial is destroyed and
		// dropped.
		removeAd();
		
		if ( fbInterstitial != null ) {
			fbInterstitial.destroy();
			fbInterstitial = null;
		}
		
		super.onDestroy();
	}
	
    /**
     * 说明 ：Activity暂停事件
     */	
	@Override
	protected void onPause() {
		// Music pauses even when the game does not, but no longer once the exit dialog has cleared
		// audioReady.
		if ( this.audioReady ) {
			if ( AppConfig.musicPlayer != null )
				AppConfig.musicPlayer.pause();
		}
		
		// While leaving, the game is not paused because the activity is about to finish; otherwise
		// drawing is paused, the view gets pause state 2 and auto play is switched on, all under
		// the view lock.
		if ( !leaving ) {
			// 标记正在暂停
			GameState.drawPaused = true;
			
			synchronized ( this.gameView.lock ) {
				// 暂停游戏
				this.gameView.setPause(2);
				
				this.gameView.autoPlay = true;
				this.gameView.applyAutoPlay();
			}
		}
		
		if ( adContainer != null ) {
			// Only an AdMob banner has pause and resume here; a web or Facebook banner under the
			// same id is left running.
			View adView = adContainer.findViewById(R.id.ADBANNERID);
			if ( adView != null && adView instanceof com.google.android.gms.ads.AdView ) {
				((com.google.android.gms.ads.AdView)adView).pause();
			}
		}
		
		// Pairs with registerReceiver in onResume; Android throws IllegalArgumentException when
		// unregistering a receiver that is not registered, so the two calls must stay in these two
		// callbacks.
		unregisterReceiver(batteryReceiver); 	//不检测电池状态变化
			
		super.onPause();
	}

    /**
     * 说明 ：Activity恢复事件
     */	
	@Override
	protected void onResume() {
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so batteryReceiver gets the current state
		// right after registering instead of waiting for the next change.
		registerReceiver(batteryReceiver, iFilter);
		
		if ( this.audioReady ) {
			if ( AppConfig.musicPlayer != null )
				AppConfig.musicPlayer.start();
		}
		
		// 恢复绘图
		GameState.drawPaused = false;
		
		if ( gameView != null ) {
			// Undoes onPause with pause state 0 and auto play off, under the view lock; auto play
			// ends up off even if the player had switched it on from the menu before pausing.
			synchronized ( this.gameView.lock ) {
				// 恢复游戏
				this.gameView.setPause(0);
				
				this.gameView.autoPlay = false;
				this.gameView.applyAutoPlay();
			}
		}
		
		if ( adContainer != null ) {
			View adView = adContainer.findViewById(R.id.ADBANNERID);
			if ( adView != null && adView instanceof com.google.android.gms.ads.AdView ) {
				((com.google.android.gms.ads.AdView)adView).resume();
			}
		}
		
        DebugLog.onActivityResumed(this);
        
		super.onResume();
	}
	
    /**
     * 说明 ：键盘松开事件
     * 参数 ：[IN]： keyCode KEY_CODE
     * 			   	 event  KEY_EVENT
     * 	     [OUT]：boolean
     */		
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// 以下处理虚拟按键
		switch ( keyCode ) {
			// Back passes true, so a press with the options menu open only closes it, and only a
			// press with the menu closed shows the exit dialog.
			case KeyEvent.KEYCODE_BACK : {
				// 显示退出信息
				showExitDialog(true);
				
				return true;
			}
						
			// Every direction key and Enter trigger the same confirm action on the game view;
			// returning true keeps them from the default handling.
			case KeyEvent.KEYCODE_DPAD_UP :
			case KeyEvent.KEYCODE_DPAD_DOWN :
			case KeyEvent.KEYCODE_DPAD_LEFT :
			case KeyEvent.KEYCODE_DPAD_RIGHT :
			case KeyEvent.KEYCODE_DPAD_CENTER :			
			case KeyEvent.KEYCODE_ENTER: {
				gameView.onConfirmKey();
				
				return true;
			}
			// The menu key toggles, because showOptionsMenu dismisses the menu when it is already
			// showing.
			case KeyEvent.KEYCODE_MENU: {
				showOptionsMenu(true);
				
				return true;
			}
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Shows message in the notify layout at the top centre for the long duration; an empty message
	 * shows nothing, and message must not be null because length() is called on it first.
	 */
	protected void showToast(String message) {
		if ( message.length() != 0 ) {
			// 载入Toast的视图组件
   			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.notify, null);
			
			TextView toastTxt = (TextView)layout.findViewById(R.id.message);
			toastTxt.setText(message);
			
			Toast messageToast = new Toast(this);
			messageToast.setView(layout);
			messageToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
			messageToast.setDuration(Toast.LENGTH_LONG);
			
			// 显示Toast
			try {
				messageToast.show();
			}
			catch ( Exception e ) {
				DebugLog.log(e);
			}
		}
	}
	
    /**
     * 说明 ：显示退出提示框
     * 参数 ：[IN]： closeMenuInstead 为true时，若关闭了选项菜单则不显示提示框
     * 
     */
	public void showExitDialog(boolean closeMenuInstead) {
		// With closeMenuInstead true, an open menu is closed instead and no dialog appears. With
		// closeMenuInstead false, the menu is closed if open and the dialog shows anyway.
		if ( !showOptionsMenu(false ) || !closeMenuInstead ) {
			// A final copy lets the button listener start the next activity and finish this one.
			final Activity activity = this;
			
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
			alertDialog.setTitle(R.string.alert_dlg_exittitle);
			alertDialog.setMessage(R.string.exitgamesmsg);
			alertDialog.setIcon(R.drawable.icon_sad);
			
			alertDialog.setPositiveButton(R.string.alert_dlg_ok,
										  new DialogInterface.OnClickListener() {
											  public void onClick(DialogInterface dialog, int whichButton) {
												  // canExit stops a second tap from starting
												  // Xa_sgl twice.
												  if ( canExit ) {
													  canExit = false;
													  leaving = true;
													  audioReady = false;
													  
													  // Opens Xa_sgl with the zoom transition and finishes
													  // this activity, so it leaves the back stack.
													  Intent intent = new Intent(activity, Xa_sgl.class);
													  startActivity(intent);
													  overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
													  finish();
												  }
											  }
										  });
			alertDialog.setNegativeButton(R.string.alert_dlg_cancel,
										  new DialogInterface.OnClickListener() {
											  public void onClick(DialogInterface dialog, int whichButton) {
											  }
										  });
			
			// 显示对话框
			try {
				// A failure in show() is logged, and the game continues without a dialog.
				alertDialog.show();
			}
			catch ( Exception e ) {
				DebugLog.log(e);
			}
		}
	}
	
    /**
     * 说明 ：此事件将处理屏幕触摸事件
     * 参数 ：[IN]： event 触摸事件
     * 			     缺省为MotionEvent实例
     * 	     [OUT]：boolean
     */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While the menu is open every touch on the activity is consumed; only ACTION_UP acts,
		// closing the menu, so a tap never passes to the default handling.
		if ( menu != null  && menu.isShowing() ) {
			switch ( event.getAction() ){
				case MotionEvent.ACTION_UP : {
					showOptionsMenu(false);
				}
			}
			
			return true;
		}
		else {
			return super.onTouchEvent(event);
		}
	}
	
	/**
	 * Detaches the view with id ADBANNERID from adContainer, then calls the destroy method
	 * matching its type: AdMob, WebView or Facebook. With no banner attached it does nothing, and
	 * a destroy failure is logged after the view is already removed.
	 */
	public void removeAd() {
		if ( adContainer != null ) {
			View adView = adContainer.findViewById(R.id.ADBANNERID);
			if ( adView != null ) {
				adContainer.removeView(adView);
				
				try {
					if ( adView instanceof com.google.android.gms.ads.AdView ) {
						((com.google.android.gms.ads.AdView)adView).destroy();
					}
					else if ( adView instanceof WebView ) {
						((WebView)adView).destroy();
					}
					else if ( adView instanceof com.facebook.ads.AdView ) {
						((com.facebook.ads.AdView)adView).destroy();
					}
				}
				catch ( Exception e ) {
					DebugLog.log(e);
				}
			}
		}
	}
	
	/**
	 * Decides whether and where to show a banner. The countdown must run out, then the old banner
	 * is removed, a weights string is chosen, a source index is drawn, and the matching show
	 * method builds the view.
	 */
	public void showBannerAd() {
		if ( --bannerCountdown > 0 ) {
			return;
		}
		
		bannerCountdown = AppConfig.bannerInterval;
		
		// 去除旧的广告
		removeAd();
		
		int adPos = -1;
		
		String ad = AppConfig.adWeights;
		boolean hasinfo = false;
		for ( AppConfig.AdSetting adSetting : AppConfig.adSettings ) {
			// The first ad setting with bit 0x08000 set supplies the weights; without one,
			// AppConfig.adWeights is used only when adFlags has the same bit, and otherwise no
			// banner is shown.
			if ( (adSetting.flags & 0x08000) > 0 ) {
				ad = adSetting.weights;
				hasinfo = true;
				break;
			}
		}
		
		if ( !hasinfo && ( AppConfig.adFlags & 0x08000 ) <= 0 ) {
			return;
		}
		
		String[] item = ad.split(",");
		
		int[] weightSet;
		int weight = 0;
		// An empty string or fewer than two entries falls back to {0,1,0,0} with total 1, so the
		// draw below always lands on index 1, the AdMob banner.
		if ( ad.length() <= 0 || item.length <= 1 ) {
			weightSet = new int[] { 0,1,0,0 };
			
			weight = 1;
		}
		else {
			// Otherwise the comma-separated entries become cumulative weights: "2,3,5" gives
			// {2,5,10} with total 10. Index 1 starts at 1, so if its entry fails to parse it keeps
			// weight 1, while any other entry that fails stays 0.
			weightSet = new int[item.length];
			for ( int i=0; i<weightSet.length; i++ ) {
				weightSet[i] = 0;
			}
			weightSet[1] = 1;
			
			weight = 0;
			for ( int i=0; i<item.length; i++ ) {
				try {
					weightSet[i] = Integer.parseInt(item[i], 10);
				}
				catch ( Exception e ) {
					DebugLog.log(e);
				}
				
				// Zero entries stay zero and can never be selected; each nonzero entry is replaced
				// by the running sum.
				if ( weightSet[i] == 0 ) {
					continue;
				}
				
				weight = weight + weightSet[i];
				weightSet[i] = weight;
			}
		}
		
		// nextInt needs a positive bound, hence the check. num then selects the first nonzero slot
		// whose cumulative value exceeds it: with {2,5,10}, a num of 4 selects index 1 and a num
		// of 7 selects index 2.
		if( weight >= 1 ) {
			int num = AppConfig.random.nextInt(weight);
			
			for ( int i=0; i<weightSet.length; i++ ) {
				if ( weightSet[i] == 0 ) {
					continue;
				}
				
				if ( num < weightSet[i] ) {
					adPos = i;
					break;
				}
			}
		}
		
		// 没有选中任何广告
		if ( adPos == -1 ) {
			return;
		}
		
		// Index 0 is the web banner, 1 AdMob, 2 Facebook, and any later index falls back to AdMob;
		// the show methods' return values are not used.
		if ( adPos == 0 ) {
			showWebBanner();
		}
		else if ( adPos == 1 ) {
			showAdMobBanner();
		}
		else if ( adPos == 2 ) {
			showFbBanner();
		}
		else {
			showAdMobBanner();
		}
	}

	/**
	 * Adds a WebView banner that loads the ad page with the banner size in its query, and returns
	 * 1; returns 0 when webAdUrl is empty. The view stays invisible until its first page finishes
	 * with a title equal to AppConfig.adPageTitle.
	 */
	private int showWebBanner() {
		if ( !"".equals(AppConfig.webAdUrl) ) {
			int[] imgsize = new int[2];
			AppConfig.getBannerSize(getBaseContext(), false, imgsize);
			
			final WebView webView = new WebView(this);
			webView.setId(R.id.ADBANNERID);
			
			webView.setWebViewClient(new WebViewClient() {
				// Only the first finished page decides visibility; later page loads inside the
				// banner go straight to the default handling.
				protected boolean pageLoaded = false;
				
				@Override
				public void onPageFinished(WebView view, String url) {
					if ( !pageLoaded ) {
						pageLoaded = true;
						
						String title = view.getTitle();
						// A different or missing title leaves the banner invisible but attached,
						// still holding its layout space until removeAd runs.
						if ( title != null && title.compareTo(AppConfig.adPageTitle) == 0 ) {
							webView.setVisibility(View.VISIBLE);
							webView.requestLayout();
							return;
						}
					}
					
					super.onPageFinished(view, url);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean result = true;
					
					// itw: links act on the banner itself: itw:close just removes it, while
					// itw:admob and itw:fbad open the matching ad through AppConfig and count as a
					// click.
					if ( "itw:close".equals(url) ) {
						removeAd();
					}
					else {
						boolean handle = false;
						
						if ( "itw:admob".equals(url) ) {
							AppConfig.openAdMobAd(FanTanActivity.this, null);
							handle = true;
						}
						
						if ( "itw:fbad".equals(url) ) {
							AppConfig.openFacebookAd(FanTanActivity.this, null);
							handle = true;
						}
						
						// A link is sent to an outside activity when it contains "?stay=1" or
						// "&stay=1".
						if ( url.contains("?stay=1") || url.contains("&stay=1") ) {
							Intent intent = new Intent(Intent.ACTION_VIEW,
										   			   Uri.parse(url));
							try {
								startActivity(intent);
							}
							catch( Exception e ) {
								DebugLog.log(e);
							}
							
							handle = true;
						}
						
						// A handled link counts as an ad click: the next banner waits
						// bannerIntervalAfterClick calls, the click is recorded, and this banner
						// is removed. Returning false for any other link lets the WebView load it
						// in place.
						if ( handle ) {
							AppConfig.adClicked = true;
							
							bannerCountdown = AppConfig.bannerIntervalAfterClick;
							
							AppConfig.recordAdClick(FanTanActivity.this, true);
							
							removeAd();
						}
						else {
							result = false;
						}
					}
					
					return result;
				}

				@TargetApi(24)
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
					String url = request.getUrl().toString();
					return this.shouldOverrideUrlLoading(view, url);
				}
			});

			webView.setWebChromeClient(new WebChromeClient());

			// The WebView takes the pixel size filled in by getBannerSize and is pinned to the top
			// start corner, while the AdMob and Facebook banners are centred horizontally.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imgsize[0], imgsize[1]);
			params.gravity = Gravity.TOP | Gravity.START;
			
			adContainer.addView(webView, params);
			
			webView.loadUrl(AppConfig.buildAdUrl(AppConfig.webAdUrl, 0, 
							AppConfig.appKey, AppConfig.appVersion,
							String.format(Locale.US, "&id=%d&w=%d&h=%d", 32768L, imgsize[0], imgsize[1])));
		
			// Set right after loadUrl is issued; onPageFinished arrives later on the main thread,
			// so the view is already invisible when the title check runs.
			webView.setVisibility(View.INVISIBLE);
			
			return 1;
		}
		
		return 0;
	}
	
	/**
	 * Adds an AdMob AdView sized by getBannerSize and returns 1, or returns 0 when no banner id is
	 * configured or setup throws. The ad request is posted 500 ms later, after the view is already
	 * in the container.
	 */
	private int showAdMobBanner() {
		if ( !"".equals(AppConfig.adMobBannerId) ) {
			int[] imgsize = new int[2];
			final AdSize adSize = AppConfig.getBannerSize(this, false, imgsize);
			
			try {
				// 增加位置
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imgsize[0], imgsize[1]);
				params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				
				AdView adView = new AdView(this);
				adView.setId(R.id.ADBANNERID);
				adView.setAdUnitId(AppConfig.adMobBannerId);
				adView.setAdSize(adSize);
				
				adView.setAdListener(new AdListener() {
					public void onAdLoaded() {
			            adView.requestLayout();
			            adView.bringToFront();
			            adView.invalidate();
			        }
			
			        // A failed load removes the banner view, so no banner appears until the
			        // countdown runs out again.
			        public void onAdFailedToLoad(int errorCode) {
			            removeAd();
			
			            super.onAdFailedToLoad(errorCode);
			        }

			        public void onAdOpened() {
			            
			        }

			        // Closing the opened ad hides and removes the banner.
			        public void onAdClosed() {
			            adView.setVisibility(View.INVISIBLE);
						
						removeAd();
			        }

			        // Leaving the app through the banner counts as a click: the countdown goes to
			        // the after-click interval, the click is recorded, and the banner is removed.
			        public void onAdLeftApplication() {
			        	adView.setVisibility(View.INVISIBLE);
						
						bannerCountdown = AppConfig.bannerIntervalAfterClick;
						
						AppConfig.adClicked = true;
						
						AppConfig.recordAdClick(FanTanActivity.this, true);
						
						removeAd();
			        }
				});
				
				adContainer.addView(adView, params);
				
				// This delayed load uses a separate main-looper Handler, not the activity's
				// handler, so removeCallbacksAndMessages in onDestroy does not cancel it.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					public void run() {
				        try {
							AdRequest adRequest = new AdRequest.Builder().build();
							adView.loadAd(adRequest);
				        }
				        catch ( Exception e ) {
				        	DebugLog.log(e);
				        }
					}
				}, 500L);
				
				return 1;
			}
			catch ( Exception e ) {
				DebugLog.log(e);
			}
		}
		
		return 0;
	}
	
	/**
	 * Adds a Facebook banner and returns 1, or 0 if setup throws; it stores the width from
	 * getBannerSize in AppConfig.bannerWidth and the chosen Facebook size's height in
	 * AppConfig.bannerHeight.
	 */
	private int showFbBanner() {
		int[] imgsize = new int[2];
		final AdSize adSize = AppConfig.getBannerSize(this, false, imgsize);
		
		try {
			AppConfig.bannerWidth = imgsize[0];
			AppConfig.bannerHeight = imgsize[1];
			
			// 增加位置
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imgsize[0], FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			
			// The AdMob size picked for this screen is mapped to a Facebook size: LEADERBOARD to
			// the 90-high banner, FULL_BANNER to the 50-high one, and anything else to 320 by 50.
			com.facebook.ads.AdSize fbAdSize = com.facebook.ads.AdSize.BANNER_320_50;
			if ( adSize == AdSize.LEADERBOARD ) {
				fbAdSize = com.facebook.ads.AdSize.BANNER_HEIGHT_90;
			}
			else if ( adSize == AdSize.FULL_BANNER ) {
				fbAdSize = com.facebook.ads.AdSize.BANNER_HEIGHT_50;
			}
			
			// 取得广告高度
			AppConfig.bannerHeight = fbAdSize.getHeight();
			
			com.facebook.ads.AdView adView = new com.facebook.ads.AdView(this, AppConfig.fbBannerId, fbAdSize);
			adView.setId(R.id.ADBANNERID);
			
			adView.setAdListener(new com.facebook.ads.AdListener() {
				
				@Override
				public void onError(Ad ad, AdError error) {
		            // Any load error removes the banner.
		            removeAd();
				}
				
				@Override
				public void onAdLoaded(Ad ad) {
		            adView.requestLayout();
		            adView.bringToFront();
		            adView.invalidate();
				}
				
				@Override
				public void onAdClicked(Ad ad) {
		        	// A click hides and removes the banner, with the same countdown and click
		        	// bookkeeping as the other banners.
		        	adView.setVisibility(View.INVISIBLE);
					
					bannerCountdown = AppConfig.bannerIntervalAfterClick;
					
					AppConfig.adClicked = true;
					
					AppConfig.recordAdClick(FanTanActivity.this, true);
					
					removeAd();
				}

				@Override
				public void onLoggingImpression(Ad ad) {
				}
			});
			
			adContainer.addView(adView, params);
			
			adView.loadAd();
		}
		catch ( Exception e ) {
			DebugLog.log(e);
			
			return 0;
		}
		
		return 1;
	}
	
	/**
	 * Starts loading an interstitial only when none is loading or ready. Weights are picked as in
	 * showBannerAd but with bit 0x010000, then a slot is drawn and the matching loader called. It
	 * never shows an ad; tryShowInterstitial does that.
	 */
	public void showInterstitial() {
		if ( adState > -1 ) {
			return;
		}
		
		adState = -1;
		
		String ad = AppConfig.adWeights;
		boolean hasinfo = false;
		for ( AppConfig.AdSetting adSetting : AppConfig.adSettings ) {
			if ( (adSetting.flags & 0x010000) > 0 ) {
				ad = adSetting.weights;
				hasinfo = true;
				break;
			}
		}
		
		if ( !hasinfo && ( AppConfig.adFlags & 0x010000 ) <= 0 ) {
			return;
		}
		
		String[] item = ad.split(",");
		
		int[] weightSet;
		int weight = 0;
		// The fallback table always yields slot 1, AdMob.
		if ( ad.length() <= 0 || item.length <= 1 ) {
			weightSet = new int[] { 0,1,0,0 };
			
			weight = 1;
		}
		else {
			weightSet = new int[item.length];
			for ( int i=0; i<weightSet.length; i++ ) {
				weightSet[i] = 0;
			}
			weightSet[1] = 1;
			
			weight = 0;
			// Parsing starts at index 1, so the first entry is never read and slot 0 keeps weight
			// 0. For "5,2,6" the table becomes {0,2,8} with total 8, and a num of 3 selects slot
			// 2, the Facebook loader.
			for ( int i=1; i<item.length; i++ ) {
				try {
					weightSet[i] = Integer.parseInt(item[i], 10);
				}
				catch ( Exception e ) {
					DebugLog.log(e);
				}
				
				if ( weightSet[i] == 0 ) {
					continue;
				}
				
				weight = weight + weightSet[i];
				weightSet[i] = weight;
			}
		}
		
		if( weight >= 1 ) {
			int num = AppConfig.random.nextInt(weight);
			
			int adPos = 0;
			for ( int i=0; i<weightSet.length; i++ ) {
				if ( weightSet[i] == 0 ) {
					continue;
				}
				
				if ( num < weightSet[i] ) {
					adPos = i;
					
					// Logs the cumulative table and the draw, for example
					// "Interstitial:[00][02][08]-3" for the case above.
					String log = "Interstitial:";
					for ( int j=0; j<weightSet.length; j++ ) {
						log = log + String.format(Locale.US, "[%02d]", weightSet[j]);
					}
					DebugLog.log(String.format(Locale.US, "%s-%d", log, num));
					
					break;
				}
			}
			
			// Only slot 2 uses Facebook; slots 0, 1 and any higher slot load AdMob.
			if ( adPos == 0 ) {
				loadAdMobInterstitial();
			}
			else if ( adPos == 1 ) {
				// AdMob
				loadAdMobInterstitial();
			}
			else if ( adPos == 2 ) {
				// Facebook
				loadFbInterstitial();
			}
			else {
				loadAdMobInterstitial();
			}
		}
	}
	
	/**
	 * Handles message 203. Between shows it only resumes the game. When the countdown runs out, it
	 * shows the ready interstitial named by adState, or resumes at once through continueAfterAd
	 * when nothing is loaded. adState is reset to -1 in every branch, so a later showInterstitial
	 * can start the next load.
	 */
	public void tryShowInterstitial() {
		if ( --interstitialCountdown > 0 ) {
			gameView.resumeGame();
			return;
		}
		
		interstitialCountdown = AppConfig.interstitialInterval;
		
		switch ( adState ) {
			//Facebook Interstitial
			case 2 : {
				// When the ad is shown, the game resumes from the ad's dismiss callback rather
				// than here.
				if ( fbInterstitial != null && fbInterstitial.isAdLoaded() ) {
					fbInterstitial.show();
				}
				else {
					continueAfterAd();
				}
				
				adState = -1;
				
				break;
			}
			
			//AdMob Interstitial
			case 1 : {
				if ( adMobInterstitial != null && adMobInterstitial.isLoaded() ) {
					adMobInterstitial.show();
				}
				else {
					continueAfterAd();
				}
				
				adState = -1;
				
				break;
			}
			
			default : {
				continueAfterAd();
				
				adState = -1;
			}
		}
	}
	
	/**
	 * Common path after an interstitial ends or is skipped: resumes the game, then asks
	 * showInterstitial to preload the next ad, which does nothing while adState is not -1.
	 */
	public void continueAfterAd() {
		gameView.resumeGame();
		
		showInterstitial();
	}
	
	/**
	 * Sets adState to 0 while a load is pending and to 1 once an ad is ready, reusing an ad that
	 * is still loaded; an empty unit id leaves adState at -1. A failed load resets it to -1.
	 */
	private void loadAdMobInterstitial() {
		if ( "".equals(AppConfig.adMobInterstitialId) ) {
			adState = -1;
			
			return;
		}
		
		adState = 0;
		
		try {
			if ( adMobInterstitial != null && adMobInterstitial.isLoaded() ) {
				adState = 1;
			}
			else {
			    adMobInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
				adMobInterstitial.setAdUnitId(AppConfig.adMobInterstitialId);
			    adMobInterstitial.setAdListener(new AdListener() {
			        public void onAdLoaded() {
			            adState = 1;
			        }

			        public void onAdFailedToLoad(int errorCode) {
			            adState = -1;

			            super.onAdFailedToLoad(errorCode);
			        }
			
			        public void onAdOpened() {
			        	
			        }

			        // Closing the ad resumes the game and queues the next load.
			        public void onAdClosed() {
			            continueAfterAd();
			        }

			        // Leaving the app from the ad also resumes and preloads, and counts as a
			        // click, lengthening the wait to interstitialIntervalAfterClick.
			        public void onAdLeftApplication() {
			            continueAfterAd();
						
						interstitialCountdown = AppConfig.interstitialIntervalAfterClick;
						
						AppConfig.adClicked = true;
						
						AppConfig.recordAdClick(FanTanActivity.this, true);
			        }
			    });
			
			    AdRequest adRequest = new AdRequest.Builder().build();
			    adMobInterstitial.loadAd(adRequest);
			}
		}
		catch ( Exception e ) {
			DebugLog.log(e);
		}
	}
	
	/**
	 * Falls back to AdMob when no Facebook id is set or when loading fails; otherwise adState goes
	 * to 0 and becomes 2 once the ad loads, reusing one that is already loaded.
	 */
	private void loadFbInterstitial() {
		if ( "".equals(AppConfig.fbInterstitialId) ) {
			loadAdMobInterstitial();
			
			return;
		}
		
		adState = 0;
		
		try {
			if ( fbInterstitial != null && fbInterstitial.isAdLoaded() ) {
				adState = 2;
			}
			else {
				// An old ad that never loaded is destroyed before its reference is replaced.
				if ( fbInterstitial != null ) {
					fbInterstitial.destroy();
				}
				
				fbInterstitial = new InterstitialAd(this, AppConfig.fbInterstitialId);
			    fbInterstitial.setAdListener(new InterstitialAdListener() {
					
					@Override
					public void onInterstitialDisplayed(Ad ad) {
					}
					
					@Override
					public void onInterstitialDismissed(Ad ad) {
						continueAfterAd();
					}
					
					@Override
					public void onError(Ad ad, AdError er) {
						loadAdMobInterstitial();
					}
					
					@Override
					public void onAdLoaded(Ad ad) {
						adState = 2;
					}
					
					@Override
					public void onAdClicked(Ad ad) {
						// A click resumes the game straight away and applies the longer
						// after-click interval.
						continueAfterAd();
						
						AppConfig.adClicked = true;
						
						interstitialCountdown = AppConfig.interstitialIntervalAfterClick;
						
						AppConfig.recordAdClick(FanTanActivity.this, true);
					}

					@Override
					public void onLoggingImpression(Ad ad) {
					}
				});
			    
			    fbInterstitial.loadAd();
			}
		}
		catch ( Exception e ) {
			DebugLog.log(e);
		}
	}
	
	/**
	 * Runs on the main thread where onCreate built it and holds the activity only weakly, so
	 * queued messages do not keep a finished activity in memory; messages arriving after it is
	 * collected are dropped. Each case maps a message code to one activity action, and any
	 * exception is printed instead of propagating.
	 */
	static class MessageHandler extends Handler {
		private final WeakReference<FanTanActivity> activityRef;
		
		MessageHandler(FanTanActivity activity) {
			this.activityRef = new WeakReference<FanTanActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			final FanTanActivity activity = this.activityRef.get();
			if (activity == null) {
				return;
			}
			
			try {
				// 处理返回的信息
				switch ( msg.what ) {
					// 10004 opens the menu, or closes it if it is already showing; 1014 only
					// closes it.
					case 10004: {
						activity.showOptionsMenu(true);
						break;
					}

					case 1014: {
						activity.showOptionsMenu(false);
						break;
					}
					
					// These codes are accepted and ignored.
					case 1004:
					case 1005:
					case 1012:
					case 1013: {
						break;
					}
					
					// The kick and point-shortage toasts fill their format strings from fields on
					// the game view, kickReason or requiredPoint.
					case 1006 : {
						activity.showToast(String.format(activity.getString(R.string.games_kickreson), activity.gameView.kickReason));
						
						break;
					}
					
					case 1003 : {
						activity.showToast(activity.getString(R.string.games_tobemaster));
						
						break;
					}
					
					case 1007 : {
						activity.showToast(activity.getString(R.string.games_kicksystemclose));
						
						break;
					}
					
					case 1008 : {
						activity.showToast(activity.getString(R.string.games_kicksystemmaintenance));
						
						break;
					}
					
					case 1009 : {
						activity.showToast(String.format(activity.getString(R.string.games_kicknopointatsession), activity.gameView.requiredPoint));
						
						break;
					}
					
					case 1010 : {
						activity.showToast(String.format(activity.getString(R.string.games_kicknopointatserver), activity.gameView.requiredPoint));
						
						break;
					}
					
					// Passes the message's two int arguments to turnDown while holding the view
					// lock.
					case 1002: {
						synchronized (activity.gameView.lock) {
							activity.gameView.turnDown(msg.arg1, msg.arg2);
						}
						
						break;
					}
					
					// Ad codes: 203 may show an interstitial, and 204 and 205 resume and preload,
					// all under the view lock; 201 and 202 add and remove the banner without it.
					case 203 : {
						synchronized (activity.gameView.lock) {
							activity.tryShowInterstitial();
						}
						
						break;
					}
					
					case 204: {
						synchronized (activity.gameView.lock) {
							activity.continueAfterAd();
						}
						
						break;
					}
					
					case 205 : {
						synchronized (activity.gameView.lock) {
							activity.continueAfterAd();
						}
						
						break;
					}
					
					case 201: {
						activity.showBannerAd();
						break;
					}
					
					case 202: {
						activity.removeAd();
						break;
					}
					
					// Stops the current game, fills timer row 1 with 1, the current time in ms and
					// 200, then restarts the shared table, all under the view lock.
					case 1001: {
						synchronized (activity.gameView.lock) {
							activity.gameView.stopGame();
							
							activity.gameView.timers[1][0] = 1L;
							activity.gameView.timers[1][1] = System.currentTimeMillis();
							activity.gameView.timers[1][2] = 200L;
							
							GameState.table.restart();
						}
						
						break;
					}
					
					default: {
						super.handleMessage(msg);
					}
				}
			}
			catch ( Exception e ) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Maps battery broadcasts to gameView.batteryState: 5 while charging or full, 0 to 4 for
	 * 20-percent bands from high to low, and 99 when the scale is not positive.
	 */
	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);

				if ( status == BatteryManager.BATTERY_STATUS_CHARGING
						|| status == BatteryManager.BATTERY_STATUS_FULL ) {
					// 充电状态
					gameView.batteryState = 5;
				}
				else {
					int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

					int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
					if ( scale > 0 ) {
						// The percentage is level*100/scale in float: level 45 of scale 100 gives
						// 45, which falls in the 40-to-60 band and sets state 2, while level 39 of
						// scale 200 gives 19.5 and state 4.
						float per = level * 100;
						per /= scale;
						if ( per >= 80 ) {
							gameView.batteryState = 0;
						}
						else if ( per >= 60 ) {
							gameView.batteryState = 1;
						}
						else if ( per >= 40 ) {
							gameView.batteryState = 2;
						}
						else if ( per >= 20 ) {
							gameView.batteryState = 3;
						}
						else {
							gameView.batteryState = 4;
						}
					}
					else {
						gameView.batteryState = 99;
					}
				}
			}
		}
	};
	
	
	/**
	 * Handles taps from the options menu: music goes through AppConfig.toggleMusic, sound is
	 * flipped and saved under the same Sound key onCreate reads, and option opens the mode dialog.
	 */
	@Override
	public void onMenuItemSelected(MenuItem item) {
		switch ( item.getId() ) {
			case R.id.menu_music : {
				AppConfig.toggleMusic(this);
				
				break;
			}
			
			case R.id.menu_auto : {
				synchronized ( gameView.lock ) {
					// 切换状态
					if ( gameView.autoPlayAllowed ) {
						gameView.autoPlay = !gameView.autoPlay;
						
						gameView.applyAutoPlay();
					}
				}
				
				break;
			}
			
			case R.id.menu_sound : {
				AppConfig.soundEnabled = !AppConfig.soundEnabled;
				
				try {
					SharedPreferences sysSets = getSharedPreferences(AppConfig.prefsName, MODE_PRIVATE);
					SharedPreferences.Editor valueSets = sysSets.edit();
						
					valueSets.putBoolean("Sound", AppConfig.soundEnabled);
					valueSets.apply();
				}
				catch ( Exception e ) {
					DebugLog.log(e);
				}
				
				break;
			}
			
			case R.id.menu_exit : {
				// false means the dialog appears even while the menu is open; the menu is closed
				// first.
				showExitDialog(false);
				
				break;
			}
			
			case R.id.menu_option : {
				showModeDialog();
				
				break;
			}
			
			default : {
			}
		}
	}
	
	/**
	 * 说明 ：显示选项菜单时的处理
	 * 参数 ：[IN]： show 显示或是隐藏
	 *        [OUT]：boolean 是否成功显示或是隐藏
	 */
	protected boolean showOptionsMenu(boolean show) {
		// Returns true when it closed a showing menu or showed a new one, and false when there is
		// no menu, when show is false and nothing is open, or when showing failed.
		if ( menu == null ) {
			return false;
		}
		
		// Any call while the menu is open closes it, whatever show says, which is why the back and
		// menu keys toggle it.
		if ( menu.isShowing() ) {
			menu.dismiss();
			
			return true;
		}
		
		if ( show ) {
			ArrayList<MenuItem> items = new ArrayList<MenuItem>();

			// Each toggle item shows the action a tap would take: with music on it offers the
			// music-off icon and title, and sound and auto play work the same way.
			MenuItem item = new MenuItem();
			if ( AppConfig.musicEnabled ) {
				item.setIcon(AppConfig.imageLoader.loadBitmap("menu_musicoff.png", AppConfig.bitmapOptions));
				item.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_musicoff2.png", AppConfig.bitmapOptions));
				item.setTitle(getString(R.string.menu_txt_musicoff));
				item.setId(R.id.menu_music);
			}
			else {
				item.setIcon(AppConfig.imageLoader.loadBitmap("menu_musicon.png", AppConfig.bitmapOptions));
				item.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_musicon2.png", AppConfig.bitmapOptions));
				item.setTitle(getString(R.string.menu_txt_musicon));
				item.setId(R.id.menu_music);
			}
			items.add(item);
			
			item = new MenuItem();
			if ( AppConfig.soundEnabled ) {
				item.setIcon(AppConfig.imageLoader.loadBitmap("menu_soundoff.png", AppConfig.bitmapOptions));
				item.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_soundoff2.png", AppConfig.bitmapOptions));
				item.setTitle(getString(R.string.menu_txt_soundoff));
				item.setId(R.id.menu_sound);
			}
			else {
				item.setIcon(AppConfig.imageLoader.loadBitmap("menu_soundon.png", AppConfig.bitmapOptions));
				item.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_soundon2.png", AppConfig.bitmapOptions));
				item.setTitle(getString(R.string.menu_txt_soundon));
				item.setId(R.id.menu_sound);
			}
			items.add(item);

			item = new MenuItem();
			if ( gameView.autoPlay ) {
				item.setIcon(AppConfig.imageLoader.loadBitmap("menu_autooff.png", AppConfig.bitmapOptions));
				item.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_autooff2.png", AppConfig.bitmapOptions));
				item.setTitle(getString(R.string.menu_txt_autooff));
				item.setId(R.id.menu_auto);
			}
			else {
				item.setIcon(AppConfig.imageLoader.loadBitmap("menu_autoon.png", AppConfig.bitmapOptions));
				item.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_autoon2.png", AppConfig.bitmapOptions));
				item.setTitle(getString(R.string.menu_txt_autoon));
				item.setId(R.id.menu_auto);
			}
			items.add(item);
			
			item = new MenuItem();
			item.setIcon(AppConfig.imageLoader.loadBitmap("menu_option.png", AppConfig.bitmapOptions));
			item.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_option2.png", AppConfig.bitmapOptions));
			item.setTitle(getString(R.string.menu_txt_option));
			item.setId(R.id.menu_option);
			items.add(item);
			
			item = new MenuItem();
			item.setIcon(AppConfig.imageLoader.loadBitmap("menu_exit.png", AppConfig.bitmapOptions));
			item.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_exit2.png", AppConfig.bitmapOptions));
			item.setTitle(getString(R.string.menu_txt_exit));
			item.setId(R.id.menu_exit);
			items.add(item);
			
			try {
				// Set to 5x5 before every show, overriding the 3x3 from onCreate; the menu is
				// anchored to adContainer.
				menu.setColumns(5);
				menu.setRows(5);
				
				menu.setItems(items);
				
				menu.show(adContainer);
				
				return true;
			}
			catch ( Exception e ) {
				DebugLog.log(e);
			}
		}
		
		return false;
	}
	
	/**
	 * Lets the player pick one of three modes from a spinner that opens on the current
	 * GameState.mode. OK stores the choice in GameState.mode and gameView.nextMode, saves it under
	 * SingleFanTanMode, and shows a toast only when the mode changed.
	 */
	private void showModeDialog() {
		//返回的Layout
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		final View optionsView = inflater.inflate(R.layout.optionsingleopen, null);
		optionsView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		
		String[] mode = new String[] { getString(R.string.option_txt_normal),
				getString(R.string.option_txt_circular), getString(R.string.option_txt_break)};
				
		// 作为显示光标的列表
		Spinner modeSpinner = ((Spinner)optionsView.findViewById(R.id.mode));
		ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				mode);
		modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		modeSpinner.setAdapter(modeAdapter);
		
		// 设置光标的初始位置
		modeSpinner.setSelection((int)GameState.mode);
		
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setIcon(R.drawable.icon_happy);
		alertDialog.setTitle(R.string.app_name);
		alertDialog.setView(optionsView);
		
		alertDialog.setPositiveButton(R.string.alert_dlg_ok,
									  new DialogInterface.OnClickListener() {
										  public void onClick(DialogInterface dialog, int whichButton) {
											  Spinner modeSpinner = ((Spinner)optionsView.findViewById(R.id.mode));
											  int index = modeSpinner.getSelectedItemPosition();
	
											  long lastMode = GameState.mode;
											  GameState.mode = index;
											  
											  // Any position outside 0 to 2 becomes 0, including
											  // -1, which AdapterView returns when nothing is
											  // selected.
											  if ( GameState.mode >= 3 ) {
												  GameState.mode = 0;
											  }
											  else if ( GameState.mode < 0 ) {
												  GameState.mode = 0;
											  }
											  
											  gameView.nextMode = (int)GameState.mode;
	
											  // 储存设置
											  try {
													SharedPreferences.Editor valueSets = getSharedPreferences(AppConfig.prefsName, MODE_PRIVATE).edit();
													valueSets.putLong("SingleFanTanMode", GameState.mode);
													valueSets.apply();
											  }
											  catch ( Exception e ) {
												  DebugLog.log(e);
											  }
											  
											  // Compares with the mode from before the dialog, so
											  // choosing the same mode saves it again but shows no
											  // toast.
											  if ( lastMode != GameState.mode ) {
												  showToast(getString(R.string.sessioninfo_txt_takeeffectnextgame));
											  }
										  }
									  });
		
		alertDialog.setNegativeButton(R.string.alert_dlg_cancel,
									  new DialogInterface.OnClickListener() {
										  public void onClick(DialogInterface dialog, int whichButton) {
										  }
									  });
		
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
			
		});
		
		// 显示对话框
		try {
			alertDialog.show();
		}
		catch ( Exception e ) {
			DebugLog.log(e);
		}				
	}
}
