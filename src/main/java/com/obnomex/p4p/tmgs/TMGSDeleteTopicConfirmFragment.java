/*
 * Confirms the deletion of one topic. The topic's id comes from the fragment arguments. A tap on
 * the delete button asks the shared manager to delete that topic. The dialog does not close on the
 * tap itself; it dismisses itself when the topic-folders-updated event arrives afterwards.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.events.EventPoster;
import com.obnomex.events.EventReceiver;
import com.obnomex.uilib.PositionableDialogFragment;

import app.resources.R;

public class TMGSDeleteTopicConfirmFragment extends PositionableDialogFragment
        implements View.OnClickListener, EventReceiver {
    protected String deletedTopicGsId;
    protected View deleteButton;

    public TMGSDeleteTopicConfirmFragment() {
    }

    public void onClick(View v) {
        if(v == deleteButton){
            // Only the delete button triggers deletion. The dialog stays open here and waits for
            // the update event to close it.
            TMGSHelper.getInstance().getManager().deleteTopic(deletedTopicGsId);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id is read before any view exists, so arguments must be set; a null arguments bundle
        // throws here.
        this.deletedTopicGsId = this.getArguments().getString("DELETED_TOPIC_GS_ID");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.p4p_tmgs_delete_topic_confirm_popup, container, false);
        this.deleteButton = view.findViewById(R.id.tmgs_delete_btn);
        this.deleteButton.setOnClickListener(this);

        return view;
    }

    @Override public void onResume() {
        super.onResume();
        // Registration happens in onResume rather than onCreate, so events posted before the
        // dialog is resumed are not received.
        EventPoster.register("EV_TOPIC_FOLDERS_UPDATED", (EventReceiver)this);
    }

    @Override
    public boolean isKeepOpen() {
        // Whether the dialog stays open comes from a boolean resource, so it follows the device
        // configuration that selects that resource.
        return this.getResources().getBoolean(R.bool.tmgs_smartphone_layout);
    }

    @Override
    public boolean uiEvent(String eventType, Object payload) {
        // The event is reported as unhandled only when canHandleUIEvent refuses it. Any other
        // event type, including unrelated ones, still returns true.
        if(!canHandleUIEvent()){
            return false;
        }
        if(eventType.equals("EV_TOPIC_FOLDERS_UPDATED")){
            dismiss();
        }
        return true;
    }
}
