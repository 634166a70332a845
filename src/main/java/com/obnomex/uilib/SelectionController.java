/*
 * Runs a multi-select mode: one instance is the click listener for the enter, cancel and action
 * buttons and for the optional confirm dialog. Entering swaps normalViews for selectionViews and
 * disables the action button until toggleItem adds an item; cancelling swaps back and clears the
 * selection. The action passes a copy of the selected items to onConfirm, directly or after the
 * confirm dialog's OK, and subclasses follow mode changes through onActiveChanged.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import pay.res.AnalyticsEvents;

import java.util.HashSet;

public abstract class SelectionController implements View.OnClickListener, DialogInterface.OnClickListener {

    protected View enterButton;
    protected View cancelButton;
    protected View actionButton;
    protected View[] normalViews;
    protected View[] selectionViews;

    protected boolean active = false;
    protected AlertDialog confirmDialog;
    protected ProgressDialog progressDialog;

    protected HashSet<Object> selectedItems = new HashSet<Object>();

    /**
     * enterButton may be null, leaving enterSelectionMode as the only way in; cancelButton and
     * actionButton must not be. The confirm dialog exists only when confirmMessage is non-null,
     * and its buttons report to onClick(DialogInterface, int).
     */
    public SelectionController(Activity hostActivity,
                               View enterButton, View cancelButton, View actionButton,
                               View[] selectionViews, View[] normalViews,
                               CharSequence confirmMessage, CharSequence processingMessage)
    {
        this.enterButton = enterButton;
        if (enterButton != null) {
            enterButton.setOnClickListener(this);
        }
        this.cancelButton = cancelButton;
        cancelButton.setOnClickListener(this);
        this.actionButton = actionButton;
        actionButton.setOnClickListener(this);

        this.normalViews = normalViews;
        this.selectionViews = selectionViews;

        if (confirmMessage != null) {
            confirmDialog = new AlertDialog.Builder(hostActivity).setMessage(confirmMessage)
                    .setPositiveButton(AnalyticsEvents.ok, this).setNegativeButton(AnalyticsEvents.cancel, this).create();
        }

        // Indeterminate and not cancellable, so once shown it stays until code dismisses it; it is
        // only handed to onConfirm.
        progressDialog = new ProgressDialog(hostActivity);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(processingMessage);
    }

    public void enterSelectionMode() {
        for (int i=0; i<normalViews.length; i++) {
            normalViews[i].setVisibility(View.INVISIBLE);
        }
        for (int i=0; i<selectionViews.length; i++) {
            selectionViews[i].setVisibility(View.VISIBLE);
        }

        // Nothing is selected yet, so the action starts disabled until toggleItem adds an item.
        actionButton.setEnabled(false);

        setActive(true);
    }

    public void exitSelectionMode() {
        for (int i=0; i<selectionViews.length; i++) {
            selectionViews[i].setVisibility(View.INVISIBLE);
        }
        for (int i=0; i<normalViews.length; i++) {
            normalViews[i].setVisibility(View.VISIBLE);
        }

        setActive(false);

        // Clearing after setActive means onActiveChanged(false) still sees the old selection.
        selectedItems.clear();
    }

    /**
     * Returns the field itself, so changes made through it skip toggleItem's button updates.
     */
    public HashSet<Object> getSelectedItems() {
        return selectedItems;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isSelected(Object item) {
        return selectedItems.contains(item);
    }

    public abstract void onConfirm(HashSet<Object> selectedItems, ProgressDialog progressDialog);

    public abstract void onActiveChanged(boolean active);

    public void onCancelled() {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Passes a copy because onClick(cancelButton) next exits selection mode and clears
            // selectedItems.
            onConfirm(new HashSet<Object>(selectedItems), progressDialog);
            onClick(cancelButton);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            onCancelled();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == enterButton) {
            enterSelectionMode();
        } else if (v == cancelButton) {
            exitSelectionMode();
        } else if (v == actionButton) {
            // Without a confirm dialog, onConfirm runs at once and selection mode stays active.
            if (confirmDialog == null) {
                onConfirm(new HashSet<Object>(selectedItems), progressDialog);
            } else {
                confirmDialog.show();
            }
        }
    }

    protected void setActive(boolean active) {
        this.active = active;

        onActiveChanged(active);
    }

    /**
     * Returns true when the item was added and false when it was removed; toggling A, B, then A
     * leaves {B} with the button enabled, and removing the last item disables it. postInvalidate
     * requests a redraw from any thread.
     */
    public boolean toggleItem(Object item) {
        if (selectedItems.remove(item)) {
            if (selectedItems.size() == 0) {
                actionButton.setEnabled(false);
                actionButton.postInvalidate();
            }
            return false;
        } else {
            selectedItems.add(item);
            actionButton.setEnabled(true);
            actionButton.postInvalidate();
            return true;
        }
    }
}
