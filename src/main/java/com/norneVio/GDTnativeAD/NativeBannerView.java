/*
 * Shows one native ad as a banner inside a caller-supplied RelativeLayout container. The
 * constructor sizes the container from the "width" and "height" params or screen defaults, picks
 * one of three inflated layouts by aspect ratio, wires the close and click handlers and creates
 * the NativeAD loader. loadInProcess stores the listener and requests one ad, and AdListener keeps
 * the first result, starts its icon download and reports onADLoaded. showAD fills the views, makes
 * the banner visible, records the exposure and schedules this Runnable to request another ad 20
 * seconds later. cancleAD reports the close and drops that pending request.
 */
package com.norneVio.GDTnativeAD;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norneVio.ADAgents.GDTNativeAgent;
import com.norneVio.ADParam;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.List;

/**
 * The Runnable side exists for the delayed reload: run() is what showAD posts to mHandler.
 */
public class NativeBannerView extends RelativeLayout implements Runnable{

	private Context mContext;
	private NativeADDataRef adItem;
	private Bitmap iconBitmap; // adItem's icon, once downloaded
	/**
	 * Receives load, error, show, click and close events; it is null until loadInProcess sets it,
	 * and every call site checks for null.
	 */
	BannerADListener mListener = null;
	ViewHolder holder = new ViewHolder();
	private NativeAD nativeAD;
	String mCode;
	/**
	 * Bound to the looper of the thread that constructs the view; it queues the delayed reload,
	 * and cancleAD removes that reload through this same handler.
	 */
	Handler mHandler = new Handler();

	public interface BannerADListener {
		void onADLoaded(NativeBannerView view);
		void onADError(NativeBannerView view, int errorCode, String msg);
		void onADPresent(NativeBannerView view);
		void onADClicked(NativeBannerView view);
		void onADClosed(NativeBannerView view);
	}
	
