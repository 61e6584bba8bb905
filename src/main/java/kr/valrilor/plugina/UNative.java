/*
 * Native Android helpers that a Unity game calls, each public method working against
 * UnityPlayer.currentActivity. The alarm methods schedule a broadcast PendingIntent that targets
 * this same class, carrying title, label and an optional sound as extras and keyed by a request
 * code. When the alarm fires, the system creates this receiver, and onReceive posts a notification
 * that opens the Unity activity. Cancelling matches the scheduled PendingIntent by component and
 * request code only. The remaining methods show dialogs and toasts, check or request a runtime
 * permission, and open a share chooser.
 */
package kr.valrilor.plugina;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Calendar;

public class UNative extends BroadcastReceiver
{
    /**
     * Passed to requestPermissions so the activity's permission-result callback can tell this
     * request apart.
     */
    private static int PERMISSION_REQUEST_CODE = 100;

    /**
     * Schedules a one-shot RTC_WAKEUP alarm at wall-clock time now plus secondsFromNow, so 3600
     * fires an hour later even if the device sleeps. Scheduling again with the same request code
     * replaces the earlier alarm, and FLAG_UPDATE_CURRENT swaps in the new extras. A negative
     * value gives a past time, which AlarmManager delivers at once.
     */
    public static void SetAlarm(int _reqCode, String title, String label, int secondsFromNow)
    {
        Activity act = UnityPlayer.currentActivity;

        Calendar c = Calendar.getInstance();
        c.add(Calendar.SECOND, secondsFromNow);
        long alarmTime = c.getTimeInMillis();

        AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(act, UNative.class);
        intent.putExtra("title", title);
        intent.putExtra("label", label);

        am.set(AlarmManager.RTC_WAKEUP, alarmTime, PendingIntent.getBroadcast( act, _reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Same as SetAlarm, but the alarm repeats every _period milliseconds, for example 86400000 for
     * daily. Because it is inexact, the system may shift each delivery to batch it with other
     * alarms.
     */
    public static void SetAlarmRepeat(int _reqCode, String title, String label, int secondsFromNow,long _period)
    {
        Activity act = UnityPlayer.currentActivity;

        Calendar c = Calendar.getInstance();
        c.add(Calendar.SECOND, secondsFromNow);
        long alarmTime = c.getTimeInMillis();

        AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(act, UNative.class);
        intent.putExtra("title", title);
        intent.putExtra("label", label);
        am.setInexactRepeating( AlarmManager.RTC_WAKEUP, alarmTime, _period, PendingIntent.getBroadcast( act, _reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * sound is the name of a raw resource without its extension, read back in onReceive.
     * Rescheduling this code through SetAlarm later replaces the extras, which drops the sound.
     */
    public static void SetAlarmWithSound(int _reqCode, String title, String label, String sound, int secondsFromNow)
    {
        Activity act = UnityPlayer.currentActivity;

        Calendar c = Calendar.getInstance();
        c.add(Calendar.SECOND, secondsFromNow);
        long alarmTime = c.getTimeInMillis();

        AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(act, UNative.class);
        intent.putExtra("title", title);
        intent.putExtra("label", label);
        intent.putExtra("sound", sound);
        am.set(AlarmManager.RTC_WAKEUP, alarmTime, PendingIntent.getBroadcast( act, _reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * The intent carries no extras, but PendingIntent matching ignores extras, so each code finds
     * the alarm scheduled under it. An empty argument list cancels nothing.
     */
    public static void CancelAlarm(int ...requestCodes)
    {
        Activity act = UnityPlayer.currentActivity;
        Intent intent = new Intent(act, UNative.class);
        AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
        for(int req : requestCodes)
        {
            am.cancel(PendingIntent.getBroadcast(act, req, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * A call with a single int resolves to this overload rather than the varargs one.
     */
    public static void CancelAlarm(int _reqCode)
    {
        Activity act = UnityPlayer.currentActivity;
        Intent intent = new Intent(act, UNative.class);
        AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
        am.cancel(PendingIntent.getBroadcast(act, _reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent)
    {
        NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Millisecond time truncated to 32 bits gives each notification its own id, so a new one
        // does not replace an earlier one. It also serves as the request code for the tap intent
        // below.
        int id = (int)System.currentTimeMillis();
        // Expects the title and label extras put by the SetAlarm methods, and the sound extra if any.
        Bundle extras = intent.getExtras();

        // Tapping the notification opens the Unity activity
        Class<?> c = null;
        try
        {
            // The activity class is looked up by name at run time. If it is absent, no
            // notification is posted.
            c = context.getClassLoader().loadClass("com.unity3d.player.UnityPlayerActivity");
        }
        catch (ClassNotFoundException e1)
        {
            e1.printStackTrace();
            return;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, new Intent(context,c), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.icon_48x48);
        builder.setContentIntent(contentIntent);
        builder.setTicker(extras.getString("label"));
        builder.setContentTitle(extras.getString("title"));
        builder.setContentText(extras.getString("label"));

        builder.setWhen(System.currentTimeMillis());
        // Sound is not among the defaults, so notifications vibrate and flash lights, and play only
        // the raw resource that SetAlarmWithSound names.
        builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
        String sound = extras.getString("sound");
        if(sound != null)
        {
            // Builds a resource URI, so a sound named chime resolves to the app's res/raw/chime.
            builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound));
        }
        // Removes the notification once the user taps it.
        builder.setAutoCancel(true);

        // Asks for the highest priority so the notification ranks above others where the platform
        // honours this setting.
        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        notifyManager.notify(id, builder.build());
    }

    /**
     * Because the dialog is not cancelable, back presses and outside touches do nothing and only
     * the two buttons close it. A null listener makes its button simply dismiss the dialog.
     */
    public static void ShowDialog(String _title,String _message,String _txtYes,String _txtNo,DialogInterface.OnClickListener _positiveListener,DialogInterface.OnClickListener _negativeListener)
    {
        AlertDialog.Builder d = new AlertDialog.Builder(new ContextThemeWrapper(UnityPlayer.currentActivity,GetTheme()));
        d.setTitle( _title );
        d.setMessage(_message);
        d.setCancelable(false);
        d.setPositiveButton(_txtYes, _positiveListener);
        d.setNegativeButton(_txtNo, _negativeListener);
        d.create().show();
    }

    public static void ShowNotice(String _title,String _message,String _txtYes,DialogInterface.OnClickListener _positiveListener)
    {
        AlertDialog.Builder d = new AlertDialog.Builder(new ContextThemeWrapper(UnityPlayer.currentActivity,GetTheme()));
        d.setTitle(_title);
        d.setMessage(_message);
        d.setCancelable(false);
        d.setPositiveButton(_txtYes,_positiveListener);
        d.create().show();
    }

    /**
     * Selects the Material light dialog theme on API 21 and later, and Holo on older versions.
     */
    @SuppressLint("InlinedApi")
    private static int GetTheme()
    {
        int theme;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            theme = android.R.style.Theme_Material_Light_Dialog;
        }
        else
        {
            theme = android.R.style.Theme_Holo_Dialog;
        }
        return theme;
    }

    // Returns false only when a rationale should be shown; otherwise requests the permission and returns true
    public static boolean CheckGranted(String _permission)
    {
        Activity act = UnityPlayer.currentActivity;

        // Anything other than DENIED counts as granted and returns true at once.
        if(PackageManager.PERMISSION_DENIED != ContextCompat.checkSelfPermission(act, _permission))
        {
            return true;
        }
        else
        {
            // This is true only after the user has denied the permission before without blocking
            // further requests. The caller then gets false so it can explain the need first.
            if(ActivityCompat.shouldShowRequestPermissionRationale(act, _permission))
            {
                return false;
            }
            else
            {
                // A true result here means a request was sent, not that the permission is held;
                // the answer arrives asynchronously.
                RequestPermission(_permission);
                return true;
            }
        }
    }

    public static void RequestPermission(String _permission)
    {
        Activity act = UnityPlayer.currentActivity;
        ActivityCompat.requestPermissions(act, new String[] { _permission }, PERMISSION_REQUEST_CODE);
    }

    public static void SendShare(String _title,String _msg)
    {
        Activity act = UnityPlayer.currentActivity;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT,_msg);
        sendIntent.setType("text/plain");
        act.startActivity(Intent.createChooser(sendIntent,_title));
    }

    /**
     * Adds the file at _path as a stream, with the title as subject and the message as text.
     */
    public static void SendShareCapture(String _title,String _msg,String _path)
    {
        Activity act = UnityPlayer.currentActivity;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, _title);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, _msg);
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(_path)));
        // This second setType overrides the earlier text/plain, so the chooser offers apps that
        // accept PNG images.
        sendIntent.setType("image/png");
        act.startActivity(Intent.createChooser(sendIntent, _title));
    }
    /**
     * The toast is built and shown on the UI thread, so this can be called from Unity's thread.
     * _duration takes Toast.LENGTH_SHORT or LENGTH_LONG.
     */
    public static void ShowToast(final String _message, final int _duration, final boolean _top)
    {
        final Activity act = UnityPlayer.currentActivity;

        act.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Toast toast = Toast.makeText(act,_message,_duration);

                centerText(toast.getView());

                if(_top)
                {
                    // Pins the toast to the top centre with no offset; otherwise it keeps the
                    // default position.
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,0,0);
                }

                toast.show();
            }
        });
    }

    /**
     * Walks the view tree depth-first and centres the text of every TextView inside it. A null
     * view fails both instanceof tests, so nothing happens.
     */
    private static void centerText(View view)
    {
        if(view instanceof TextView)
        {
            ((TextView)view).setGravity(Gravity.CENTER);
        }
        else if(view instanceof ViewGroup)
        {
            ViewGroup vg = (ViewGroup)view;
            int n = vg.getChildCount();

            for(int i=0; i<n; ++i)
            {
                centerText(vg.getChildAt(i));
            }
        }
    }
}
