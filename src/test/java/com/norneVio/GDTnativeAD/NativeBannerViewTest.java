/*
 * Checks NativeBannerView against ads read from a file that Ads writes. Each test builds a banner
 * in a container of a bare Activity and loads it with a proxy listener that records every call in
 * events. It then drives the main looper until the wanted call arrives. Loads cycle through the
 * file's ads, so the first load yields b.1 and the next b.2.
 */
package com.norneVio.GDTnativeAD;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norneVio.ADParam;
import com.qq.e.comm.util.AdError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeBannerViewTest {
	private final List<String> events = new ArrayList<String>();
	private Activity activity;
	private RelativeLayout container;

	@Before
	public void setUp() throws Exception {
		// Two ads for position b: the first is an app not yet downloaded, with 30% progress and a
		// served icon; the second has only a title.
		Ads.write("b.1.title=First", "b.1.desc=First ad", "b.1.icon={host}/icon.png", "b.1.app=true",
				"b.1.status=0", "b.1.progress=30", "b.2.title=Second");
		activity = Robolectric.setupActivity(Activity.class);
		container = new RelativeLayout(activity);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
		activity.setContentView(container, new ViewGroup.LayoutParams(-1, -2));
	}

	private NativeBannerView banner(String width, String height) {
		ADParam param = new ADParam();
		param.setValue("width", width);
		param.setValue("height", height);
		NativeBannerView banner = new NativeBannerView(activity, "app", "b", param, container);
		container.addView(banner);
		return banner;
	}

	private NativeBannerView loaded() throws Exception {
		NativeBannerView banner = banner("720", "120");
		banner.loadInProcess(Ads.listener(NativeBannerView.BannerADListener.class, events::add));
		Ads.runUntil(() -> events.contains("onADLoaded"));
		return banner;
	}

	private static String text(View banner, int id) {
		return ((TextView) banner.findViewById(id)).getText().toString();
	}

	private static Bitmap icon(View banner) {
		return ((BitmapDrawable) ((ImageView) banner.findViewById(R.id.resource_icon)).getDrawable()).getBitmap();
	}

	/**
	 * Advances the looper's clock, so posts delayed by up to that long run at once without real
	 * waiting.
	 */
	private static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private int loads() {
		return Collections.frequency(events, "onADLoaded");
	}

	@Test
	public void showsTheLoadedAdThenItsIcon() throws Exception {
		NativeBannerView banner = loaded();
		banner.showAD();
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("First", text(banner, R.id.label_app_name));
		assertEquals("First ad", text(banner, R.id.app_tv_desc));
		assertEquals("下载", text(banner, R.id.tv_state_id));
		Bitmap placeholder = ((BitmapDrawable) activity.getDrawable(R.drawable.gdt_software_icon_bg)).getBitmap();
		// Until the download ends, the icon is the placeholder drawable; the last line waits for
		// the downloaded 64-px-wide icon to replace it.
		assertTrue(icon(banner).sameAs(placeholder));
		assertEquals(1, Ads.sdk("exposure b.1."));
		assertEquals(Arrays.asList("onADLoaded", "onADPresent"), events);
		Ads.runUntil(() -> icon(banner).getWidth() == 64);
	}

	@Test
	public void picksTheLayoutByAspectRatioAndFillsUnsetSizes() {
		// The width to height ratio picks the layout: 130:100 and wider gives a horizontal row,
		// 129:100 down to 67:100 a RelativeLayout, and 66:100 and narrower a vertical column.
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) banner("130", "100").getChildAt(0)).getOrientation());
		assertTrue(banner("129", "100").getChildAt(0) instanceof RelativeLayout);
		assertTrue(banner("67", "100").getChildAt(0) instanceof RelativeLayout);
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) banner("66", "100").getChildAt(0)).getOrientation());
		// Unset sizes give the container the 720-px screen width and a 100-px height.
		banner("", "");
		assertEquals(720, container.getLayoutParams().width);
		assertEquals(100, container.getLayoutParams().height);
	}

	@Test
	@Config(qualifiers = "+land")
	public void unsetHeightIs45dpInLandscape() {
		// In landscape the width is 1280 px and the unset height is 90 px, which is 45 dp at this
		// screen's scale.
		banner("", "");
		assertEquals(1280, container.getLayoutParams().width);
		assertEquals(90, container.getLayoutParams().height);
	}

	@Test
	public void refreshesTwentySecondsAfterShowing() throws Exception {
		NativeBannerView banner = loaded();
		banner.showAD();
		// There is no reload at 19 s; the twentieth second fires the refresh, and the new load
		// brings the second ad.
		idleFor(19);
		assertEquals(1, loads());
		idleFor(1);
		Ads.runUntil(() -> loads() == 2);
		banner.showAD();
		assertEquals("Second", text(banner, R.id.label_app_name));
	}

	@Test
	public void clickTellsTheListenerThenTheSdkAndIsIgnoredBeforeAnyAd() throws Exception {
		NativeBannerView banner = banner("720", "120");
		banner.loadInProcess(Ads.listener(NativeBannerView.BannerADListener.class,
				call -> events.add(call + " " + Ads.sdk("click"))));
		// A click or showAD before any ad arrives is ignored: the banner stays invisible and
		// nothing reaches the listener.
		banner.getChildAt(0).performClick();
		banner.showAD();
		assertEquals(View.INVISIBLE, banner.getVisibility());
		assertTrue(events.isEmpty());
		// Each call records the SDK's click count at that moment, so 0 on onADClicked shows the
		// listener is told before the SDK logs the click.
		Ads.runUntil(() -> events.contains("onADLoaded 0"));
		banner.showAD();
		banner.getChildAt(0).performClick();
		assertEquals(Arrays.asList("onADLoaded 0", "onADPresent 0", "onADClicked 0"), events);
		assertEquals(1, Ads.sdk("click b.1."));
		// The click started the app's download, and the label follows the SDK's status change.
		assertEquals("30%", text(banner, R.id.tv_state_id));
	}

	@Test
	public void closeButtonEmptiesTheContainerAndCancels() throws Exception {
		NativeBannerView banner = loaded();
		banner.showAD();
		banner.findViewById(R.id.close).performClick();
		// Thirty seconds pass the refresh time with no extra onADLoaded, so closing also ends the
		// refresh.
		idleFor(30);
		assertEquals(0, container.getChildCount());
		assertEquals(Arrays.asList("onADLoaded", "onADPresent", "onADClosed"), events);
	}

	@Test
	public void cancelReportsClosedAndDropsTheRefresh() throws Exception {
		NativeBannerView banner = loaded();
		banner.showAD();
		banner.cancleAD();
		idleFor(30);
		assertEquals(Arrays.asList("onADLoaded", "onADPresent", "onADClosed"), events);
	}

	@Test
	public void actionLabelFollowsTheAppStatus() throws Exception {
		// The sixth is a link ad, whatever its status.
		String[] labels = {"打开", "更新", "37%", "安装", "下载", "查看", "下载", "查看"};
		// Statuses pair with labels by index: 4 shows the progress, here 37%. Status 16 gives the
		// same label as 0, and 32 the same label as the sixth ad.
		int[] statuses = {1, 2, 4, 8, 0, 1, 16, 32};
		List<String> lines = new ArrayList<String>();
		for (int n = 1; n <= statuses.length; n++)
			lines.addAll(Arrays.asList("b." + n + ".title=Ad", "b." + n + ".status=" + statuses[n - 1],
					"b." + n + ".progress=37", "b." + n + ".app=" + (n != 6)));
		Ads.write(lines.toArray(new String[0]));
		NativeBannerView banner = loaded();
		for (int n = 1; n <= statuses.length; n++) {
			final int loaded = n;
			Ads.runUntil(() -> loads() == loaded);
			banner.showAD();
			assertEquals("ad " + n, labels[n - 1], text(banner, R.id.tv_state_id));
			// Runs the refresh at once and starts the next load, which the loop's next pass waits
			// for.
			banner.run();
		}
	}

	@Test
	public void noAdAndAdErrorsReachTheListener() throws Exception {
		// No key starts with b., so the load fails with code 3. The second error is fed straight
		// to the banner's AdListener to check that its code and message pass through.
		Ads.write("other.1.title=Other");
		NativeBannerView banner = banner("720", "120");
		banner.loadInProcess(Ads.listener(NativeBannerView.BannerADListener.class, events::add));
		Ads.runUntil(() -> events.size() == 1);
		banner.new AdListener().onADError(null, new AdError(7, "broken"));
		assertTrue(events.get(0).startsWith("onADError 3 no ad for position b"));
		assertEquals("onADError 7 broken", events.get(1));
	}

	@Test
	public void pictureThatFailsToDownloadOrDecodeIsNotHandedOn() throws Exception {
		List<Bitmap> pictures = new ArrayList<Bitmap>();
		// The first URL gets a 404 and the second is a properties file that does not decode. Each
		// is only logged, and idling afterwards flushes any posted callback before the list is
		// checked.
		new NormalLoadPictrue().getPicture(Ads.host() + "/missing.png", pictures::add);
		new NormalLoadPictrue().getPicture(Ads.host() + "/ads.properties", pictures::add);
		Ads.runUntil(() -> ShadowLog.getLogsForTag(NormalLoadPictrue.class.getName()).size() == 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pictures.isEmpty());
	}
}
