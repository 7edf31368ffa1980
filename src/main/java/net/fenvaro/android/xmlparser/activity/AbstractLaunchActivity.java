/*
 * Base class for a splash activity that either asks for privacy consent with a Start button, or
 * waits on a countdown. After the Start button or the countdown, it shows an ad if one is ready
 * and then opens the activity from getActivityClass. onCreate chooses the path: the consent screen
 * appears only while the splash is still flagged to show and consent is pending or the store value
 * is nonzero. Otherwise ads are preloaded and a timer of mMaxLastTime runs. Subclasses must supply
 * getActivityClass and may override initParams, getLayoutId, adsOption and
 * autoCreateInterstitialAd. useTimer and countDownTimer are shared with onPause and onResume,
 * which stop and restart the countdown.
 */
package net.fenvaro.android.xmlparser.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.gms.ads.MobileAds;

import net.fenvaro.android.xmlparser.PrivacyActivity;
import net.fenvaro.android.xmlparser.PromotionSDK;
import net.fenvaro.android.xmlparser.ads.AdHelper;
import net.fenvaro.android.xmlparser.ads.AppOpenAdManager;
import net.fenvaro.android.xmlparser.application.AbstractApplication;
import net.fenvaro.android.xmlparser.utils.SystemUtils;
import net.fenvaro.promotionsdk.R;

/**
 * 目前的广告逻辑为：
 * 点击Start按钮或者启动页面停留超过MAX_LAST_TIME后会判断是否有广告加载
 * 1.若有广告则进行展示
 * 2.若没有广告直接进入主页面
 * <p>
 * 开发人员要进行的操作：
 * 实现 getActivityClass方法指定启动的页面，并可在 initParams 中设置下列几个参数
 * 1.long mMaxLastTime = 3500;启动页停留最长时间
 * 2.long mMinLastTime = 1000;展示广告后，显示的最短时间
 */

