/*
 * Decides on each call whether to ask the user to rate the app, keeping its state in the private
 * "apprater" preferences: a launch counter, the first-launch time, and the "dontshowagain" and
 * "isdelayed" flags. maybeShowRatingDialog updates this state and calls showRatingDialog, whose
 * button handlers store the user's answer through the same editor they were given. "Ja" and "nein"
 * stop all later prompts, while the "later" button resets the counter so that a longer wait
 * applies.
 */
package com.obnomex.baseapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.obnomex.p4p.App;

import de.rponline.smartphone.R;

public class AppRater {

    /**
     * Each call counts as one launch. Once a final answer is stored, the method returns at once
     * and no longer counts.
     */
    public static void maybeShowRatingDialog(final Context context) {

            final SharedPreferences prefs = context.getSharedPreferences("apprater", 0);

        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);

        // With these values the first prompt comes on the fifth counted launch. After "later", the
        // delay handler resets the counter to 0 and the check below then needs at least 10, so the
        // prompt returns on the tenth launch after the reset.
        Long appLaunchesTillPrompt = 5l;
        Long daysPassedTillPrompt = 0l;
        Long daysAfterRejectTillPrompt = 10l;

        // A stored 0 means no first launch was recorded yet, so the current time is saved once and
        // kept from then on.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait at least n days before opening
        if (launch_count >= appLaunchesTillPrompt) {
            // With daysPassedTillPrompt at 0 this adds no waiting time, so in practice only the
            // launch count gates the prompt.
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (daysPassedTillPrompt * 24 * 60 * 60 * 1000)) {
                if (isDelayed(context) == false || launch_count >= daysAfterRejectTillPrompt) {
                    showRatingDialog(context, editor, false);
                }
            }
        }

        // The dialog does not block, so this commit stores the counter before any button is
        // pressed. The handlers commit again later through the same editor.
        editor.commit();
    }

    private static boolean isDelayed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
        return prefs.getBoolean("isdelayed", false);
    }

    /**
     * Builds a dialog with "Ja", "nein" and, unless forceCannotDelay is true, a "later" button.
     * With a null editor the buttons still act but nothing is stored, so the prompt can come back.
     */
    public static void showRatingDialog(final Context context, final SharedPreferences.Editor editor, boolean forceCannotDelay){

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle("Sind Sie mit der App zufrieden?");
        dialogBuilder.setPositiveButton("Ja", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (editor != null)
                {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                Intent goToMarket = null;
                goToMarket = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=com.example.newsapp"));
                try
                {
                    context.startActivity(goToMarket);
                }
                catch (ActivityNotFoundException e)
                {
                    // No app can open the market link, so the dialog just closes.
                }
                dialog.dismiss();
            }
        });

        if (!forceCannotDelay)
        {
            dialogBuilder.setNeutralButton("sp\u00e4ter erinnern", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (editor != null)
                    {
                        editor.putBoolean("isdelayed", true);
                        editor.putLong("launch_count", 0);
                        editor.commit();
                    }
                    dialog.dismiss();
                }
            });
        }


        dialogBuilder.setNegativeButton("nein", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (editor != null)
                {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }

                // A refusal opens the support e-mail through the main activity instead of the
                // store page.
                MainActivity activity = (MainActivity)App.getInstance().getActivity();
                activity.sendSupportEmail(R.string.app_name, R.string.feedbackMailSubject, R.string.feedbackMailBodyTemplate);
                dialog.dismiss();
            }
        });

        // Back presses and outside taps do not close it, so the user has to pick one of the
        // buttons.
        dialogBuilder.setCancelable(false);

        // Create and show the dialog

        AlertDialog dialog = dialogBuilder.create();

        dialog.show();
    }
}
