/*
 * Shows AdMob banner ads inside a set of host view groups, switching each group between its own
 * placeholder children and an AdView child. initAds registers the controller and starts the Mobile
 * Ads SDK; when the SDK reports ready, each registered controller's callback runs refreshAds,
 * which either shows placeholders and queues banner loads or puts the loaded ad in the first
 * group. Groups must first be added with addBannerGroup, since refresh, load, pause, resume and
 * close walk only that list. When the user is premium or ads are not allowed, groups are hidden
 * entirely.
 */
package com.alvario.easyview.settings;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;

import app.catalog.AppUtils;
import com.alvario.easyview.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdController implements Closeable {
	/**
	 * Controllers waiting for SDK initialization; onInitialized empties it after notifying them.
	 */
	private final List<AdController> registered = new ArrayList<>();
	/**
	 * Static, so every controller sees readiness once the SDK reports it; initRequested is per
	 * instance.
	 */
	private static boolean initialized = false;
	private boolean initRequested = false;
	/**
	 * AdView of the group most recently passed to requestAd; while null, showAdIn starts a request
	 * and loadAllBanners proceeds.
	 */
	private AdView adView = null;
	/**
	 * Set by the listener on a successful load and cleared only by close; it decides between
	 * placeholders and the ad.
	 */
	private boolean adLoaded = false;
	private final List<ViewGroup> groups = new ArrayList<>();
	/**
	 * Groups that have shown the ad, most recent at index 0.
	 */
	private final List<ViewGroup> hiddenGroups = new ArrayList<>();
	private ViewGroup currentGroup = null;
	private AdCallback callback = null;
	private boolean adsDisabled = false;

	public AdController(final Context context) {
	}

	/**
	 * Converts the host width from pixels to dp for an anchored adaptive banner, e.g. 1080 px at
	 * density 2.625 gives 411 dp; an unlaid group has width 0, so the screen width is used. Any
	 * failure, such as a context that is not an Activity, falls back to BANNER.
	 */
	private AdSize getAdSize(final Context context, final ViewGroup viewGroup) {
		try {
			Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics();
			display.getMetrics(outMetrics);

			float density = outMetrics.density;

			float adWidthPixels = viewGroup.getWidth();

			if (adWidthPixels == 0) {
				adWidthPixels = outMetrics.widthPixels;
			}

			int adWidth = (int) (adWidthPixels / density);

			return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);

		} catch (Exception e) {
		}
		return AdSize.BANNER;
	}

	private void refreshAll() {
		updateAllGroups();
	}

	/**
	 * Placeholder state: hides AdView children and shows every other child, or hides the whole
	 * group when ads are blocked.
	 */
	private void updateGroup(final ViewGroup group) {
		if (group == null) return;

		if (isAdBlocked()) {
			AppUtils.hideViewGone(group);
			return;
		}

		try {
			for (int i = 0; i < group.getChildCount(); i++) {
				if (group.getChildAt(i) instanceof AdView) {
					AppUtils.hideViewGone(group.getChildAt(i));
				} else {
					AppUtils.showView(group.getChildAt(i));
				}
			}
		} catch (Exception e) {
		}
	}

	private void updateAllGroups() {
		try {
			for (ViewGroup viewGroup : groups) {
				updateGroup(viewGroup);
			}
		} catch (Exception e) {
		}
	}

	private void loadBanner(final Context context, final ViewGroup group) {
		tryLoadBanner(context, group, false);
	}

	/**
	 * Defers requestAd by 10 ms through the group's message queue on the UI thread; ignoreDisabled
	 * bypasses only the disabled flag, not the premium or allowed checks.
	 */
	private void tryLoadBanner(final Context context, final ViewGroup group, boolean ignoreDisabled) {
		try {
			if (isAdBlocked()) return;

			if (group == null) return;

			if (groups.size() == 0) {
				refreshAll();
				AppUtils.hideViewGone(adView);
				return;
			}

			if (isAdsDisabled() && !ignoreDisabled) return;

			currentGroup = group;

			group.postDelayed(() -> requestAdDelayed(context, group), 10);

		} catch (Exception e) {
		}
	}

	private static boolean isAdBlocked() {
		return AppSettings.isPremium() || !AppSettings.isAdAllowed();
	}

	/**
	 * Iterating a copy keeps the walk unaffected if a callback changes the waiting list.
	 */
	private void onInitialized(InitializationStatus initializationStatus) {
		try{
			initialized = true;

			List<AdController> regCopied = new ArrayList<>(registered);
			registered.clear();
			for (AdController ac : regCopied) {
				if (ac.callback != null) ac.callback.onAdLoaded2(null);
			}
		}catch(Exception e){}
	}

	private void requestAdDelayed(final Context context, final ViewGroup group) {
		try{
			requestAd(context, group);
		}catch(Exception e){}
	}

	/**
	 * Resets every group to placeholders, finds or creates this group's AdView and installs a
	 * listener only if it has none, so the listener keeps the group and context of the request
	 * that installed it. A load starts every time; the trailing showAdIn shows the ad only if one
	 * already loaded.
	 */
	private void requestAd(final Context context, final ViewGroup group) {
		if (isAdBlocked()) return;

		if (group == null) return;

		try {
			refreshAll();

			adView = getAdView(group);
			if (adView == null) return;

			if (adView.getAdListener() == null) {
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						adLoaded = true;
						try {
							if (callback != null) callback.onAdLoaded2(group);
							else showAdIn(context, group);
						} catch (Exception e) {}
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						super.onAdFailedToLoad(loadAdError);
						try {
							if (callback != null) callback.onAdFailed(group);
						} catch (Exception e) {}
					}

					@Override
					public void onAdOpened() {
					}

					@Override
					public void onAdClosed() {
					}
				});
			} else {
				if (adLoaded) {
					showAdIn(context, group);
				}
			}
		} catch (Exception e) {}

		try {
			if (adView != null) {
				AdRequest adRequest = new AdRequest.Builder().build();
				if (adRequest != null) adView.loadAd(adRequest);
			}
		} catch (Exception e) {
		}

		//현재 박스에 표시 처리
		showAdIn(context, group);
	}

	/**
	 * Without an AdView this starts a request, which returns here once the AdView exists; before
	 * the SDK is ready or an ad has loaded the group gets placeholders.
	 */
	private void showAdIn(final Context context, final ViewGroup group) {
		try {
			if (isAdBlocked()) return;

			if (adView == null) {
				requestAd(context, group);
				return;
			}

			if (group == null) return;
			currentGroup = group;

			if (!initialized || !adLoaded) {
				updateGroup(group);
				return;
			}

			hiddenGroups.remove(group);
			//박스를 리스트 맨 앞에 추가하여 현재 뷰가 보이도록 함
			hiddenGroups.add(0, group);

			updateGroupAds(group, false);
		} catch (Exception e) {
		}
	}

	// 주어진 그룹에 광고를 표시하고, clearedStack 이면 나머지 그룹은 광고를 숨김
	private void updateGroupAds(final ViewGroup group, boolean clearedStack) {
		if (group == null) return;

		if (isAdBlocked()) {
			AppUtils.hideViewGone(group);
			return;
		}

		try {
			for (ViewGroup viewGroup : groups) {
				if (viewGroup == group) {
					for (int i = 0; i < viewGroup.getChildCount(); i++) {
						if (viewGroup.getChildAt(i) instanceof AdView) {
							AppUtils.showView(viewGroup.getChildAt(i));
						} else {
							AppUtils.hideViewGone(viewGroup.getChildAt(i));
						}
					}
				} else {
					if (clearedStack) {
						updateGroup(viewGroup);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	private void reset() {
		refreshAll();

		groups.clear();
		hiddenGroups.clear();
	}

	/**
	 * Pops the head of hiddenGroups and shows the ad in the new head; e.g. [B, A] drops B and
	 * shows A, leaving [A]. With one or no entries it only pops.
	 */
	public void showNext(final Context context) {
		if (!initialized) return;

		if (isAdBlocked()) return;

		if (adView == null) return;

		try {
			if (hiddenGroups.size() == 0) return;

			hiddenGroups.remove(0);
			if (hiddenGroups.size() == 0) return;

			showAdIn(context, hiddenGroups.get(0));
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the first AdView child, or adds a new hidden one sized for the group with the unit
	 * id from resources; null when blocked or on failure.
	 */
	public AdView getAdView(final ViewGroup group) {
		if (group == null) return null;

		try {
			if (isAdBlocked()) {
				AppUtils.hideViewGone(group);
				return null;
			}

			for (int i = 0; i < group.getChildCount(); i++) {
				if (group.getChildAt(i) instanceof AdView) {
					return (AdView) group.getChildAt(i);
				}
			}

			// 없다면 생성해서 추가
			AdView adView = new AdView(group.getContext());
			group.addView(adView);
			adView.setAdSize(getAdSize(group.getContext(), group));
			adView.setAdUnitId(AppUtils.getStringResource(group.getContext(), R.string.banner_ad_unit_id));

			AppUtils.hideViewGone(adView);
			return adView;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Installs a default callback that refreshes ads and registers this controller; it starts SDK
	 * initialization once per instance, or refreshes at once if the SDK is already ready.
	 */
	public void initAds(final Context context) {
		try {
			if (AppSettings.isPremium()) return;

			if (isAdsDisabled()) return;

			if(callback == null) {
				callback = new AdCallback() {
					@Override
					public void onAdLoaded2(ViewGroup group) {
						refreshAds(context);
					}

					@Override
					public void onAdFailed(ViewGroup group) {
					}
				};
			}

			if (!registered.contains(this))
				registered.add(this);

			if (!initialized) {
				if (!initRequested) {
					initRequested = true;
					MobileAds.initialize(context, initializationStatus -> {
						onInitialized(initializationStatus);
					});

					List<String> testDeviceIds = Collections.singletonList("YOUR_TEST_DEVICE_ID");
					RequestConfiguration configuration =
							new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
					MobileAds.setRequestConfiguration(configuration);
				}
			} else {
				callback.onAdLoaded2(null);
			}
		} catch (Exception ignored) {
		}
	}

	public void loadAllBanners(Context context) {
		try {
			if (isAdBlocked()) return;

			if (adView != null) return;

			if (groups.size() == 0) return;

			for (ViewGroup group : groups) {
				tryLoadBanner(context, group, false);
			}
		} catch (Exception e) {
		}
	}

	public boolean getAdLoaded() {
		return adLoaded;
	}

	public boolean isAdsDisabled() {
		if (AppSettings.isPremium()) return true;
		return adsDisabled;
	}

	/**
	 * Unregisters first so a pending initialization will not call back; if the SDK was ready,
	 * destroys each group's AdView and clears lists and load state.
	 */
	@Override
	public void close() {
		try {
			registered.remove(this);
		} catch (Exception e) {
		}

		try {
			if (!initialized) return;

			// When an ad's parent view is destroyed, ensure that you call the
			// destroy() method on the ad and release any references to it.
			for (ViewGroup group : groups) {
				AdView adView = getAdView(group);
				if (adView == null) continue;
				try {
					adView.destroy();
				} catch (Exception e) {
				}
			}

			reset();
			adView = null;
			currentGroup = null;
			adLoaded = false;
		} catch (Exception e) {
		}
	}

	public void pauseAds(Context context) {
		try {
			if (!initialized) return;

			for (ViewGroup group : groups) {
				AdView adView = getAdView(group);
				if (adView == null) continue;
				try {
					adView.pause();
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A null context skips initAds; each group then resumes its AdView or, if nothing has loaded
	 * yet, queues a banner load.
	 */
	public void resumeAds(Context context) {
		try {
			if (context != null) initAds(context);

			if (!initialized) return;

			boolean adLoaded = getAdLoaded();

			for (ViewGroup group : groups) {
				AdView adView = getAdView(group);
				if (adView == null) continue;
				try {
					if (!adLoaded) loadBanner(group.getContext(), group);
					else adView.resume();
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
	}

	public void refreshAds(Context context) {
		try {
			if (groups.size() <= 0) return;

			if (isAdsDisabled()) {
				updateAllGroups();
				return;
			}

			if (!getAdLoaded()) {
				//광고 없어도 표시
				updateAllGroups();
				loadAllBanners(context);
				return;
			}

			//모든 광고뷰를 숨기고, 첫번째 하나만 표시
			currentGroup = groups.get(0);
			updateGroupAds(currentGroup, true);
		} catch (Exception e) {
		}
	}

	/**
	 * The ad is shown only if the group was added with addBannerGroup, since updateGroupAds walks
	 * that list.
	 */
	public void attachGroup(final ViewGroup group) {
		try {
			if (AppSettings.isRestricted()) return;

			if (group == null) return;

			if (AppSettings.isRestricted()) return;

			if (!initialized || !adLoaded) updateGroup(group);
			else updateGroupAds(group, true);
			resumeAds(null);
		} catch (Exception e) {}
	}

	/**
	 * onAdLoaded2 receives null when fired from SDK initialization and the host group when fired
	 * from an ad load.
	 */
	public interface AdCallback {
		void onAdLoaded2(ViewGroup group);
		void onAdFailed(ViewGroup group);
	}

	/**
	 * Stores true whenever ads are blocked, whatever value is passed.
	 */
	public void setAdsDisabled(boolean value) {
		adsDisabled = isAdBlocked() || value;
	}

	/**
	 * Registers a host once, ensures it holds an AdView and leaves it on placeholders until an ad
	 * is shown.
	 */
	public AdView addBannerGroup(final ViewGroup group) {
		if (group == null) return null;

		if (isAdBlocked()) {
			AppUtils.hideViewGone(group);
			return null;
		}

		try {
			if (!groups.contains(group)) groups.add(group);

			AdView adView = getAdView(group);
			updateGroup(group);

			return adView;
		} catch (Exception e) {
			return null;
		}
	}
}
