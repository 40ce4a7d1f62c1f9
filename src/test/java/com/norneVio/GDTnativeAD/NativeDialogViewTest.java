/*
 * Checks NativeDialogView against the ad file Ads writes for position d. Each test loads a dialog
 * in a bare Activity and waits until it reports ready, which happens only after its image
 * downloads. It then inspects the views found by child index under the window's content. The
 * listener proxy records each call in events.
 */
package com.norneVio.GDTnativeAD;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norneVio.GDTUtils.AutoAdjustSizeTextView;
import com.norneVio.GDTUtils.RoundImageView;
import com.qq.e.comm.util.AdError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeDialogViewTest {
	/**
	 * Long enough that the auto-sizing description must shrink its text to fit one line.
	 */
	private static final String DESC = "A description far too long to fit on the one line that the dialog gives it";
	private final List<String> events = new ArrayList<String>();
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		Ads.write("d.1.title=Dialog", "d.1.desc=" + DESC, "d.1.icon={host}/icon.png", "d.1.img={host}/img.png");
		activity = Robolectric.setupActivity(Activity.class);
	}

	private NativeDialogView loaded() throws Exception {
		NativeDialogView dialog = new NativeDialogView(activity, "app", "d");
		dialog.loadInProcess(Ads.listener(NativeDialogView.DialogADListener.class, events::add));
		// Not ready straight after the call: the ad comes in a later main-looper post, and the
		// image must still download.
		assertFalse(dialog.isReady());
		Ads.runUntil(dialog::isReady);
		return dialog;
	}

	/** The dialog's frame: the ad body, then the close button. */
	private static FrameLayout frame(NativeDialogView dialog) {
		return (FrameLayout) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Walks down from the body by child index: body(dialog, 0, 1) is the second child of the
	 * body's first child, the title.
	 */
	private static View body(NativeDialogView dialog, int... path) {
		View view = frame(dialog).getChildAt(0);
		for (int index : path)
			view = ((ViewGroup) view).getChildAt(index);
		return view;
	}

	@Test
	public void becomesReadyWithItsImageThenShowsTheAd() throws Exception {
		NativeDialogView dialog = loaded();
		assertEquals(Arrays.asList("onADLoaded"), events);
		dialog.showAD();
		assertTrue(dialog.isShowing());
		assertTrue(dialog.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals(Arrays.asList("onADLoaded", "onADPresent"), events);
		assertEquals(1, Ads.sdk("exposure d.1."));
		// 648 px on the 720-px-wide default screen.
		assertEquals(648, frame(dialog).getLayoutParams().width);
		TextView title = (TextView) body(dialog, 0, 1);
		assertEquals("Dialog", title.getText().toString());
		assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
		TextView description = (AutoAdjustSizeTextView) body(dialog, 1);
		assertEquals(DESC, description.getText().toString());
		assertNotNull(((ImageView) frame(dialog).getChildAt(1)).getDrawable());
		// Children 1 and 2 beside the image carry drawables at once, without waiting for a
		// download.
		for (int badge = 1; badge <= 2; badge++)
			assertNotNull(((ImageView) body(dialog, 2, badge)).getDrawable());

		RoundImageView icon = (RoundImageView) body(dialog, 0, 0);
		ImageView image = (ImageView) body(dialog, 2, 0);
		// The icon and image arrive from the picture server after showing, so the checks wait for
		// both.
		Ads.runUntil(() -> icon.getDrawable() != null && image.getDrawable() != null);
		float room = description.getWidth() - description.getPaddingLeft() - description.getPaddingRight();
		assertTrue(description.getPaint().measureText(DESC) <= room);
		// The fitted description ends more than 4 px smaller than the bold title.
		assertTrue(description.getTextSize() < title.getTextSize() - 4);
		// Setting new text refits it through onTextChanged, so twice the text still fits the same
		// room.
		description.setText(DESC + DESC);
		assertTrue(description.getPaint().measureText(DESC + DESC) <= room);
		Bitmap drawn = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
		icon.draw(new Canvas(drawn));
		// The rounded clip leaves the corner pixel unpainted, while the centre is fully opaque.
		assertEquals(Color.TRANSPARENT, drawn.getPixel(0, 0));
		assertEquals(255, Color.alpha(drawn.getPixel(icon.getWidth() / 2, icon.getHeight() / 2)));
	}

	@Test
	public void isNotReadyWhileItsImageFailsToDownload() throws Exception {
		Ads.write("d.1.title=Dialog", "d.1.img={host}/missing.png");
		NativeDialogView dialog = new NativeDialogView(activity, "app", "d");
		dialog.loadInProcess(Ads.listener(NativeDialogView.DialogADListener.class, events::add));
		// Waits until the failed download is logged; the dialog then stays unready and onADLoaded
		// is never sent.
		Ads.runUntil(() -> !ShadowLog.getLogsForTag(NormalLoadPictrue.class.getName()).isEmpty());
		assertFalse(dialog.isReady());
		assertTrue(events.isEmpty());
	}

	@Test
	@Config(qualifiers = "w480dp-h320dp-land-mdpi") // the close button shrinks under 350 px
	public void takesEightTenthsOfTheHeightInLandscape() throws Exception {
		NativeDialogView dialog = loaded();
		dialog.showAD();
		// The mdpi screen is 320 px high, and eight tenths of that is 256.
		assertEquals(256, frame(dialog).getLayoutParams().width);
	}

	@Test
	public void clickTellsTheListenerThenTheSdk() throws Exception {
		NativeDialogView dialog = new NativeDialogView(activity, "app", "d");
		dialog.loadInProcess(Ads.listener(NativeDialogView.DialogADListener.class,
				call -> events.add(call + " " + Ads.sdk("click"))));
		Ads.runUntil(dialog::isReady);
		dialog.showAD();
		// Each call records the SDK's click count at that moment, so 0 on onADClicked shows the
		// listener runs before the SDK logs the click.
		body(dialog).performClick();
		assertEquals(Arrays.asList("onADLoaded 0", "onADPresent 0", "onADClicked 0"), events);
		assertEquals(1, Ads.sdk("click d.1."));
	}

	@Test
	public void closeButtonCancelAndBackKeyEachCloseIt() throws Exception {
		NativeDialogView dialog = loaded();
		dialog.showAD();
		// A touch outside the window leaves the dialog open; only the three paths that follow
		// close it.
		dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		assertTrue(dialog.isShowing());
		frame(dialog).getChildAt(1).performClick();
		Ads.runUntil(() -> events.contains("onADClosed"));
		// A closed dialog can be shown again with the same ad.
		dialog.showAD();
		dialog.cancleAD();
		Ads.runUntil(() -> Collections.frequency(events, "onADClosed") == 2);
		dialog.showAD();
		dialog.onBackPressed();
		Ads.runUntil(() -> Collections.frequency(events, "onADClosed") == 3);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void noAdAndAdErrorsReachTheListener() throws Exception {
		// No key starts with d., so the load fails with code 3. The second error goes straight to
		// the dialog's ADListener to check that its code and message pass through.
		Ads.write("other.1.title=Other");
		NativeDialogView dialog = new NativeDialogView(activity, "app", "d");
		dialog.loadInProcess(Ads.listener(NativeDialogView.DialogADListener.class, events::add));
		Ads.runUntil(() -> events.size() == 1);
		dialog.new ADListener().onADError(null, new AdError(7, "broken"));
		assertTrue(events.get(0).startsWith("onADError 3 no ad for position d"));
		assertEquals("onADError 7 broken", events.get(1));
	}

	@Test
	public void convertsUnitsAndMeasuresTheScreen() {
		// The banner's landscape test puts 45 dp at 90 px, so 10.3 scales to 20.6, and 21 shows
		// the result is rounded rather than truncated.
		assertEquals(21, NativeDialogView.dpToPx(10.3f));
		assertEquals(21, NativeDialogView.sp2px(10.3f));
		assertEquals(720, NativeDialogView.getScreenWidth(activity));
		assertEquals(1280, NativeDialogView.getScreenHeight(activity));
	}
}