public abstract class AbstractLaunchActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Passed to createInterstitialAd: 6 when the application reports a nonzero store, otherwise 4.
     */
    private static final int DEFAULT_AD_SHOW_INTERVAL = 4;
    private static final int STORE_AD_SHOW_INTERVAL = 6;

    /**
     * Values returned by adsOption; they decide which ad type isAdReady checks and showAdAndLaunch
     * displays.
     */
    public static final int ADS_OPTION_DO_NOT_SHOW_AD = 0;
    public static final int ADS_OPTION_INTERSTITIAL_AD = 1;
    public static final int ADS_OPTION_APP_OPEN_AD = 2;

    public RelativeLayout mContainer;
    public LinearLayout mPrivacyLayout;
    public AppCompatCheckBox mCheckBox;
    public Button mStartButton;

    public boolean mIsReloadAds = true;
    /**
     * Length in ms of the first countdown. The timer also uses mMaxLastTime - mMinLastTime as the
     * remaining time below which a ready ad may be shown.
     */
    public long mMaxLastTime = 3500L;
    /**
     * Length in ms of the countdown restarted in onResume, and the minimum wait before a ready ad
     * is shown during the first countdown.
     */
    public long mMinLastTime = 1000L;
    public int mAdShowInterval = DEFAULT_AD_SHOW_INTERVAL;

    /**
     * Set only on the countdown path, so pausing the consent screen never starts a timer.
     */
    private boolean useTimer = false; //用于 onPause 和 onResume 的逻辑

    //是否将状态栏变成浅色
    public boolean mLightStatusBar = false;

    private CountDownTimer countDownTimer;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // When the launcher icon brings an existing task to the front, this activity finishes
        // before any layout is set, leaving the existing screens visible.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            //如果是通过点击图标启动
            if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
                //已有任务被带到前台，直接结束本页面
                finish();
                return;
            }
        }



        // Once Start has been pressed this becomes false, and every later launch takes the
        // countdown path regardless of consent or store.
        boolean isShowAgain = PromotionSDK.isSplashShowAgain(this);


        int sdkInt = Build.VERSION.SDK_INT;
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // Lets content draw behind a transparent navigation bar while keeping stable insets.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // The display cutout mode field exists only from API 28, so short-edge cutout drawing is
        // enabled only on those versions.
        if (sdkInt >= 28) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        // Stays true when the application is not an AbstractApplication, so only consent can then
        // trigger the Start screen.
        boolean isCountry = true;
        if (getApplication() instanceof AbstractApplication) {
            AbstractApplication application = ((AbstractApplication) getApplication());
            mAdShowInterval = application.store() != 0 ? STORE_AD_SHOW_INTERVAL : DEFAULT_AD_SHOW_INTERVAL;
            isCountry = application.store() == 0;
        } else {
            mAdShowInterval = DEFAULT_AD_SHOW_INTERVAL;
        }

        //各个app可以个性化设置相关参数
        initParams();

        boolean isAgreePrivacy = !SystemUtils.shouldShowPrivacy(this);
        // Examples: consent pending and the flag set gives the Start screen; consent given, store
        // 0 and the flag set gives the countdown; a store of 2 with the flag set gives the Start
        // screen even after consent.
        if ((!isAgreePrivacy || !isCountry) && isShowAgain) {
            setContentView(getLayoutId());
            initView();
            // If the layout already shows the button or the privacy row, the entrance animation is
            // skipped.
            if (mPrivacyLayout.getVisibility() == View.VISIBLE || mStartButton.getVisibility() == View.VISIBLE)
                return;
            mStartButton.setVisibility(View.VISIBLE);
            mPrivacyLayout.setVisibility(View.VISIBLE);
            Animation startAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_translate);
            mStartButton.startAnimation(startAnimation);
            mPrivacyLayout.startAnimation(startAnimation);
        } else {
            loadInterstitialAd();
            loadAppOpenAd();
            startCountDown(mMaxLastTime);
            useTimer = true;
        }

    }

    /**
     * 各个app可以个性化设置相关参数
     */
    public void initParams() {

    }

    @LayoutRes
    public int getLayoutId() {
        return R.layout.activity_launcher;
    }

    public void initView() {

        mContainer = findViewById(R.id.container);

        mPrivacyLayout = findViewById(R.id.ll_privacy);
        mCheckBox = findViewById(R.id.cb_privacy);
        TextView question = findViewById(R.id.tv_privacy_policy);
        mStartButton = findViewById(R.id.btn_start);

        SpannableStringBuilder spannableString = new SpannableStringBuilder();
        String privacyPolicyTitle = getString(R.string.fenvaro_setting_privacypolicy_title);
        spannableString.append(privacyPolicyTitle);
        spannableString.setSpan(new UnderlineSpan(), 0, privacyPolicyTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        question.setText(spannableString);

        mStartButton.setOnClickListener(this);
        question.setOnClickListener(this);
        mPrivacyLayout.setOnClickListener(this);
        mCheckBox.setOnCheckedChangeListener(this);


        // The first state matches an unchecked box (negated attribute) and the second a checked
        // one; ColorStateList uses the first entry that matches.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked}
        };
        int[] colors = new int[]{
                ContextCompat.getColor(this, R.color.splashCheckBoxUnCheckColor),
                ContextCompat.getColor(this, R.color.splashCheckBoxCheckColor)
        };
        ColorStateList checkBoxColor = new ColorStateList(states, colors);
        CompoundButtonCompat.setButtonTintList(mCheckBox, checkBoxColor);

        // Start stays disabled until the box is checked, and onCheckedChanged keeps the two in
        // step.
        mStartButton.setEnabled(mCheckBox.isChecked());
    }


    /**
     * 页面跳转逻辑
     * 重写此方法实现页面跳转功能
     */
    public void intentToActivity() {
        Intent intent = new Intent(this, getActivityClass());
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * 具体启动的页面
     *
     * @return 启动的页面
     */
    public abstract Class<? extends Activity> getActivityClass();

    @Override
    public void onActivityResult(final int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result for request code 272 that carries data copies its "accept" extra into the
        // checkbox. That change fires onCheckedChanged and so enables or disables Start.
        if (requestCode == 272 && data != null) {
            boolean accept = data.getBooleanExtra("accept", false);
            if (mCheckBox != null) {
                mCheckBox.setChecked(accept);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int viewId = buttonView.getId();
        if (viewId == R.id.cb_privacy) {
            mStartButton.setEnabled(isChecked);
            mStartButton.setTextColor(isChecked ? ContextCompat.getColor(this, R.color.splashButtonTextColor) : ContextCompat.getColor(this, R.color.splashButtonDisableTextColor));
        }
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.btn_start) {
            // Blocks a second tap from launching the target twice while the ad or the launch is in
            // progress.
            view.setClickable(false);
            PromotionSDK.setSplashShowAgain(this, false);
            if (isAdReady()) { //展示广告
                showAdAndLaunch();
            } else {
                // No ad is ready yet, so the SDK is initialized, muted according to the
                // application, and ads start loading for later use while the user goes straight to
                // the target.
                MobileAds.initialize(getApplicationContext());
                MobileAds.setAppMuted(getApplication() instanceof AbstractApplication ? ((AbstractApplication) getApplication()).isAdsMuted() : false);
                loadInterstitialAd();
                loadAppOpenAd();

                intentToActivity();
                finish();
            }
        } else if (view.getId() == R.id.ll_privacy) {
            mCheckBox.toggle();
        } else if (view.getId() == R.id.tv_privacy_policy) {
            try {
                PrivacyActivity.startActivityForResult(this, null, mLightStatusBar);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static wrappers called from the anonymous CountDownTimer.
     */
    private static boolean checkAdReady(AbstractLaunchActivity launchActivity) {
        return launchActivity.isAdReady();
    }

    private static void showAdOrLaunch(AbstractLaunchActivity launchActivity) {
        launchActivity.showAdAndLaunch();
    }

    /**
     * Starts a load only when none is already loaded, so repeated calls from onCreate and onClick
     * do not stack requests.
     */
    private void loadInterstitialAd() {
        if (autoCreateInterstitialAd()) {
            if (!AdHelper.getInstance().isInterstitialAdLoaded()) {
                AdHelper.getInstance().createInterstitialAd(this, mAdShowInterval);
            }
        }
    }

    private void loadAppOpenAd() {
        if (getApplication() instanceof AbstractApplication) {
            AbstractApplication application = ((AbstractApplication) getApplication());
            // initAppOpenAd runs before the manager is read; a load starts only when none is in
            // progress and none is cached.
            application.initAppOpenAd(getApplication());
            if (application.getAppOpenAdManager() != null) {
                AppOpenAdManager appOpenAdManager = application.getAppOpenAdManager();
                if (!appOpenAdManager.isAdLoading() && !appOpenAdManager.isAdAvailable()) {
                    ((AbstractApplication) getApplication()).getAppOpenAdManager().loadAd();
                }
            }
        }
    }

    /**
     * 判断是否可以进行广告展示
     *
     * @return true & false
     */
    private boolean isAdReady() {
        // adsOption is read on every call, so a subclass can switch between interstitial, app-open
        // or no ad.
        if (adsOption() == ADS_OPTION_INTERSTITIAL_AD) {
            return isInterstitialReady();
        } else if (adsOption() == ADS_OPTION_APP_OPEN_AD) {
            if (getApplication() instanceof AbstractApplication) {
                AbstractApplication application = ((AbstractApplication) getApplication());
                application.initAppOpenAd(getApplication());
                if (application.getAppOpenAdManager() != null) {
                    return application.getAppOpenAdManager().isAdAvailable();
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private boolean isInterstitialReady() {
        int adsOption = adsOption();
        if (adsOption == ADS_OPTION_INTERSTITIAL_AD) {
            if (autoCreateInterstitialAd()) {
                return AdHelper.getInstance().isInterstitialAdLoaded();
            }
            return false;
        } else {
            return false;
        }
    }

    private void launchAndFinish() {
        intentToActivity();
        finish();
    }

    private void showAdAndLaunch() {
        // For interstitials, the target is started and this activity finished before
        // showInterstitialAd is called with this activity.
        if (adsOption() == ADS_OPTION_INTERSTITIAL_AD) {
            intentToActivity();
            finish();
            if (autoCreateInterstitialAd()) {
                AdHelper.getInstance().showInterstitialAd(AbstractLaunchActivity.this);
            }
        } else if (adsOption() == ADS_OPTION_APP_OPEN_AD) {
            if (getApplication() instanceof AbstractApplication) {
                AbstractApplication application = ((AbstractApplication) getApplication());
                if (application.getAppOpenAdManager() != null) {
                    AppOpenAdManager appOpenAdManager = application.getAppOpenAdManager();
                    // The launch activity is taken off the manager's exclude list only around
                    // showAppOpenAd and put back right after. The callback passed in calls
                    // launchAndFinish.
                    appOpenAdManager.removeLaunchActivityFromExcludeList();
                    appOpenAdManager.showAppOpenAd(this, () -> launchAndFinish());
                    appOpenAdManager.addLaunchActivityToExcludeList();
                }
            }
        } else {
            intentToActivity();
            finish();
        }
    }

    /**
     * 设置广告展示方式
     */
    public int adsOption() {
        // App-open ads by default; subclasses override this to choose another option.
        return ADS_OPTION_APP_OPEN_AD;
    }

    public boolean autoCreateInterstitialAd() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling and nulling the timer lets onResume see that a new countdown is needed.
        if (useTimer && countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (useTimer && countDownTimer == null) {
            // After a pause the countdown restarts with the shorter mMinLastTime, for example 1000
            // ms, rather than the full 3500 ms.
            startCountDown(mMinLastTime);
        }

    }

    private void startCountDown(long millisInFuture) {
        // Ticks every 200 ms, so ad readiness is polled about five times a second.
        countDownTimer = new CountDownTimer(millisInFuture, 200) {
            private boolean adTriggered = false;

            @Override
            public void onTick(long l) {
                if (!adTriggered) {
                    if (checkAdReady(AbstractLaunchActivity.this)) {
                        // With 3500 and 1000, a ready ad is shown only once 2500 ms or less
                        // remain, that is after about 1000 ms. For a restarted 1000 ms timer every
                        // tick qualifies.
                        if (l <= mMaxLastTime - mMinLastTime) {
                            countDownTimer.cancel();
                            adTriggered = true;
                            showAdOrLaunch(AbstractLaunchActivity.this);
                        }
                    }
                }
            }

            @Override
            public void onFinish() {
                // Prevents a second launch after a tick has already shown the ad.
                if (adTriggered) {
                    return;
                }
                if (checkAdReady(AbstractLaunchActivity.this)) {
                    showAdOrLaunch(AbstractLaunchActivity.this);
                } else {
                    intentToActivity();
                    finish();
                }
            }
        };
        countDownTimer.start();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the status and navigation bars again each time the window regains focus; sticky
        // immersive mode lets the bars reappear only briefly on a swipe.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        }
    }
}
