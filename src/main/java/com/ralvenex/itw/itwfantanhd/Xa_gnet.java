package com.ralvenex.itw.itwfantanhd;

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
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvenex.itw.game.GameState;
import com.ralvenex.itw.callback.ConnectionListener;
import com.ralvenex.itw.callback.GameEventListener;
import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.status.BatteryReporter;
import com.ralvenex.itw.commonlib.util.DebugLog;
import com.ralvenex.itw.commonlib.protocol.command.CommandCodec;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Game table screen: hosts the game view, the in-game popup menu and the
 * session information dialog.
 */
@SuppressWarnings("deprecation")
public class Xa_gnet extends Activity implements GameEventListener, ConnectionListener, MenuPopup.MenuListener {
    protected MenuPopup menuPopup = null;

    private FrameLayout contentFrame = null;
    protected GameView gameView = null;
    protected boolean leaving = false;
    protected boolean resumed = false;
    private boolean playing = false;
    private boolean canNavigate = true;
    public boolean connected = false;
    public Messenger messenger = null;
    public Handler handler = null;
    private boolean batteryTaskRunning = false;
    private final Runnable errorDialogRunnable = new Runnable() {
        @Override
        public void run() {
            showErrorDialog();
        }
    };

    private Runnable queueRunnable = new Runnable() {
        @Override
        public void run() {
            if (AppConfig.pendingNotifies.size() > 0) {
                AppConfig.PendingNotify notify = AppConfig.pendingNotifies.remove(0);
                if (notify != null) {
                    AppConfig.showNotify(notify.type, Xa_gnet.this, Xa_gnet.this.handler, this, notify.title, notify.message, 1);
                }
            }
        }
    };

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        // batteryState: 0..4 = level bands from full to low, 5 = charging or full, 99 = unknown
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(android.content.Intent.ACTION_BATTERY_CHANGED)) {
                int p;
                int status = intent.getIntExtra("status", 0);
                boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL); 
                if (isCharging){
                	gameView.batteryState=5;
                	if(status==BatteryManager.BATTERY_STATUS_CHARGING)
                		p=255;
                    else
                    	p=100;
                }else{
                	int level = intent.getIntExtra("level", 0);
                	int scale = intent.getIntExtra("scale", 100);
                	if(scale>0){
                		float percent = ((float)(level*100))/((float)scale);
                		if(percent>=80.0F)
                			gameView.batteryState=0;
                		else if(percent>=60.0F)
                			gameView.batteryState=1;
                		else if(percent>=40.0F)
                			gameView.batteryState=2;
                		else if(percent>=20.0F)
                			gameView.batteryState=3;
                		else
                			gameView.batteryState=4;
                		p = (int)percent;
                	}else{
                		p=-1;
                		gameView.batteryState=99;
                	}
                }
                
                if(!batteryTaskRunning){
    				batteryTaskRunning=true;
    				final int reported = p;
    				new AsyncTask<Void, Void, Void>() {
    				    @Override
    				    protected Void doInBackground(Void... params) {
						    try{
	    					    BatteryReporter.report(reported);
						    }catch(Exception e){
						    	DebugLog.log(e); 
						    }
            				return null;
        			    }

    				    @Override
    				    protected void onPostExecute(Void v) {
    				        batteryTaskRunning=false;
    				    }
    				}.execute();	
    			}
            }
        }
    };

    @Override
    public void onConnectionLost(){
        leaving = true;
        if(connected){
            GameState.errorMessage = getString(R.string.error_login_loseconnection);
            handler.postDelayed(errorDialogRunnable,300);
        }
        connected = false;
        // notify to stop the threads
        GameState.running = false;
        GameState.receiving = false;
        synchronized(GameState.sendQueue) {
            GameState.sendQueue.notify();
        }
        synchronized(GameState.receiveQueue) {
            GameState.receiveQueue.notify();
        }
        GameState.connection.close();
    }

    @Override
    public void enqueueMessage(AppConfig.PendingNotify notify){
        AppConfig.pendingNotifies.add(notify);
        if(handler!=null)
            handler.postDelayed(queueRunnable, 500);
    }

    @Override
    public void returnToMenu() {
        leaving = true;
        connected = false;
        
        GameState.connection.close();
        
    	if(canNavigate){
    		canNavigate = false;
    			
	        playing = false;
        	startActivity(new Intent(this, Xa_w.class));
        	overridePendingTransition(R.anim.zoomin,R.anim.zoomout);
        	finish();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(AppConfig.gameId!=0 && savedInstanceState==null){
            GameState.errorMessage = "";
            GameState.gameListener = this;
            GameState.connectionListener = this;

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            hideSystemUi();

            try {
		    	SharedPreferences prefs = getSharedPreferences(AppConfig.prefsName, MODE_PRIVATE);
		    	AppConfig.soundEnabled = prefs.getBoolean("Sound", true);
		    	if(AppConfig.silentMode) AppConfig.soundEnabled=false;
		    }catch(Exception e){
		    	DebugLog.log(e);
			}

            handler = new GameHandler(this);
            messenger = new Messenger(handler);

            menuPopup = new MenuPopup(this, this, getLayoutInflater());
            menuPopup.setColumns(5);
            menuPopup.setRows(5);
            contentFrame = new FrameLayout(this);
            playing=true;

            GameState.running = true;
            GameState.receiving=true;
            GameState.drawPaused = false;

            gameView = new GameView(this, messenger, false);
            gameView.requestFocus();
            gameView.setKeepScreenOn(true);
            contentFrame.addView(gameView);
            
            gameView.start();

            setContentView(contentFrame);
            connected = true;
        } else {
            startActivity(new Intent(this, SplashActivity.class));
            overridePendingTransition(R.anim.zoomin,R.anim.zoomout);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        GameState.running = false;
        GameState.receiving = false;
        if(gameView!=null){
            synchronized(gameView.lock) {
                gameView.release();
            }
            synchronized(GameState.sendQueue) {
                GameState.sendQueue.clear();
            }
            synchronized(GameState.receiveQueue) {
                GameState.receiveQueue.clear();
            }
            gameView.running = false;
        }
        if(handler!=null){
            handler.removeCallbacksAndMessages(null); //clear any message in the queue
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if(playing && AppConfig.musicPlayer!=null) AppConfig.musicPlayer.pause();
        if(!leaving){
            showToast(getString(R.string.autoplay_pause));
            StringBuilder scmd = new StringBuilder(128);
            scmd.append(CommandCodec.encode(3037L));
            scmd.append("\u001f").append(GameState.seat).append("\u0001").append(0);
            GameState.connection.send(scmd.toString());
            GameState.drawPaused = true;
            synchronized(gameView.lock) {
                gameView.setPause(1);
                if(GameState.seat<4 && !GameState.session.getPlayer(GameState.seat).isInactive()){
                    gameView.autoPlay=true;
                    gameView.applyAutoPlay();
                }
            }
        }
         
        unregisterReceiver(batteryReceiver);        
        super.onPause();
    }

    @Override
    protected void onResume() {
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, ifilter);
        
        if(playing && AppConfig.musicPlayer!=null) AppConfig.musicPlayer.start();
        StringBuilder scmd = new  StringBuilder(128);
        scmd.append(CommandCodec.encode(3037L));
        scmd.append("\u001f").append(GameState.seat).append("\u0001").append(1);
        GameState.connection.send(scmd.toString());
        if(resumed) {
            GameState.drawPaused = false;
            synchronized(gameView.lock) {
                gameView.setPause(0);
                if(GameState.seat<4 && !GameState.session.getPlayer(GameState.seat).isInactive()){
                    gameView.autoPlay=false;
                    gameView.applyAutoPlay();
                }
            }
        }
        DebugLog.onActivityResumed(this);
        resumed=true;
        super.onResume();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	boolean handled = false;
        switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
            	confirmExit(true);
	            handled=true;
	            break;
	        case KeyEvent.KEYCODE_MENU:
	            showMenu(true);
	            handled=true;
	            break;
	        case KeyEvent.KEYCODE_DPAD_UP:
	        case KeyEvent.KEYCODE_DPAD_CENTER:
	        case KeyEvent.KEYCODE_ENTER:
	        case KeyEvent.KEYCODE_DPAD_LEFT:
	        case KeyEvent.KEYCODE_DPAD_RIGHT:
	        	gameView.onConfirmKey();
	        	handled=true;
	            break;
	        default:
	            handled = super.onKeyUp(keyCode, event);
	    }
        return handled;
    }

    protected void showErrorDialog(){
        if(GameState.errorMessage==null || GameState.errorMessage.length()<=0) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon_sad);
        builder.setTitle(R.string.app_name);
        builder.setMessage(GameState.errorMessage);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.alert_dlg_ok, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int whichButton) {
                	   if(!connected)
							if(canNavigate){
								canNavigate = false;
								leaving = true;
								playing = false;
								
								startActivity(new Intent(Xa_gnet.this, Xa_w.class));
							    overridePendingTransition(R.anim.zoomin,R.anim.zoomout);
							    finish();
							}
                       }
        });
        try {
            builder.show();
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    protected void showToast(String message) {
        if(message.length()==0) return;
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
        View layout = inflater.inflate(R.layout.notify, null);
        TextView text = (TextView)layout.findViewById(R.id.message);
        text.setText(message);
        Toast toast = new Toast(this);
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        try {
            toast.show();
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    private void confirmExit(boolean closeMenuInstead){
        if(!showMenu(false)||!closeMenuInstead){
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(R.string.alert_dlg_exittitle);
        	builder.setMessage(R.string.exitgamesmsg);
        	builder.setIcon(R.drawable.icon_sad);
	        
        	builder.setPositiveButton(R.string.alert_dlg_ok, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int whichButton) {
	                   leaving = true;
					   StringBuilder scmd = new  StringBuilder(128);
					   scmd.append(CommandCodec.encode(3005L));
					   scmd.append("\u001f").append(GameState.sessionId).append("\u0001").append(GameState.seat);
					   GameState.connection.send(scmd.toString());
					   if(canNavigate){
							canNavigate = false;
							playing=false;
							startActivity(new Intent(Xa_gnet.this, Xa_lb.class));
							overridePendingTransition(R.anim.zoomin,R.anim.zoomout);
							finish();
						}
	               }
        	});
        	builder.setNegativeButton(R.string.alert_dlg_cancel, 
              new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                  }
        	});
        	try {
        		builder.show();
        	} catch (Exception e) {
        		DebugLog.log(e);
        	}
        }
    }

    // This snippet hides the system bars.
    protected void hideSystemUi() {
        // Sticky immersive mode: hide the status and navigation bars.
        if(Build.VERSION.SDK_INT >= 19) {
            View decorView = getWindow().getDecorView();
            if(decorView!=null){
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN);
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            // The system bars became visible: hide them again.
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN);
                        }
                    }
                });
            }
        }
    }

    static class GameHandler extends Handler {
        private final WeakReference<Xa_gnet> activityRef;
        GameHandler(Xa_gnet activity) {
            activityRef = new WeakReference<Xa_gnet>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Xa_gnet activity = activityRef.get();
            if (activity != null) {
                try {
                    switch(msg.what) {

                        case 1001: {
                            synchronized(activity.gameView.lock) {
                                activity.gameView.refresh();
                            }
                            break;
                        }
                        case 1002: {
                            synchronized(activity.gameView.lock) {
                                activity.gameView.onGameEvent(msg.arg1, msg.arg2);
                            }
                            break;
                        }

                        case 1003: {
                            activity.showToast(activity.getString(R.string.games_tobemaster));
                            break;
                        }

                        case 1004:
                        case 1005:
                        case 10002:
                            break;
                        
                        case 1006:
                            activity.showToast(String.format(activity.getString(R.string.games_kickreson), activity.gameView.kickReason));
                            break;

                        case 1007:
                            activity.showToast(activity.getString(R.string.games_kicksystemclose));
                            break;

                        case 1008:
                            activity.showToast(activity.getString(R.string.games_kicksystemmaintenance));
                            break;

                        case 1009:
                            activity.showToast(String.format(activity.getString(R.string.games_kicknopointatsession), activity.gameView.requiredPoint));
                            break;

                        case 1010:
                            activity.showToast(String.format(activity.getString(R.string.games_kicknopointatserver), activity.gameView.requiredPoint));
                            break;

                        case 1011:{
                            activity.showToast((String)msg.obj);
                            break;
                        }
                        
                        case 1012: {
			    		    StringBuilder scmd = new  StringBuilder(128);
			    		    scmd.append(CommandCodec.encode(1017L));
			    		    scmd.append("\u001f").append(2);
			    		    GameState.connection.send(scmd.toString());
                            
                            if(activity.canNavigate){
                                activity.canNavigate = false;
                                activity.leaving = true;
                                activity.playing = false;

                                activity.startActivity(new Intent(activity, Xa_lb.class));
                                activity.overridePendingTransition(R.anim.zoomin,R.anim.zoomout);
                                activity.finish();
                            }
                            break;
                        }

                        case 1013: {
                        	activity.connected = false;
                        	if(activity.canNavigate){
								activity.canNavigate = false;
								activity.leaving = true;
								activity.playing = false;
								
								activity.startActivity(new Intent(activity, Xa_w.class));
								activity.overridePendingTransition(R.anim.zoomin,R.anim.zoomout);
								activity.finish();							
							}
                        	break;
                        }
             
                        case 10004:{
                        	activity.showMenu(true);
                            break;
                        }

                    	case 1014:{
                    		activity.showMenu(false);
                    		break;
                    	}
                        default:

                            super.handleMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onMenuItemSelected(MenuItem m) {
        switch(m.getId()){
            case R.id.menu_music:
                AppConfig.toggleMusic(this);
                break;
            case R.id.menu_sound:
                AppConfig.soundEnabled = !AppConfig.soundEnabled;
                try {
                    SharedPreferences prefs = this.getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("Sound", AppConfig.soundEnabled);
                    editor.apply();
                } catch(Exception e) {
                    DebugLog.log(e);
                }
                break;
            case R.id.menu_auto:
                synchronized(gameView.lock) {
                    if(!GameState.session.getPlayer(GameState.seat).isInactive() && gameView.autoPlayAllowed) {
                        gameView.autoPlay = !gameView.autoPlay;
                        gameView.applyAutoPlay();
                    }
                }
                break;
            case R.id.menu_option:
                showSessionDialog();
                break;
            case R.id.menu_exit:
                StringBuilder scmd = new  StringBuilder(128);
                scmd.append(CommandCodec.encode(1017L));
                scmd.append("\u001f").append(1);
                GameState.connection.send(scmd.toString());
                try {
                    Thread.sleep(2000);
                } catch(Exception e) {
                    DebugLog.log(e);
                }
                confirmExit(false);
                break;
        }
    }

    protected boolean showMenu(boolean force){
    	if(menuPopup==null) return false; else if(menuPopup.isShowing()){
            menuPopup.dismiss();
        } else if(force){
            ArrayList<MenuItem> items = new ArrayList<MenuItem>();
            MenuItem m = new MenuItem();
            if(AppConfig.musicEnabled){
                m.setIcon(AppConfig.imageLoader.loadBitmap("menu_musicoff.png", AppConfig.bitmapOptions));
                m.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_musicoff2.png", AppConfig.bitmapOptions));
                m.setTitle(getString(R.string.menu_txt_musicoff));
                m.setId(R.id.menu_music);
            } else{
                m.setIcon(AppConfig.imageLoader.loadBitmap("menu_musicon.png", AppConfig.bitmapOptions));
                m.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_musicon2.png", AppConfig.bitmapOptions));
                m.setTitle(getString(R.string.menu_txt_musicon));
                m.setId(R.id.menu_music);
            }
            items.add(m);

            m = new MenuItem();
            if(AppConfig.soundEnabled){
                m.setIcon(AppConfig.imageLoader.loadBitmap("menu_soundoff.png", AppConfig.bitmapOptions));
                m.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_soundoff2.png", AppConfig.bitmapOptions));
                m.setTitle(getString(R.string.menu_txt_soundoff));
                m.setId(R.id.menu_sound);
            } else{
                m.setIcon(AppConfig.imageLoader.loadBitmap("menu_soundon.png", AppConfig.bitmapOptions));
                m.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_soundon2.png", AppConfig.bitmapOptions));
                m.setTitle(getString(R.string.menu_txt_soundon));
                m.setId(R.id.menu_sound);
            }
            items.add(m);

            m = new MenuItem();
            if(gameView.autoPlay){
                m.setIcon(AppConfig.imageLoader.loadBitmap("menu_autooff.png", AppConfig.bitmapOptions));
                m.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_autooff2.png", AppConfig.bitmapOptions));
                m.setTitle(getString(R.string.menu_txt_autooff));
                m.setId(R.id.menu_auto);
            } else{
                m.setIcon(AppConfig.imageLoader.loadBitmap("menu_autoon.png", AppConfig.bitmapOptions));
                m.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_autoon2.png", AppConfig.bitmapOptions));
                m.setTitle(getString(R.string.menu_txt_autoon));
                m.setId(R.id.menu_auto);
            }
            items.add(m);

            m = new MenuItem();
            m.setIcon(AppConfig.imageLoader.loadBitmap("menu_option.png", AppConfig.bitmapOptions));
            m.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_option2.png", AppConfig.bitmapOptions));
            m.setTitle(getString(R.string.menu_txt_option));
            m.setId(R.id.menu_option);
            items.add(m);

            m = new MenuItem();
            m.setIcon(AppConfig.imageLoader.loadBitmap("menu_exit.png", AppConfig.bitmapOptions));
            m.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_exit2.png", AppConfig.bitmapOptions));
            m.setTitle(getString(R.string.menu_txt_exit));
            m.setId(R.id.menu_exit);
            items.add(m);

            try {
		    	menuPopup.setColumns(5);
                menuPopup.setRows(5);
                menuPopup.setItems(items);
                menuPopup.show(contentFrame);
            } catch(Exception e) {
                DebugLog.log(e);
                return false;
            }
        } else return false;
        return true;
    }

    private void showSessionDialog() {
        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.opensession, null);
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT));

        Spinner s = (Spinner)view.findViewById(R.id.bet2);
        s.setVisibility(View.GONE);
        EditText et = (EditText)view.findViewById(R.id.bet1);
        et.setVisibility(View.VISIBLE);
        et.setText(String.format(Locale.US, getString(R.string.sessioninfo_txt_info), GameState.session.buyIn));
        et.setEnabled(false);

        String[] speeditems = new String[3];
        speeditems[0] = getString(R.string.lobby_speed_txt_1);
        speeditems[1] = getString(R.string.lobby_speed_txt_2);
        speeditems[2] = getString(R.string.lobby_speed_txt_3);
        s = (Spinner)view.findViewById(R.id.speed);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, speeditems);
        s.setAdapter(adapter);
        s.setSelection(GameState.session.speed);
        s.setEnabled(false);

        //round
        String[] items = new String[GameState.roundOptions.size()];
        int select = 0;
        int i=0;
        for(Integer x : GameState.roundOptions) {
            if(x == GameState.session.rounds) select = i;
            if(x==0) {
                items[i++] = getString(R.string.lobby_round_txt_1);
            } else items[i++] = String.format(Locale.US, getString(R.string.lobby_round_txt_2), x);
        }
        s = (Spinner)view.findViewById(R.id.round);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
        s.setAdapter(adapter);
        s.setSelection(select);
        s.setEnabled(false);

        String[] modeitem = new String[3];
        modeitem[0] = getString(R.string.option_txt_normal);
        modeitem[1] = getString(R.string.option_txt_circular);
        modeitem[2] = getString(R.string.option_txt_break);

        s = (Spinner)view.findViewById(R.id.mode);
        adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, modeitem);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(adapter);
        s.setSelection(GameState.session.mode);
        s.setEnabled(false);

        et = (EditText)view.findViewById(R.id.note);
        et.setText(GameState.note);
        et.setEnabled(GameState.isHost && !GameState.noteLocked);

        et = (EditText)view.findViewById(R.id.pass);
        et.setText(GameState.password);
        et.setEnabled(GameState.isHost && !GameState.passwordLocked);

        CheckBox cb = (CheckBox)view.findViewById(R.id.exchangecard);
        cb.setChecked(GameState.session.isExchangeCard());
        cb.setEnabled(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon_happy);
        builder.setTitle(R.string.app_name);
        builder.setView(view);

        // Add action buttons
        builder.setPositiveButton(R.string.alert_dlg_ok,
        		new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(GameState.isHost) {
                    
                    String note;
                    if(!GameState.noteLocked){
                        EditText et = (EditText)view.findViewById(R.id.note);
                        note = et.getText().toString().trim();
                    }else{
                        note = GameState.note;
                    }

                    String pass;
                    if(!GameState.passwordLocked){
                        EditText et = (EditText)view.findViewById(R.id.pass);
                        pass = et.getText().toString().trim();
                    }else{
                        pass = GameState.password;
                    }
                    if(GameState.password.compareTo(pass)!=0 || GameState.note.compareTo(note)!=0){
                        StringBuilder scmd = new  StringBuilder(128);
                        scmd.append(CommandCodec.encode(2004L));
                        scmd.append("\u001f").append(pass).append("\u0001").append(note);
                        GameState.connection.send(scmd.toString());
                        GameState.password = pass;
                        GameState.note = note;
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.alert_dlg_cancel,
        		new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {

            }
        });

        try {
            builder.show();
        } catch(Exception e) {
            DebugLog.log(e);
        }
    }

}
