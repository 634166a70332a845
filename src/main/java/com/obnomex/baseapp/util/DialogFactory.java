/*
 * Builds and shows AlertDialogs on the activity currently held by App, wiring each button to a
 * Runnable, to an event posted through EventPoster, or to nothing. createBuilder returns a
 * DialogBuilder whose setters fill its fields. show then moves to the UI thread, builds the dialog
 * on first use or when the activity has changed, and shows it. The builder is itself the Runnable
 * that dismisses its dialog, which lets show schedule an automatic dismissal after delayMillis.
 */
package com.obnomex.baseapp.util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.App;

public class DialogFactory {

    public DialogBuilder createBuilder(CharSequence message) {
        return new DialogBuilder(message);
    }

    /**
     * Holds the settings for one dialog and the dialog built from them; a later show reuses that
     * dialog while the activity stays the same.
     */
    public class DialogBuilder implements Runnable {

        protected CharSequence message;
        protected CharSequence title;

        protected CharSequence negativeText;
        protected CharSequence neutralText;
        protected CharSequence positiveText;

        protected String negativeTag;
        protected String neutralTag;
        protected String positiveTag;

        protected Object negativeArg;
        protected Object neutralArg;
        protected Object positiveArg;

        /**
         * For each button an action takes precedence over a tag; a tag posts its paired arg
         * through EventPoster when the button is clicked.
         */
        protected Runnable negativeAction;
        protected Runnable neutralAction;
        protected Runnable positiveAction;

        /**
         * When true, the dialog is made non-cancelable and is not canceled by touches outside it.
         */
        protected boolean cancelOnTouchOutside = false;

        /**
         * Zero or less leaves the dialog open until it is dismissed some other way; a positive
         * value dismisses it that many milliseconds after show, e.g. 3000 for three seconds.
         */
        protected int delayMillis = 0;

        protected AlertDialog dialog;

        public DialogBuilder(CharSequence message) {
            this.message = message;
        }

        protected AlertDialog buildDialog() {
            // Needs App to hold a current activity; show checks for one before this runs.
            AlertDialog.Builder builder = new AlertDialog.Builder(App.getInstance().getActivity());

            if (message != null) {
                builder.setMessage(message);
            }

            if (title != null) {
                builder.setTitle(title);
            }

            DialogInterface.OnClickListener listener;

            // Button text gates each button: without text no button is added, whatever action or
            // tag is set. With text but neither action nor tag, the listener is null, so a click
            // only closes the dialog.
            if (positiveText != null) {
                listener = null;
                if (positiveAction != null) {
                    listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            positiveAction.run();
                        }
                    };
                    builder.setPositiveButton(positiveText, listener);
                } else {
                    if (positiveTag != null) {
                        listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EventPoster.post(positiveTag, positiveArg);
                            }
                        };
                        builder.setPositiveButton(positiveText, listener);
                    } else {
                        builder.setPositiveButton(positiveText, null);
                    }
                }
            }

            if (negativeText != null) {
                listener = null;
                if (negativeAction != null) {
                    listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            negativeAction.run();
                        }
                    };
                    builder.setNegativeButton(negativeText, listener);
                } else {
                    if (negativeTag != null) {
                        listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EventPoster.post(negativeTag, negativeArg);
                            }
                        };
                        builder.setNegativeButton(negativeText, listener);
                    } else {
                        builder.setNegativeButton(negativeText, null);
                    }
                }
            }

            // The neutral branch gets the same result with a single setNeutralButton call, passing
            // a null listener when neither an action nor a tag is set.
            if (neutralText != null) {
                listener = null;
                if (neutralAction != null) {
                    listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            neutralAction.run();
                        }
                    };
                } else {
                    if (neutralTag != null) {
                        listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EventPoster.post(neutralTag, neutralArg);
                            }
                        };
                    }
                }
                builder.setNeutralButton(neutralText, listener);
            }

            if (cancelOnTouchOutside) {
                builder.setCancelable(false);
            }

            // setCanceledOnTouchOutside is a setting of the created Dialog rather than of the
            // Builder, so it is applied after create.
            AlertDialog dialog = builder.create();

            if (cancelOnTouchOutside) {
                dialog.setCanceledOnTouchOutside(false);
            }

            return dialog;
        }

        /**
         * Clears any tag and arg so the button runs the action, or, with a null action, closes the
         * dialog without posting an event.
         */
        public DialogBuilder setNegativeButton(CharSequence text, Runnable action) {
            negativeText = text;
            negativeAction = action;
            negativeTag = null;
            negativeArg = null;
            return this;
        }

        public DialogBuilder setTitleRes(int resId) {
            return setTitle(App.getInstance().getText(resId));
        }

        public DialogBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public void show() {
            // Does nothing when App or its activity is missing, so a call made before an activity
            // exists is dropped, not queued.
            if (App.getInstance() != null && App.getInstance().getActivity() != null) {
                App.getInstance().getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Context ctx = null;
                            if (dialog != null) {
                                ctx = dialog.getContext();
                            }

                            // The dialog's context is compared by reference with the current
                            // activity, and any mismatch triggers a fresh build from the current
                            // fields; setter changes made after a first show appear only through
                            // such a rebuild.
                            if (dialog == null || ctx != App.getInstance().getActivity()) {
                                dialog = buildDialog();
                            }


                            dialog.show();
                            // Posts this builder to the activity's decor view, so its run
                            // dismisses the dialog once delayMillis has passed.
                            if (delayMillis > 0) {
                                App.getInstance()
                                        .getActivity()
                                        .getWindow()
                                        .getDecorView()
                                        .postDelayed(DialogBuilder.this,
                                                delayMillis
                                        );
                            }

                        } catch (Throwable t) {
                            // Errors while building or showing are printed and swallowed, so the
                            // caller never sees the failure.
                            t.printStackTrace();
                        }
                    }
                });
            }
        }

        @Override
        public void run() {
            try {
                // Any error from dismissing is ignored, including the case where no dialog was
                // ever built.
                dialog.dismiss();
            } catch (Throwable e) { /* NOOP */ }
        }
    }

}
