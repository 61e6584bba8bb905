/*
 * Checks each UNative call through Robolectric shadows: alarms and the notifications they post,
 * dialogs, permissions, shares and toasts. Before each test a fresh Unity activity is built, which
 * makes it the current activity, and the shadow of its alarm manager is kept. Dialog listeners
 * made by click() append to a per-instance list, so a test can assert both which buttons were
 * pressed and in what order. Work posted to the main looper, such as fired broadcasts and dialog
 * dismissals, only takes effect after the looper is idled.
 */
package kr.valrilor.plugina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UNativeTest
{
    private UnityPlayerActivity act;
    private ShadowAlarmManager alarms;
    /**
     * JUnit makes a new test instance for each test, so this list starts empty every time.
     */
    private final List<String> clicks = new ArrayList<>();

    @Before
    public void start()
    {
        act = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) act.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Records the name joined with the button constant, e.g. "yes" with BUTTON_POSITIVE (-1) gives
     * "yes-1".
     */
    private DialogInterface.OnClickListener click(final String name)
    {
        return (dialog, which) -> clicks.add(name + which);
    }

    @Test
    public void alarmPostsItsNotificationWhenFired() throws Exception
    {
        // Taken before the call so the trigger time can be bounded on both sides: between before +
        // 60 000 ms and now + 60 000 ms.
        long before = System.currentTimeMillis();
        UNative.SetAlarm(7, "Old", "Old label", 60);
        // The same code 7 replaces the earlier alarm, so only one is scheduled, and it carries the
        // second title and label.
        UNative.SetAlarm(7, "Title", "Label", 60);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 60000);
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);

        // Fires the alarm, and idling the looper delivers it, so the notification is posted.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf((NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Label", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.icon_48x48, n.getSmallIcon().getResId());
        // FLAG_AUTO_CANCEL means a tap removes the notification.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Tapping the notification opens the Unity activity.
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void repeatingAlarmCarriesItsPeriodAndSoundAlarmItsSound() throws Exception
    {
        UNative.SetAlarmRepeat(1, "T", "L", 10, AlarmManager.INTERVAL_HOUR);
        ScheduledAlarm repeat = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, repeat.getType());
        // Expects the hour interval passed in to be kept as the repeat period.
        assertEquals(AlarmManager.INTERVAL_HOUR, repeat.getIntervalMs());

        UNative.SetAlarmWithSound(2, "T", "L", "bell", 10);
        ScheduledAlarm sound = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, sound.getType());
        // The sound name travels as the "sound" extra of the alarm's intent.
        assertEquals("bell", shadowOf(sound.operation).getSavedIntent().getStringExtra("sound"));
        sound.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf((NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // Expects the name to become a raw resource URI under the plug-in's package.
        assertEquals(Uri.parse("android.resource://kr.valrilor.plugina/raw/bell"), n.sound);
    }

    @Test
    public void cancelRemovesTheAlarmsOfTheCodesGiven()
    {
        // Schedules codes 1 to 4, so four alarms exist before any cancel.
        for (int code = 1; code <= 4; code++)
        {
            UNative.SetAlarm(code, "T", "L", 60);
        }
        UNative.CancelAlarm(1);
        assertEquals(3, alarms.getScheduledAlarms().size());
        // Takes several codes at once: 3 alarms minus codes 2 and 3 leaves 1.
        UNative.CancelAlarm(2, 3);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // With no codes nothing is cancelled, so code 4 remains.
        UNative.CancelAlarm();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(4, shadowOf(alarms.getNextScheduledAlarm().operation).getRequestCode());
    }

    @Test
    public void dialogClosesOnlyThroughItsButtons()
    {
        // Checks each button in turn, -1 then -2, on a new dialog each time.
        for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE })
        {
            UNative.ShowDialog("Quit?", "Sure?", "Yes", "No", click("yes"), click("no"));
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Quit?", shadowOf(d).getTitle());
            assertEquals("Sure?", shadowOf(d).getMessage());
            // The back key must not close it, so the dialog stays showing.
            d.onBackPressed();
            assertTrue(d.isShowing());
            d.getButton(which).performClick();
            // Idles the looper so the click's dismissal runs before isShowing is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(d.isShowing());
        }
        assertEquals(List.of("yes" + DialogInterface.BUTTON_POSITIVE, "no" + DialogInterface.BUTTON_NEGATIVE), clicks);
    }

    @Test
    public void noticeHasOneButton()
    {
        UNative.ShowNotice("News", "Hello", "OK", click("ok"));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("News", shadowOf(d).getTitle());
        assertEquals("OK", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The notice has no negative button, so that slot is hidden.
        assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        d.onBackPressed();
        assertTrue(d.isShowing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ok" + DialogInterface.BUTTON_POSITIVE), clicks);
        assertFalse(d.isShowing());
    }

    @Test
    public void permissionIsGrantedRationaleOrRequested()
    {
        String camera = android.Manifest.permission.CAMERA;
        // Rationale set: CheckGranted returns false and sends no request.
        shadowOf(act.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        assertFalse(UNative.CheckGranted(camera));
        assertNull(shadowOf(act).getLastRequestedPermission());

        // Without rationale it requests with code 100 and returns true.
        shadowOf(act.getPackageManager()).setShouldShowRequestPermissionRationale(camera, false);
        assertTrue(UNative.CheckGranted(camera));
        assertEquals(100, shadowOf(act).getLastRequestedPermission().requestCode);
        assertEquals(camera, shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);

        // An already granted permission returns true with no new request, so the last request is
        // still CAMERA.
        shadowOf(act.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        assertTrue(UNative.CheckGranted(android.Manifest.permission.RECORD_AUDIO));
        assertEquals(camera, shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void shareOpensAChooserForTextAndForACapture()
    {
        UNative.SendShare("Share", "Hello");
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Hello", send.getStringExtra(Intent.EXTRA_TEXT));

        UNative.SendShareCapture("Shot", "Look", "/sdcard/shot.png");
        chooser = shadowOf(act).getNextStartedActivity();
        assertEquals("Shot", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        // The capture share sends the file as an image/png stream URI built from the given path.
        assertEquals(Uri.fromFile(new File("/sdcard/shot.png")), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void toastIsAtTheTopOnlyWhenAsked()
    {
        UNative.ShowToast("Saved", Toast.LENGTH_LONG, true);
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        // true gives TOP | CENTER_HORIZONTAL.
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, toast.getGravity());

        UNative.ShowToast("Saved", Toast.LENGTH_SHORT, false);
        toast = ShadowToast.getLatestToast();
        assertEquals(Toast.LENGTH_SHORT, toast.getDuration());
        // false must leave the TOP bits out of the gravity.
        assertTrue((toast.getGravity() & Gravity.TOP) != Gravity.TOP);
    }
}