	public NativeBannerView(Activity activity, String appId, String code, ADParam param, final RelativeLayout container) {
		super(activity);
		this.mContext = activity;
		mCode = code;
		
		// The container's own LayoutParams are edited in place, so the container must already
		// carry LayoutParams. A param of "" leaves the value at -1 (MATCH_PARENT), and a
		// non-numeric value makes parseInt throw.
		ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
		String temp = param.getValue("width");
		int width = -1;
		if (temp.length() > 0) {
			width = Integer.parseInt(temp);
		}
		layoutParams.width = width;
		
		int height = -1;
		temp = param.getValue("height");
		if (temp.length() > 0) {
			height = Integer.parseInt(temp);
		}
		layoutParams.height = height;

		WindowManager wm = activity.getWindowManager();
		int heightMax = wm.getDefaultDisplay().getHeight();

		// -1 is replaced with real pixels so that the aspect-ratio test below divides actual
		// sizes.
		if (layoutParams.width == -1) {
			layoutParams.width = wm.getDefaultDisplay().getWidth();
		}

		// The default height is a fixed dp value per orientation; at density 3.0, dip2px(45) =
		// (int)(135 + 0.5) = 135 px.
		if (layoutParams.height == -1) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				layoutParams.height = dip2px(45); 
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				layoutParams.height = layoutParams.width / 7;
				layoutParams.height = dip2px(50);
			}
		}

		Log.d(GDTNativeAgent.class.getName(), "with=" + width + "  height=" + height);

		int id;
		LayoutInflater inflater = activity.getLayoutInflater();
		// The aspect ratio picks the layout: 1080x150 gives 7.2 (tradition), 300x300 gives 1.0
		// (square), and 200x400 gives 0.5, which is below 0.67 (vertical).
		if ((float)layoutParams.width / layoutParams.height >= 1.3f) { //横图
			id = activity.getResources().getIdentifier("gdt_native_banner_tradition", "layout",
					activity.getPackageName());
			
		} else if ((float)layoutParams.width / layoutParams.height < 1.3f &&
				(float)layoutParams.width / layoutParams.height >= 0.67) {//方图
			id = activity.getResources().getIdentifier("gdt_native_banner_square", "layout",
					activity.getPackageName());
		} else {//竖图
			id = activity.getResources().getIdentifier("gdt_native_banner_vertical", "layout",
					activity.getPackageName());
		}
		
		View view = inflater.inflate(id, null);
		view.setLayoutParams(layoutParams);
		addView(view);
		setVisibility(View.INVISIBLE); // hide view before receiving ad


		// View ids are looked up by name at runtime, so all three layouts need label_app_name,
		// app_tv_desc, resource_icon, tv_state_id and close; without close, setOnClickListener
		// below throws.
		holder.title = view.findViewById(activity.getResources().getIdentifier("label_app_name", "id",
				activity.getPackageName()));
		holder.desc = view.findViewById(activity.getResources().getIdentifier("app_tv_desc", "id",
				activity.getPackageName()));
		holder.icon = view.findViewById(activity.getResources().getIdentifier("resource_icon", "id",
				activity.getPackageName()));
		holder.stateText = view.findViewById(activity.getResources().getIdentifier("tv_state_id", "id",
				activity.getPackageName()));
		holder.close = view.findViewById(activity.getResources().getIdentifier("close", "id",
												activity.getPackageName()));
		holder.close.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closing empties the whole container, not only this view, and cancels as cancleAD does.
				container.removeAllViews();
				cancleAD();
			}
		});

		// Clicks before an ad has loaded are ignored; otherwise the listener hears of the click
		// before the ad item handles it.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (adItem == null)
					return;

				if (mListener != null)
					mListener.onADClicked(NativeBannerView.this);

				adItem.onClicked(v);
			}
		});

		if(nativeAD == null)
			nativeAD = new NativeAD(activity, appId, code, new AdListener());
	}


	/**
	 * Set the listener before loading, because AdListener reports results only through mListener.
	 */
	public void loadInProcess(BannerADListener listener) {
		mListener = listener;
		loadAD();
	}

	/**
	 * Requests a single ad; run() also reaches this for the periodic reload.
	 */
	private void loadAD() {
        if (nativeAD != null) {
        	nativeAD.loadAD(1);
        }
	}


	/**
	 * Returns silently until an ad has loaded. The placeholder drawable is replaced here only if
	 * the icon has already downloaded; a later download sets the icon itself in AdListener.
	 */
	public void showAD() {
		if (adItem == null)
			return;

		holder.icon.setImageResource(mContext.getResources().getIdentifier("gdt_software_icon_bg", "drawable",
				mContext.getPackageName()));
		if (iconBitmap != null)
			holder.icon.setImageBitmap(iconBitmap);
		holder.title.setText(adItem.getTitle());
		holder.desc.setText(adItem.getDesc());
		freshStateButton();

		setVisibility(View.VISIBLE); // start to show ad
		adItem.onExposured(this);
		if (mListener != null)
			mListener.onADPresent(this);
		
		// Each call posts another reload 20 seconds out; only cancleAD removes pending posts.
		mHandler.postDelayed(this, 20 * 1000);
	}

	/**
	 * Does not hide or remove the view; the close button empties the container itself.
	 */
	public void cancleAD() {
		if (mListener != null)
			mListener.onADClosed(this);
		mHandler.removeCallbacks(this);
	}

	class AdListener implements NativeAD.NativeAdListener {

		@Override
		public void onADLoaded(List<NativeADDataRef> dataList) {
			// Only the first item is used, so the list must hold at least one. Clearing iconBitmap
			// keeps showAD from reusing the previous ad's icon.
			adItem = dataList.get(0);
			iconBitmap = null;
			
			NormalLoadPictrue pic = new NormalLoadPictrue();
			pic.getPicture(adItem.getIconUrl(), new NormalLoadPictrue.PicLoadListener() {

				@Override
				public void onLoaded(Bitmap bitmap) {
					iconBitmap = bitmap;
					holder.icon.setImageBitmap(bitmap);
				}
			});

			if (mListener != null)
				mListener.onADLoaded(NativeBannerView.this);
		}

		@Override
		public void onNoAD(AdError error) {
			if (mListener != null)
				mListener.onADError(NativeBannerView.this, error.getErrorCode(), error.getErrorMsg());
		}

		@Override
		public void onADStatusChanged(NativeADDataRef adData) {
			freshStateButton();
		}

		@Override
		public void onADError(NativeADDataRef adData, AdError error) {
			if (mListener != null)
				mListener.onADError(NativeBannerView.this, error.getErrorCode(), error.getErrorMsg());
		}
	}


	/**
	 * Non-app ads always get the same fixed label. App ads map their status code to a label: code
	 * 4 shows progress, so 37 becomes "37%", and an unlisted code falls back to the non-app label.
	 */
	private void freshStateButton() {
		if (adItem == null)
			return;

		if (!adItem.isAPP()) { // 普通链接类广告
			holder.stateText.setText("查看");
			return;
		}

		switch (adItem.getAPPStatus()) {
			case 1:
				holder.stateText.setText("打开");
				break;
			case 2:
				holder.stateText.setText("更新");
				break;
			case 4:
				holder.stateText.setText(adItem.getProgress() + "%");
				break;
			case 8:
				holder.stateText.setText("安装");
				break;
			case 0:
			case 16:
				holder.stateText.setText("下载");
				break;
			default:
				holder.stateText.setText("查看");
				break;
		}
	}

	/**
	 * The constructor fills only title, desc, icon, stateText and close; the other fields stay
	 * null.
	 */
	public static class ViewHolder {
		public TextView title, desc;
		public TextView stateText;
		public ImageView icon, state;
		public ImageView close;
		public ImageView floadIcon;
		public RatingBar ratingBar;
	}

	@Override
	public void run() {
		loadAD();
	}
	
	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating, using this view's display
	 * density.
	 */
	private int dip2px(float dpValue) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
