/*
 * Runs the app under Robolectric as a Unity host would, printing what each plug-in entry point
 * returns and what it sends back to the game. Every call goes through show, which first drains the
 * main looper so that asynchronous billing answers have arrived, then prints the call and any
 * newly logged Unity messages. Order matters: the launcher activity must be built first, because
 * that sets UnityPlayer.currentActivity, which billing setup then receives.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pridelor.matchcity.sdk.gpBilling.GooglePlayBillingHandler;
import com.unity3d.player.UnityPlayer;
import com.velvitix.match3.free.games.android.ScreenAdapter;

import io.github.galbevex.unisharper.core.DeviceInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Unity game's part: starts the app's launcher activity, then calls the plug-in as the
 * game's scripts do, on ids given with -Dinapp, -Dsubs, -Dproduct and -Dorder, and prints each
 * return value and each message that reached UnitySendMessage.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Count of "Unity" log entries already printed; the log keeps growing during the run, so show
     * prints only entries from this index on.
     */
    private int shown;

    private void show(String call, Object result) {
        // Runs work posted to the main thread, so callbacks queued by earlier calls are logged
        // before printing.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(call + " -> " + result);
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
        for (; shown < messages.size(); shown++) {
            System.out.println("    UnitySendMessage " + messages.get(shown).msg);
        }
    }

    @Test
    public void run() throws Exception {
        // A property that is not given falls back to the default and is passed to the plug-in
        // unchanged.
        String inApp = System.getProperty("inapp", "");
        String subs = System.getProperty("subs", "");
        String product = System.getProperty("product", "");
        String order = System.getProperty("order", "");

        Context context = RuntimeEnvironment.getApplication();
        // Reads the launcher activity from the app manifest; if the package has none, this gives
        // null and the next line throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is loaded by name and must be an Activity, or asSubclass throws; setup() takes
        // it through create, start and resume.
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        show("start " + launch.getComponent().getClassName(), UnityPlayer.currentActivity);

        ScreenAdapter screen = new ScreenAdapter();
        show("GetHasNotchInScreen()", screen.GetHasNotchInScreen());
        show("GetAndroidVersion()", screen.GetAndroidVersion());
        show("getUniqueDeviceIdentifier()", DeviceInfo.getUniqueDeviceIdentifier());
        show("getCountryCode()", DeviceInfo.getCountryCode());

        GooglePlayBillingHandler billing = GooglePlayBillingHandler.GetInstance();
        // Must follow the activity start above, which set currentActivity.
        billing.setup(UnityPlayer.currentActivity);
        show("setup(currentActivity)", "void");
        billing.requestProducts(inApp, subs);
        show("requestProducts(\"" + inApp + "\", \"" + subs + "\")", "void");
        // Comes after the product request and its drained answers, so the price reflects any
        // details those answers returned.
        show("getLocalizePrice(\"" + product + "\")", billing.getLocalizePrice(product));
        billing.launchBilling(product);
        show("launchBilling(\"" + product + "\")", "void");
        show("finishTransactionById(\"" + product + "\", \"" + order + "\")", billing.finishTransactionById(product, order));
        show("requestUnFinishedTransaction()", billing.requestUnFinishedTransaction());
        show("requestUnFinishedTransactionById(\"" + product + "\")", billing.requestUnFinishedTransactionById(product));
        show("GetSubsProductionOrderID(\"" + product + "\")", billing.GetSubsProductionOrderID(product));
    }
}
