/*
 * Exercises AdjustActivity as the game and the SDKs would. A Robolectric launch runs its
 * lifecycle, and its private methods are invoked by name through reflection. Results are read back
 * from Adjust's internal state, the Unity and ad logs, toasts, and a recording proxy that stands
 * in for the rewarded ad. Adjust works on background threads, so its effects are polled with await
 * rather than asserted at once.
 */
package com.pelnotra.game.adjustlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustInstance;
import com.adjust.sdk.AdjustTestOptions;
import com.adjust.sdk.IActivityHandler;
import com.adjust.sdk.LogLevel;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/** Calls AdjustActivity's private methods as the game's scripts do and reads what comes back. */
@RunWith(RobolectricTestRunner.class)
public class AdjustActivityTest {
    private static final String APP = "ca-app-pub-0000000000000000~0000000000";
    private Intent launcher;
    private ActivityController<AdjustActivity> controller;
    private AdjustActivity activity;
    private final List<String> adCalls = new ArrayList<>();
    private RewardedVideoAdListener sdkListener;

    @Before
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        install(app);
        launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // install has already granted permissions and set Adjust's test options, so setup's
        // create, start and resume all run against them.
        controller = Robolectric.buildActivity(AdjustActivity.class, launcher).setup();
        activity = controller.get();
    }

    /**
     * The installer's part (Robolectric grants no uses-permission), and Adjust torn down and pointed
     * at this machine: its statics survive from one test to the next.
     */
    static void install(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        AdjustTestOptions options = new AdjustTestOptions();
        options.context = app;
        options.teardown = true;
        options.baseUrl = "https://127.0.0.1:9";
        options.gdprUrl = "https://127.0.0.1:9";
        Adjust.setTestOptions(options);
    }

    /** Calls a private method of the activity, as Unity's AndroidJavaObject.Call does. */
    static Object call(AdjustActivity activity, String name, Object... args) throws Exception {
        // Matches by name alone, taking the first declared method of that name whatever its
        // parameter types, so the arguments must fit it. Anything the method throws arrives
        // wrapped in InvocationTargetException.
        for (Method method : AdjustActivity.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(activity, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Object call(String name, Object... args) throws Exception {
        return call(activity, name, args);
    }

    private static Object read(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static IActivityHandler adjust() throws Exception {
        return (IActivityHandler) read(Adjust.getDefaultInstance(), "activityHandler");
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms and fails once 20 seconds pass without the condition holding, since
        // Adjust logs and updates its state on its own threads.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    private static List<String> unity() {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** The ad SDK's part: a rewarded ad that records the calls made on it and keeps the listener it is given. */
    private void recordAds() throws Exception {
        RewardedVideoAd ad = (RewardedVideoAd) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {RewardedVideoAd.class}, (proxy, method, args) -> {
                    // Records the method name, plus the first argument when it is a String. For
                    // example, loadAd with unit-1 becomes "loadAd unit-1", while pause with a
                    // Context is just "pause".
                    adCalls.add(method.getName() + (args != null && args[0] instanceof String ? " " + args[0] : ""));
                    if (method.getName().equals("setRewardedVideoAdListener")) {
                        sdkListener = (RewardedVideoAdListener) args[0];
                    }
                    // Every call returns null, which suits void methods; a method with a primitive
                    // return type would throw when that null is unboxed.
                    return null;
                });
        // Swaps the activity's private adInstance for the proxy after launch, so only calls made
        // from this point on are recorded.
        Field field = AdjustActivity.class.getDeclaredField("adInstance");
        field.setAccessible(true);
        field.set(activity, ad);
    }

    @Test
    public void launcherStartsActivityAndLifecycleReachesAdjustAdAndIronSource() throws Exception {
        assertEquals(AdjustActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue(logged("LevelPlaySDK: API", "onResume"));
        call("setDebug", "yes");
        call("initLog", "abcdefghijkl", "s1", "s2");
        recordAds();

        controller.pause();
        assertTrue(logged("LevelPlaySDK: API", "onPause"));
        // Adjust ends and starts subsessions on its own thread, hence the waits.
        await(() -> logged("Adjust", "Subsession end"));
        controller.resume();
        await(() -> logged("Adjust", "Subsession start"));
        controller.destroy();
        // The proxy went in after the launch's resume, so only these three later lifecycle calls
        // appear, in this order.
        assertEquals(List.of("pause", "resume", "destroy"), adCalls);
    }

    @Test
    public void initLogStartsAdjustInSandboxWithVerboseLogsOnlyWhenDebugIsYes() throws Exception {
        // Upper-case YES counts as yes, giving the sandbox environment and verbose logging.
        call("setDebug", "YES");
        call("initLog", "abcdefghijkl", "s1", "s2");
        assertTrue(Adjust.isEnabled());
        assertEquals(AdjustConfig.ENVIRONMENT_SANDBOX, read(adjust().getAdjustConfig(), "environment"));
        assertEquals(LogLevel.VERBOSE, read(read(adjust().getAdjustConfig(), "logger"), "logLevel"));
        assertTrue(logged("Idle fort", "initLog: abcdefghijkl"));

        // Both another word and null fall back to production with info logging. install runs first
        // so that each pass tears Adjust down and starts it afresh.
        for (String debug : new String[] {"no", null}) {
            install(RuntimeEnvironment.getApplication());
            call("setDebug", debug);
            call("initLog", "abcdefghijkl", "s1", "s2");
            assertTrue(Adjust.isEnabled());
            assertEquals(AdjustConfig.ENVIRONMENT_PRODUCTION, read(adjust().getAdjustConfig(), "environment"));
            assertEquals(LogLevel.INFO, read(read(adjust().getAdjustConfig(), "logger"), "logLevel"));
        }
    }

    @Test
    public void sendPushTokenReachesAdjust() throws Exception {
        call("initLog", "abcdefghijkl", "s1", "s2");
        call("sendPushToken", "push-token-1");
        // Adjust starts its first session when the activity next resumes, and takes the token then.
        controller.pause().resume();
        // The activity state may still be null before Adjust's first session, so it is checked
        // before pushToken is read.
        await(() -> adjust().getActivityState() != null
                && "push-token-1".equals(read(adjust().getActivityState(), "pushToken")));
    }

    @Test
    public void initAdAndLoadStartsMobileAdsAndRequestsARewardedAdOnlyForAUnitId() throws Exception {
        // Without recordAds the real MobileAds runs here, and its test-device log line shows that
        // a request went out.
        call("initAdAndLoad", APP, "key", "unit-1");
        assertNotNull(MobileAds.getInitializationStatus());
        assertTrue(logged("Ads", "This request is sent from a test device"));

        recordAds();
        call("initAdAndLoad", APP, "key", "");
        // With an empty unit id nothing is called on the ad, not even the listener setter.
        assertEquals(List.of(), adCalls);
    }

    @Test
    public void rewardedAdEventsReachUnityAndACloseRequestsTheNextAd() throws Exception {
        recordAds();
        call("initAdAndLoad", APP, "key", "unit-1");
        sdkListener.onRewardedVideoAdLoaded();
        sdkListener.onRewardedVideoStarted();
        sdkListener.onRewardedVideoAdLeftApplication();
        sdkListener.onRewarded(null);
        sdkListener.onRewardedVideoAdClosed();
        // Loaded, started, left-application and closed each map to one Unity message, and
        // onRewarded sends none of its own. Here the close still sends OnAdClose, though
        // onRewardedVideoCompleted never came, so onRewarded counts as completion.
        assertEquals(List.of("PelnotraGame.OnRewardLoaded()", "PelnotraGame.OnAdShow()",
                "PelnotraGame.OnAdClick()", "PelnotraGame.OnAdClose()"), unity());
        // The listener is set and unit-1 loaded once by initAdAndLoad and again after the close.
        assertEquals(List.of("setRewardedVideoAdListener", "loadAd unit-1", "setRewardedVideoAdListener", "loadAd unit-1"), adCalls);
    }

    @Test
    public void adClosedSendsOnAdCloseOnlyAfterCompletionOfThatViewing() throws Exception {
        recordAds();
        call("initAdAndLoad", APP, "key", "unit-1");
        sdkListener.onRewardedVideoStarted();
        sdkListener.onRewardedVideoCompleted();
        sdkListener.onRewardedVideoAdClosed();
        sdkListener.onRewardedVideoStarted();
        // The second viewing starts but never completes, so its close sends nothing: starting a
        // viewing clears the completion left by the first.
        sdkListener.onRewardedVideoAdClosed();
        assertEquals(1, unity().stream().filter("PelnotraGame.OnAdClose()"::equals).count());
    }

    @Test
    public void showAdShowsOnlyALoadedAdOncePerLoad() throws Exception {
        recordAds();
        call("initAdAndLoad", APP, "key", "unit-1");
        // Readiness follows the listener: false before onRewardedVideoAdLoaded, true after it, and
        // false again once the shown ad has started.
        assertEquals(false, call("isReady", "main"));
        call("showAd", "main");
        assertFalse(adCalls.contains("show"));

        sdkListener.onRewardedVideoAdLoaded();
        assertEquals(true, call("isReady", "main"));
        call("showAd", "main");
        sdkListener.onRewardedVideoStarted();
        // A second showAd after the ad has started does not show again, which gives one show per
        // load.
        call("showAd", "main");
        assertEquals(1, adCalls.stream().filter("show"::equals).count());
        assertEquals(false, call("isReady", "main"));
    }

    @Test
    public void showToastShowsTheGamesText() throws Exception {
        call("showToast", "hello");
        assertEquals("Idle fort:   hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendMessageReachesUnitySkippingAnEmptyKeyAndSendingNullAsEmpty() throws Exception {
        call("sendMessage", "OnScore", "12");
        call("sendMessage", "", "lost");
        call("sendMessage", "OnNothing", null);
        // Every message goes to the PelnotraGame object, with the key as the method. The empty key
        // is dropped, and null arrives as an empty value rather than the text null that the stub's
        // concatenation would produce.
        assertEquals(List.of("PelnotraGame.OnScore(12)", "PelnotraGame.OnNothing()"), unity());
    }

    @Test
    public void markPointTracksAnAdjustEventWithThatToken() throws Exception {
        // setDebug yes puts Adjust on verbose logging before initLog, as the initLog test checks,
        // and the tracked event's token is then awaited in Adjust's log.
        call("setDebug", "yes");
        call("initLog", "abcdefghijkl", "s1", "s2");
        call("markPoint", "abc123");
        await(() -> logged("Adjust", "event'abc123'"));
    }
}
