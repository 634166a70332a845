package com.obnomex.p4p.tmgs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EventPoster;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.model.BookmarkItem;

import java.util.Collections;
import java.util.List;

import app.resources.R;

/** The names of the topic monitor's topics; follows each new topic list. */
public class TopicsAdapter extends RecyclerView.Adapter<TopicsAdapter.TopicHolder> implements EventReceiver {
    protected final TMGSFragment fragment;
    protected List<BookmarkItem> topics = Collections.emptyList();

    public TopicsAdapter(TMGSFragment fragment) {
        this.fragment = fragment;
        EventPoster.register(TMGSManager.EV_TOPIC_FOLDERS_UPDATED, this);
        uiEvent(TMGSManager.EV_TOPIC_FOLDERS_UPDATED, null);
    }

    @Override
    public boolean uiEvent(String eventName, Object data) {
        TMGSManager.SessionManager sessions = TMGSManager.getSessionManager();
        List<BookmarkItem> list = sessions == null ? null : sessions.getSession().getTopics();
        topics = list == null ? Collections.<BookmarkItem>emptyList() : list;
        notifyDataSetChanged();
        return true;
    }

    @Override
    public int getItemCount() {
        return topics.size();
    }

    @NonNull
    @Override
    public TopicHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        return new TopicHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.p4p_tmgs_selectable_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TopicHolder holder, int position) {
        holder.text.setText(topics.get(position).getName());
    }

    static class TopicHolder extends RecyclerView.ViewHolder {
        final TextView text;

        TopicHolder(View view) {
            super(view);
            text = view.findViewById(R.id.tmgs_item_text);
        }
    }
}
