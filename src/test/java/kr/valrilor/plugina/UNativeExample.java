/*
 * Runs each UNative call once, in the order a game would, against a Unity activity built by
 * Robolectric, and prints what the shadows recorded instead of asserting it. The activity is built
 * first. Alarms are set, one is cancelled and the rest is fired. Then a dialog and a notice are
 * clicked through, two shares are drained from the started-activity queue, and a permission is
 * checked. A toast comes last.
 */
package kr.valrilor.plugina;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does Unity's part under Robolectric, calls each job as the game does and prints what it made.
 */
@RunWith(RobolectricTestRunner.class)
public class UNativeExample
{
    @Test
    public void run() throws Exception
    {
        UnityPlayerActivity act = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The shadow keeps every alarm set through this AlarmManager, so its alarms can be
        // counted, peeked at and fired by hand.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) act.getSystemService(Context.ALARM_SERVICE));

        UNative.SetAlarm(1, "Daily bonus", "Your bonus is ready", 60);
        UNative.SetAlarmRepeat(2, "Hearts", "Your hearts are full", 3600, AlarmManager.INTERVAL_HOUR);
        // Cancelling code 2 leaves only the 60 s alarm of code 1, so the count printed should be
        // 1.
        UNative.CancelAlarm(2);
        System.out.println("alarms scheduled: " + alarms.getScheduledAlarms().size() + ", next in "
                + (alarms.peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis()) / 1000 + " s");
        // getNextScheduledAlarm takes the alarm out of the shadow, and send() fires its
        // PendingIntent.
        alarms.getNextScheduledAlarm().operation.send();
        // Idling the main looper delivers the fired broadcast, so the notification exists before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // get(0) relies on exactly one notification having been posted by the fired alarm.
        Notification n = shadowOf((NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        System.out.println("notification: " + n.extras.get(Notification.EXTRA_TITLE) + " / " + n.extras.get(Notification.EXTRA_TEXT));

        // The negative listener is null; only the positive click is made, and it prints.
        UNative.ShowDialog("Quit", "Leave the game?", "Yes", "No", (d, w) -> System.out.println("dialog: Yes pressed"), null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        UNative.ShowNotice("Notice", "Server check at 3 AM", "OK", (d, w) -> System.out.println("notice: OK pressed"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the posted dismissals of both dialogs.
        shadowOf(Looper.getMainLooper()).idle();

        UNative.SendShare("Share", "Play with me");
        UNative.SendShareCapture("Share", "My score", "/sdcard/capture.png");
        // Each share starts a chooser activity; the loop drains the queue until
        // getNextStartedActivity returns null.
        for (Intent chooser; (chooser = shadowOf(act).getNextStartedActivity()) != null; )
        {
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("share: " + send.getType() + " " + send.getExtras().get(Intent.EXTRA_TEXT)
                    + (send.hasExtra(Intent.EXTRA_STREAM) ? " " + send.getExtras().get(Intent.EXTRA_STREAM) : ""));
        }

        // CAMERA is neither granted nor flagged for rationale here, so a request goes out and true
        // is printed, with code 100 as the tests expect.
        boolean asked = UNative.CheckGranted(android.Manifest.permission.CAMERA);
        System.out.println("permission: " + asked + ", requested with code " + shadowOf(act).getLastRequestedPermission().requestCode);

        // Passing true puts the toast at the top, so the printed gravity is TOP |
        // CENTER_HORIZONTAL.
        UNative.ShowToast("Saved", Toast.LENGTH_SHORT, true);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast() + ", gravity " + ShadowToast.getLatestToast().getGravity());
    }
}
