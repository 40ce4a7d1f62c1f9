/*
 * Shows one native ad as a square modal dialog built entirely in code. The constructor creates the
 * NativeAD loader and reports onADClosed whenever the dialog is dismissed. loadInProcess requests
 * one ad, and onAdLoaded keeps the first item, downloads its main image and only then marks the
 * dialog ready and reports onADLoaded. showAD calls show(), whose first run goes through onCreate
 * to size the dialog from the screen and build the views from adItem, so it has to follow a
 * successful load. AQuery fetches the icon and main image into the views, and clicks go to both
 * the listener and the ad item.
 */
package com.norneVio.GDTnativeAD;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.norneVio.GDTUtils.AutoAdjustSizeTextView;
import com.norneVio.GDTUtils.RoundImageView;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class NativeDialogView extends Dialog {
	private ViewGroup rootLayout;
    /**
     * Set only once the main image download finishes, not when the ad data arrives.
     */
    private boolean mIsReady = false;
    private DialogADListener mListener = null;
    private Context mContext;
    private RoundImageView icon;
    private TextView title;
    private AutoAdjustSizeTextView description;
    private LinearLayout rootContanier;
    private LinearLayout titleContanier;
    private FrameLayout frame;
    /**
     * Side length in pixels of the square content. It stays 0 until onCreate computes it, so
     * addView and creatRootLayout must run after that.
     */
    private int width = 0;
    private float scaleX = 0;
    private float scaleY = 0;
    private ImageView mWebImgView;
    /**
     * Holds the downloaded main image; the image on screen is loaded separately by AQuery in
     * creatRootLayout.
     */
    private Bitmap mWebBitmap;
    private ImageView mCloseImgView;
	private AQuery aQuery;
	
	private NativeAD nativeAD;
	private NativeADDataRef adItem;
    
    public interface DialogADListener {
        void onADLoaded(NativeDialogView dialog);
        void onADError(NativeDialogView dialog, int errorCode, String msg);
        void onADPresent(NativeDialogView dialog);
        void onADClicked(NativeDialogView dialog);
        void onADClosed(NativeDialogView dialog);
    }

	public NativeDialogView(Context context,String appId, String code) {

		super(context);
		this.mContext = context;
		aQuery = new AQuery(mContext);
		
		if (nativeAD == null) {
			nativeAD = new NativeAD(context, appId, code, new ADListener());
		}
		
		// The close button and cancleAD both call dismiss(), so both end up here.
		setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (mListener != null) {
					mListener.onADClosed(NativeDialogView.this);
				}
			}
		});

	}
	
	/**
	 * Builds the tree under frame: a vertical rootContanier holds the title row (icon plus title),
	 * the description and the image area from creatRootLayout, and the close button overlays the
	 * top right of frame. It reads adItem throughout.
	 */
	private void addView(){

		LinearLayout.LayoutParams rootContanierParames = new LinearLayout.LayoutParams(width , width);
		rootContanierParames.gravity = Gravity.CENTER;		
		rootContanier = new LinearLayout(getContext());
		rootContanier.setOrientation(LinearLayout.VERTICAL);
		rootContanier.setGravity(Gravity.CENTER);
		

		// Sizes are fractions of width, with the integer division done first. For width 972 the
		// title row is 972/9*2 = 216 px, the icon 972/5 = 194 px and the description 972/9 = 108
		// px tall.
		LinearLayout.LayoutParams titleConatinerParames = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, width / 9 * 2);
		titleConatinerParames.gravity = Gravity.CENTER_VERTICAL;
		titleContanier = new LinearLayout(getContext());
		titleContanier.setLayoutParams(titleConatinerParames);
		titleContanier.setOrientation(LinearLayout.HORIZONTAL);
		titleContanier.setGravity(Gravity.CENTER_VERTICAL);
		titleContanier.setPadding(dpToPx(8), 0, dpToPx(8), 0);
		rootContanier.addView(titleContanier);
		
		FrameLayout.LayoutParams iconParames = new FrameLayout.LayoutParams(width / 5 , width / 5);
		iconParames.gravity = Gravity.CENTER_VERTICAL;
		icon = new RoundImageView(getContext());
		icon.setLayoutParams(iconParames);
		icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		aQuery.id(icon).image(adItem.getIconUrl(),false,true);
		titleContanier.addView(icon);
	

		LinearLayout.LayoutParams titleParames = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,  width / 9 * 2);
		titleParames.gravity = Gravity.CENTER_VERTICAL;
		title = new TextView(getContext());
		title.setLayoutParams(titleParames);
		title.setPadding(dpToPx(8), 0, 0, 0);
		title.setGravity(Gravity.CENTER_VERTICAL);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		// Enlarges the default text size by 4 px.
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize()+ 4);
		title.setTextColor(Color.BLACK);
		title.setSingleLine();
		aQuery.id(title).text(adItem.getTitle());
		titleContanier.addView(title);
		
		
		LinearLayout.LayoutParams descriptionParames = new LinearLayout.LayoutParams(width, width / 9);
		descriptionParames.gravity = Gravity.CENTER;
		descriptionParames.setMargins(0, 0, 0, dpToPx(8));
		description = new AutoAdjustSizeTextView(getContext());
		description.setLayoutParams(descriptionParames);
		description.setGravity(Gravity.CENTER_VERTICAL);
		description.setTypeface(Typeface.SANS_SERIF);
		description.setSingleLine();
		description.setTextColor(Color.BLACK);
		description.setPadding(dpToPx(8), 0, dpToPx(8), 0);
		aQuery.id(description).text(adItem.getDesc());
		rootContanier.addView(description);

		creatRootLayout();
		rootContanier.addView(rootLayout);
		
		
		// The whole content area is the click target; the listener hears of the click first, then
		// the ad item handles it.
		aQuery.id(rootContanier).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onADClicked(NativeDialogView.this);
				}
				adItem.onClicked(v);
			}
		});
		
		
		mCloseImgView = new ImageView(mContext);
		FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp2.gravity = Gravity.RIGHT | Gravity.TOP;
		mCloseImgView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// The close image is read from the assets file gdt_bnclose.png and scaled by scaleX and
		// scaleY, so a 40 px asset at scale 3.09 becomes about 124 px. If reading fails, the close
		// view gets no image.
		Bitmap bitmap = null;
		AssetManager as = getContext().getResources().getAssets();
		try {
			InputStream is = as.open("gdt_bnclose.png");
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (bitmap != null) {
			DisplayMetrics outMetrics = new DisplayMetrics();
			((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
			Matrix matrix = new Matrix();
			matrix.postScale(scaleX, scaleY);
			Bitmap dstbmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			mCloseImgView.setImageBitmap(dstbmp);
		}
		

		FrameLayout.LayoutParams frameContanierParames = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		frame = new FrameLayout(getContext());
		frame.setLayoutParams(frameContanierParames);
		frame.setBackgroundColor(Color.WHITE);
		// rootContanier goes in before the close button, so the button draws on top of it.
		frame.addView(rootContanier);
		frame.addView(mCloseImgView, lp2);
	}
		
	
	/**
	 * Takes only the first item, so the list must not be empty. The listener hears onADLoaded only
	 * after NormalLoadPictrue returns the main image.
	 */
	private void onAdLoaded(List<NativeADDataRef> adList) {
		adItem = adList.get(0);

		NormalLoadPictrue pic = new NormalLoadPictrue();
		pic.getPicture(adItem.getImgUrl(), new NormalLoadPictrue.PicLoadListener() {
            @Override
            public void onLoaded(Bitmap bitmap) {
				mIsReady = true;
				mWebBitmap = bitmap;

				if (mListener != null)
					mListener.onADLoaded(NativeDialogView.this);
            }
        });

	}
	

	/**
	 * Set the listener first, because results arrive only through mListener.
	 */
	public void loadInProcess(DialogADListener listener) {
		mListener = listener;
		nativeAD.loadAD(1);
	}

	/**
	 * show() runs onCreate on first display, which builds the views; the exposure is recorded
	 * against rootContanier.
	 */
	public void showAD() {
	   show();
       if(adItem != null)
       	adItem.onExposured(rootContanier);
	   if (mListener != null)
		   mListener.onADPresent(this);
	}

	public void cancleAD() {
		dismiss();
	}
	

    public boolean isReady() {
        return mIsReady;
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this call precedes
        // super.onCreate and addContentView.
        requestFeature();
        super.onCreate(savedInstanceState);        
        int screenWidth = getScreenWidth(getContext());
        int screenHeight = getScreenHeight(getContext());
        
        // For a 1080x1920 portrait screen, width becomes 1080/10*9 = 972 and the scale 1080/350 =
        // 3.09. Landscape uses 8/10 of the height instead.
        if (screenWidth < screenHeight) {
			width = screenWidth / 10 * 9;
			scaleX = screenWidth / 350f;
		} else {
			width = screenHeight/ 10 * 8;
			scaleX = screenHeight / 350f;
		}
        scaleY = scaleX;
        
		// Runs after width and the scales are set, because every size in the tree derives from
		// them.
		addView();
		
		FrameLayout.LayoutParams rootContanierParames = new FrameLayout.LayoutParams(width , width);
		addContentView(frame, rootContanierParames);
		
		// Touches outside the dialog do not dismiss it.
		this.setCanceledOnTouchOutside(false);
        
    }
    
    /**
     * Builds the image area: the main ad image stretched to fill with FIT_XY, the gdt_logo
     * drawable at bottom right and a 25x13 dp guanggao_logo badge at bottom left, both found by
     * name at runtime.
     */
    private void creatRootLayout() {
		FrameLayout.LayoutParams rootLayoutParames = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
		rootLayout = new FrameLayout(getContext());
		rootLayout.setLayoutParams(rootLayoutParames);
		
		mWebImgView =  new ImageView(mContext);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mWebImgView.setLayoutParams(lp);
		mWebImgView.setScaleType(ImageView.ScaleType.FIT_XY);
		rootLayout.addView(mWebImgView);
        
        // AQuery loads the image asynchronously; the two flags turn off memory caching and turn on
        // file caching.
        aQuery.id(mWebImgView).image(adItem.getImgUrl(),false,true);
        
        //广点通图标
		ImageView log_guangdiantong = new ImageView(mContext);
		int id = mContext.getResources().getIdentifier("gdt_logo", "drawable", mContext.getPackageName());
		log_guangdiantong.setImageResource(id);
		FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp2.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		log_guangdiantong.setLayoutParams(lp2);
		rootLayout.addView(log_guangdiantong);
		
		// 广告图标
		ImageView guanggao_icon = new ImageView(mContext);
		int id_icon = mContext.getResources().getIdentifier("guanggao_logo", "drawable", mContext.getPackageName());
		guanggao_icon.setImageResource(id_icon);
		lp2 = new FrameLayout.LayoutParams(dpToPx(25), dpToPx(13));
		lp2.gravity = Gravity.LEFT | Gravity.BOTTOM;
		guanggao_icon.setScaleType(ImageView.ScaleType.FIT_XY);
		guanggao_icon.setLayoutParams(lp2);
		rootLayout.addView(guanggao_icon);
	}
    

    @Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	private void requestFeature() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
	
	/**
	 * Uses the system density rather than the dialog's context; at density 3.0, dpToPx(8) = 24.
	 */
	public static int dpToPx(float dp) {
		float px = dp * Resources.getSystem().getDisplayMetrics().density;
		return Math.round(px);
	}
	
	/**
	 * Uses the system scaledDensity, so the user's font scale counts; adding 0.5 before truncating
	 * rounds to the nearest pixel.
	 */
	public static int sp2px(float spValue) {
        final float fontScale = Resources.getSystem().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

	/**
	 * Reads the current display metrics, so the result follows orientation; onCreate compares
	 * height with width to choose portrait or landscape sizing.
	 */
	public static int getScreenHeight(Context context){
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		return displayMetrics.heightPixels;
	}	
	
	public static int getScreenWidth(Context context){
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		return displayMetrics.widthPixels;
	}

	/**
	 * Shrinks the text one pixel at a time on a copy of the paint until it fits, then applies that
	 * size once. For maxWidth 300 with 24 px padding on each side, the text must fit in
	 * 300-24-24-10 = 242 px; if no space is left, it returns without changes.
	 */
	private void autoAdjustTextSize(TextView tv, final int maxWidth, final String text){
		final int avaiWidth = maxWidth - tv.getPaddingLeft() - tv.getPaddingRight() - 10;// 10 is a buffer

		if(avaiWidth <= 0){
			return;
		}
		TextPaint textPaintClone = new TextPaint(tv.getPaint());
		float trySize = textPaintClone.getTextSize();
		while (textPaintClone.measureText(text) > avaiWidth) {
			trySize--;
			textPaintClone.setTextSize(trySize);
		}
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
	}

	/**
	 * Passes the loaded list to onAdLoaded and both failure callbacks to the listener; status
	 * changes are ignored.
	 */
	class ADListener implements NativeAD.NativeAdListener{

		@Override
		public void onADLoaded(List<NativeADDataRef> dataList) {
			onAdLoaded(dataList);
		}

		@Override
		public void onNoAD(AdError adError) {
            if (mListener!=null)
				mListener.onADError(NativeDialogView.this, adError.getErrorCode(), adError.getErrorMsg());
		}

		@Override
		public void onADStatusChanged(NativeADDataRef adData) {
			
		}

		@Override
		public void onADError(NativeADDataRef adData, AdError error) {
			if(mListener!=null)
				mListener.onADError(NativeDialogView.this, error.getErrorCode(), error.getErrorMsg());
		}
	}

}
