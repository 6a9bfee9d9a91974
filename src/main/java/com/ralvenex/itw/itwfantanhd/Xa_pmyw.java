/*
 * Shows the web payment page for the cost passed in the "Cost" extra, in a WebView laid over a
 * full-screen view that draws the background and a close button. onCreate parses the cost, adds
 * CloseButtonView and then calls setupWebView, which sizes the page from a 720×1280 design and
 * loads the payment URL with user, game and cost. URLs the page navigates to set paymentSuccess; a
 * release on the close button sends 901 to WebPaymentHandler, which picks the next screen from
 * that flag and the account settings.
 */
package com.ralvenex.itw.itwfantanhd;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.util.DebugLog;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class Xa_pmyw extends Xa {

	/**
	 * Wraps WebPaymentHandler; CloseButtonView sends its close code through it.
	 */
	private Messenger replyMessenger = null;

	private WebView webView = null;

	/**
	 * Checked before the URL parsing, so once true it is never reset, and a later page cannot undo
	 * a success already seen.
	 */
	private boolean paymentSuccess = false;

	private CloseButtonView closeView = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		menuEnabled = false;
		keepScreenOn = false;
		bannerEnabled = false;
		backgroundEnabled = false;
		pageType = 128L;

		super.onCreate(savedInstanceState);

		if (AppConfig.gameId!=0 && savedInstanceState==null) {

			handler = new WebPaymentHandler(this);

			replyMessenger = new Messenger(handler);

			// Stays -1 when the extra is missing or not a number, and that value is still sent in
			// the URL.
			int cost = -1;

			try {

				String s = getIntent().getStringExtra("Cost");

				if(s!=null) {
					cost = Integer.valueOf(s);
				}

			} catch(Exception e) {
				DebugLog.log(e);
			}

			closeView = new CloseButtonView(this, replyMessenger);

			// Index 0 keeps the close view under the WebView that setupWebView adds later.
			rootLayout.addView(closeView, 0);

			startScene();

			setupWebView(cost);

		}

	}


	@Override
	protected void onDestroy() {

		// Releases the close view's bitmaps before the base class tears down.
		if(closeView != null) {
			closeView.recycleBitmaps();
		}

		super.onDestroy();
	}


	@Override
	public boolean onTouchEvent(MotionEvent me) {

		// Touches that reach the activity are passed on in screen pixels; handleTouch converts
		// them to background pixels.
		if(closeView != null) {
			closeView.handleTouch((int)me.getX(), (int)me.getY(), me.getAction());
		}

		return super.onTouchEvent(me);
	}


	/**
	 * Places the page in a 720×1280 design frame scaled to the visible display area: 12 from the
	 * left, 88 from the top, 696 wide and 1180 tall. A 1080×1920 frame gives a factor of 1.5: left
	 * 18, top 132, width 1044, height 1770.
	 */
	private void setupWebView(int cost) {

		// Get screen position and scaling

		Rect rc = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rc);

		int left = (int)(12.0F * (rc.width() / 720.0F));
		int top = (int)(88.0F * (rc.height() / 1280.0F));
		int width = (int)(696.0F * (rc.width() / 720.0F));
		int height = (int)(rc.height() / 1280.0F * 1180.0F);


		// Create web view

		webView = AppConfig.createWebView(this);

		WebSettings webSetting = webView.getSettings();

		webSetting.setSupportZoom(true);

		webView.setBackgroundColor(Color.WHITE);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

				switch (errorCode) {

					// Only host-lookup and timeout failures replace the page with the local
					// no-network text; other codes get the default handling.
					case ERROR_HOST_LOOKUP:
					case ERROR_TIMEOUT:
						String mime = "text/html";
						String encoding = "UTF-8";
						view.loadDataWithBaseURL(null, getString(R.string.nonetwork), mime, encoding, null);
						break;

					default:
						super.onReceivedError(view, errorCode, description, failingUrl);
				}

			}

			@TargetApi(23)
			@Override
			public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError ree) {

				// Routes the newer callback into the older one so both share the same handling; an
				// image or script of the page that fails leaves the page.
				if (req.isForMainFrame())
					onReceivedError(view, ree.getErrorCode(), ree.getDescription().toString(), req.getUrl().toString());

			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				// The first query parameter with a value tells whether the payment succeeded

				if(!paymentSuccess) {

					// Limit 2 keeps any later '?' inside the query. The first parameter containing
					// '=' decides the result: "?success=1" and "?flag&success=1" give true, while
					// "?result=ok&success=1" gives false.
					String[] u = url.split("\\?", 2);

					if(u.length>1) {

						String[] params = u[1].split("&", -1);

						paymentSuccess = false;

						for (String param : params) {

							String[] p = param.split("=", 2);

							if(p.length>1) {

								paymentSuccess = p[0].equals("success");
								break;

							}

						}

					}

				}

				super.onPageStarted(view, url, favicon);

			}

		});
		webView.setWebChromeClient(new WebChromeClient());


		// Place web view

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height, Gravity.START | Gravity.TOP);
		lp.leftMargin = left;
		lp.topMargin = top;
		webView.setLayoutParams(lp);


		// Load url

		webView.loadUrl(AppConfig.paymentUrl + String.format(Locale.US, "?userid=%d&games=%d&cost=%d", AppConfig.userId, AppConfig.gameId, cost));

		// Added last, so it draws above the close view at index 0.
		rootLayout.addView(webView);

	}


	/**
	 * Handles the close code on the activity's looper thread, holding the activity weakly, so a
	 * late message falls through to Handler's default handling.
	 */
	static class WebPaymentHandler extends Handler {

		private final WeakReference<Xa_pmyw> activityRef;

		WebPaymentHandler(Xa_pmyw activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			Xa_pmyw activity = activityRef.get();

			if(activity!=null) {

				switch (msg.what) {

					case 0:
					case 901:

						// A success seen in the page's URLs sends the player to Xa_c with a
						// continue message instead of taking the account route.
						if (activity.paymentSuccess) {

							AppConfig.showToast(activity, activity.getString(R.string.checkout_continue));

							activity.switchActivity(Xa_c.class);

							return;

						}

						// Only a linked account with no account held and no guest login goes to
						// Xa_s; every other combination goes to Xa_py.
						if (!AppConfig.hasAccount && AppConfig.accountLinked && !AppConfig.guestLogin) {
							activity.switchActivity(Xa_s.class);
						} else {
							activity.switchActivity(Xa_py.class);
						}

						return;


					default:
						break;
				}

			}

			super.handleMessage(msg);

		}

	}


	/**
	 * Draws paymentbg.png stretched to the view, with a two-state close button in the background's
	 * own pixel space, and turns a release over that button into message 901.
	 */
	protected class CloseButtonView extends View {

		private Matrix scaleMatrix = new Matrix();
		private Paint paint = new Paint();
		private Messenger replyMessenger = null;

		private int bgWidth = 0;
		private int bgHeight = 0;


		private float scaleX = 1.0f;
		private float scaleY = 1.0f;


		private Bitmap background = null;

		private Bitmap[] closeImages = new Bitmap[2];
		private Rect closeRect = new Rect(0, 0, 0, 0);
		private Rect srcRect = new Rect(0, 0, 0, 0);
		private int pressState = 0;


		public CloseButtonView(Context context, Messenger messenger) {

			super(context);

			setFocusable(true);

			replyMessenger = messenger;


			// Create objects

			paint.setFilterBitmap(true);
			paint.setAntiAlias(true);
			paint.setDither(true);


			// Initialize screen variables

			background = AppConfig.imageLoader.loadBitmap("paymentbg.png", AppConfig.bitmapOptions);

			// These reads, and the close-button reads below, depend on each load overwriting
			// AppConfig.bitmapOptions, so the loads and reads must keep this order.
			bgWidth  = AppConfig.bitmapOptions.outWidth;
			bgHeight = AppConfig.bitmapOptions.outHeight;


			// Initial scale from the screen size; onSizeChanged replaces it with the view's real
			// size.
			scaleX = (float)AppConfig.screenWidth / (float)bgWidth;
			scaleY = (float)AppConfig.screenHeight / (float)bgHeight;


			closeImages[0] = AppConfig.imageLoader.loadBitmap("payment_close.png", AppConfig.bitmapOptions);
			// Places the button 10 pixels in from the background's top-right corner; e.g. a
			// 720-wide background and a 60×60 button give left 650, top 10, right 710, bottom 70.
			closeRect.left = bgWidth - AppConfig.bitmapOptions.outWidth - 10;
			closeRect.top = 10;
			closeRect.right = closeRect.left + AppConfig.bitmapOptions.outWidth;
			closeRect.bottom = closeRect.top + AppConfig.bitmapOptions.outHeight;

			srcRect.left = 0;
			srcRect.top = 0;
			srcRect.right = AppConfig.bitmapOptions.outWidth;
			srcRect.bottom = AppConfig.bitmapOptions.outHeight;

			// Loaded after the rects are set, since this load overwrites the sizes they were read
			// from; the pressed image is drawn through the same srcRect.
			closeImages[1] = AppConfig.imageLoader.loadBitmap("payment_close2.png", AppConfig.bitmapOptions);

		}


		/**
		 * FILL stretches each axis on its own, matching scaleX and scaleY, so drawing and touch
		 * mapping agree.
		 */
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {

			// Recalculate screen

			scaleMatrix.setRectToRect(new RectF(0, 0, bgWidth, bgHeight), new RectF(0, 0, w, h), Matrix.ScaleToFit.FILL);

			scaleX = (float)w / (float)bgWidth;
			scaleY = (float)h / (float)bgHeight;

			super.onSizeChanged(w, h, oldw, oldh);

		}


		@Override
		protected void onDraw(Canvas canvas) {


			// Everything after this is drawn in background pixels, so closeRect needs no scaling
			// here.
			canvas.concat(scaleMatrix);


			// Draw background

			if(background != null) {
				canvas.drawBitmap(background, 0, 0, paint);
			}


			// Draw close button

			canvas.drawBitmap(closeImages[pressState], srcRect, closeRect, paint);



		}


		/**
		 * Maps screen pixels back to background pixels, the space closeRect is in; e.g. a scale of
		 * 1.5 turns x 990 into 660. A release inside sends close, any other action inside shows
		 * the pressed image, and a touch outside clears it without sending.
		 */
		public void handleTouch(int x, int y, int action) {

			// Scale pos

			x = (int)(x / scaleX);
			y = (int)(y / scaleY);


			boolean redraw = false;

			if(closeRect.contains(x, y)) {

				if(action == MotionEvent.ACTION_UP) {

					redraw = (pressState != 0);
					pressState = 0;


					// Send close message

					try {
						replyMessenger.send(Message.obtain(null, 901));
					} catch(Exception e) {
						DebugLog.log(e);
					}

				} else {

					redraw = (pressState != 1);
					pressState = 1;

				}

			} else {

				redraw = (pressState != 0);
				pressState = 0;

			}


			// Invalidates only when the press state actually changed.
			if(redraw) {

				invalidate();

			}

		}


		public void recycleBitmaps() {

			// Frees the background and the normal close image and nulls them; onDraw skips a null
			// background.
			if (background != null) {
				background.recycle();
				background = null;
			}

			if (closeImages[0] != null) {
				closeImages[0].recycle();
				closeImages[0] = null;
			}

		}

	}




}
