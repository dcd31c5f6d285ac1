/*
 * Lets the user apply one ringtone URI as the default ringtone, the notification tone, the alarm
 * tone, or one contact's ringtone. The constructor only stores the context, the URI and a list
 * position. showSetAsDialog first checks the write-settings permission on Android M and later, and
 * then shows a four-row choice dialog. The three system choices call RingtoneManager and report
 * success to an optional SetAsResult listener. The contact choice opens a second dialog listing
 * contacts; picking one runs SetContactRingtone and closes both dialogs.
 */
package com.dralania.ringtoneremix;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class SetAsDialog {
    /**
     * Index handed back unchanged with each successful system-tone report; nothing else in this
     * class reads it.
     */
    int position;
    Context context;
    /**
     * Both dialogs are fields because the contact list's item click dismisses the outer set-as
     * dialog as well as its own.
     */
    Dialog dialog_set_as, dialog_contact_selection_option;
    /**
     * Optional listener assigned from outside after construction. Each report is skipped while it
     * is null, and the contact path never reports to it.
     */
    SetAsResult setAsResult;
    Uri ringtoneUri;

    SetAsDialog(Context context, Uri ringtoneUri, int position) {
        this.context = context;
        this.ringtoneUri = ringtoneUri;
        this.position = position;
        showLog("ringtoneUri: " + ringtoneUri);
    }

    /**
     * One listener serves both buttons, so its onClick must branch on the which argument to tell
     * YES from NO.
     */
    private void showPermissionYesNo(String msg, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton("YES", listener)
                .setNegativeButton("NO", listener)
                .create()
                .show();
    }

    public void showSetAsDialog() {
        //-------Check Permission---------------
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(context)) {
                //Yes I can
                showLog("Can write settings");
            } else {
                //No I can't
                showPermissionYesNo("By clicking the yes tab it give permission to assign ringtones", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings screen; the package: URI
                                // preselects this app. NEW_TASK is added because context need not
                                // be an Activity.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + context.getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                                break;

                            // Declining only shows a toast. The set-as dialog stays up, and each
                            // system choice then lands in its SecurityException toast.
                            case DialogInterface.BUTTON_NEGATIVE:
                                showToast("#Ringtone App does not have necessary permission to change your device ringtone settings");
                                break;
                        }

                    }
                });
            }
        }

        dialog_set_as = new Dialog(context);
        // The title feature must be requested before setContentView. The transparent background
        // lets the layout draw its own shape, and the window fills the width while wrapping the
        // four rows in height.
        dialog_set_as.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_set_as.setContentView(R.layout.dialog_setas);
        dialog_set_as.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog_set_as.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog_set_as.getWindow().setGravity(Gravity.CENTER);
        dialog_set_as.show();

        final LinearLayout default_ringtone_lay = dialog_set_as.findViewById(R.id.default_ringtone_lay);
        final LinearLayout contact_ringtone_lay = dialog_set_as.findViewById(R.id.contact_ringtone_lay);
        final LinearLayout notification_tone_lay = dialog_set_as.findViewById(R.id.notification_tone_lay);
        final LinearLayout alarm_tone_lay = dialog_set_as.findViewById(R.id.alarm_tone_lay);

        // The four rows act as a single-choice group: every handler selects its own row and
        // deselects the other three, so the selected state marks the current choice.
        default_ringtone_lay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                default_ringtone_lay.setSelected(true);
                contact_ringtone_lay.setSelected(false);
                notification_tone_lay.setSelected(false);
                alarm_tone_lay.setSelected(false);
                // Writing a default ringtone changes system settings, so it throws
                // SecurityException without the permission. The handler then returns early,
                // leaving the dialog open and reporting nothing.
                try {
                    RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, ringtoneUri);
                } catch (SecurityException e) {
                    showToast("#Ringtone App does not have necessary permission to change your device ringtone settings");
                    return;
                }
                showToast("Set as a Default Tone.");
                // Reports "default_tone" with the stored position; the notification and alarm
                // handlers send "notification" and "alarm".
                if (setAsResult != null) {
                    setAsResult.setAsResult("default_tone", position);
                }
                dialog_set_as.dismiss();
            }
        });
        /**
         * for setting contact ringtone
         */
        contact_ringtone_lay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                default_ringtone_lay.setSelected(false);
                contact_ringtone_lay.setSelected(true);
                notification_tone_lay.setSelected(false);
                alarm_tone_lay.setSelected(false);

                // This dialog is not dismissed here; the contact list's item click closes both
                // dialogs.
                showDialogContactList(ringtoneUri);
            }
        });

        notification_tone_lay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                default_ringtone_lay.setSelected(false);
                contact_ringtone_lay.setSelected(false);
                notification_tone_lay.setSelected(true);
                alarm_tone_lay.setSelected(false);

                // Same flow as the default ringtone with TYPE_NOTIFICATION: a permission failure
                // shows a toast and keeps the dialog open.
                try {
                    RingtoneManager.setActualDefaultRingtoneUri(context,
                            RingtoneManager.TYPE_NOTIFICATION, ringtoneUri);
                } catch (SecurityException e) {
                    showToast("#Ringtone App does not have necessary permission to change your device ringtone settings");
                    return;
                }
                showToast("Set as a Notification Tone.");
                if (setAsResult != null) {
                    setAsResult.setAsResult("notification", position);
                }
                dialog_set_as.dismiss();
            }
        });
        /**
         *
         * for setting for alarm ringtone
         */
        alarm_tone_lay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                default_ringtone_lay.setSelected(false);
                contact_ringtone_lay.setSelected(false);
                notification_tone_lay.setSelected(false);
                alarm_tone_lay.setSelected(true);

                try {
                    RingtoneManager.setActualDefaultRingtoneUri(context,
                            RingtoneManager.TYPE_ALARM, ringtoneUri);
                } catch (SecurityException e) {
                    showToast("#Ringtone App does not have necessary permission to change your device ringtone settings");
                    return;
                }
                showToast("Set as a Alarm Tone.");
                if (setAsResult != null) {
                    setAsResult.setAsResult("alarm", position);
                }
                dialog_set_as.dismiss();
            }
        });

    }

    /**
     * Builds a second dialog listing every contact sorted by display name. A tap assigns
     * tmpRingToneUri to that contact.
     */
    public void showDialogContactList(final Uri tmpRingToneUri) {
        dialog_contact_selection_option = new Dialog(context);
        dialog_contact_selection_option.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_contact_selection_option.setContentView(R.layout.dialog_contact_selection_option);
        dialog_contact_selection_option.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog_contact_selection_option.getWindow().setGravity(
                Gravity.CENTER);
        dialog_contact_selection_option.show();

        // The names and ids are filled in the same cursor order, so index i in the adapter's names
        // matches index i in contact_id_array. The click handler relies on this pairing.
        final ArrayList<String> contact_names_array = new ArrayList<String>();
        contact_names_array.clear();
        final ArrayList<Long> contact_id_array = new ArrayList<Long>();
        contact_id_array.clear();
        final ListView list_contact = dialog_contact_selection_option.findViewById(R.id.list_contact);

        ContentResolver cr = context.getContentResolver();
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        // query may return null; the loop and the close both guard against that, which leaves an
        // empty list.
        Cursor c = cr.query(uri, null, null, null, ContactsContract.Contacts.DISPLAY_NAME);
        while (c != null && c.moveToNext()) {
            contact_id_array.add(c.getLong(c.getColumnIndex(ContactsContract.Contacts._ID)));
            contact_names_array.add(c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));

        }
        if (c != null) {
            c.close();
        }
        // This ArrayAdapter constructor needs spinner_text_view to be a layout whose root is a
        // TextView.
        ArrayAdapter<String> contact_adapter = new ArrayAdapter<String>(context,
                R.layout.spinner_text_view, contact_names_array);
        list_contact.setAdapter(contact_adapter);

        list_contact.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SetContactRingtone(tmpRingToneUri, contact_id_array.get(position) + "", contact_names_array.get(position));
                dialog_contact_selection_option.dismiss();
                dialog_set_as.dismiss();
            }
        });
    }

    /**
     * Logs the matching contact's id, name and current custom ringtone, then writes
     * ring_uri.toString() into CUSTOM_RINGTONE for the contact whose _ID equals _id. The first
     * query only feeds the log; the update does not depend on it.
     */
    public void SetContactRingtone(Uri ring_uri, String _id, String _title) {
        Cursor ringtone_cursor = null;
        ContentResolver cr = context.getContentResolver();
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        // The id is bound through a ? placeholder rather than joined into the selection text.
        ringtone_cursor = cr.query(uri, null, ContactsContract.Contacts._ID + " = ?", new String[]{_id}, null);
        while (ringtone_cursor != null && ringtone_cursor.moveToNext()) {
            showLog("id :" + ringtone_cursor.getString(ringtone_cursor.getColumnIndex(ContactsContract.Contacts._ID)) +
                    " title :" + ringtone_cursor.getString(ringtone_cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)) +
                    " get ringtone " + ringtone_cursor.getString(ringtone_cursor.getColumnIndex(ContactsContract.Contacts.CUSTOM_RINGTONE)));
        }
        if (ringtone_cursor != null) {
            ringtone_cursor.close();
        }
        showLog("get ringtone id :" + _id + " ring_uri :" + ring_uri.toString());
        ContentValues values = new ContentValues();
        // CUSTOM_RINGTONE holds the URI as a string, so the contact keeps pointing at ring_uri
        // itself.
        values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ring_uri.toString());
        context.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI,
                values, ContactsContract.Contacts._ID + " = ?", new String[]{_id});
        // The toast is shown whatever row count update returns.
        showToast("Contact Ringtone is Updated.");

    }


    /**
     * Verbose-level logging under a fixed tag; every diagnostic in this class goes through here.
     */
    private void showLog(String message) {
        String TAG = "SetAsDialog";
        Log.v(TAG, message);
    }

    /**
     * Each message uses Toast.LENGTH_LONG.
     */
    private void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

}
