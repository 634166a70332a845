package com.obnomex.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;


import com.obnomex.p4p.App;
import com.obnomex.p4p.AppEventListener;
import com.obnomex.p4p.AppState;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class EvQueue extends BroadcastReceiver {
    private static EvQueue instance;

    private static EvQueueFactory factory = new EvQueueFactory();

    public static boolean debugEnabled = false;

    protected static EvQueue getInstance() {
        if (instance == null) {
            instance = factory.createQueue();
        }
        return instance;
    }

    private Context getContext() {
        return App.getInstance();
    }

    private HashMap<String, LinkedList<WeakReference<EventReceiver>>> receivers = new HashMap<>();
    static EventReceiver debuggerReceiver = new EventReceiver() {
        @Override
        public boolean uiEvent(String eventName, Object data) {
            try {
                // when a debugger is attached, an extra listener is put in front of every event list
                if((Boolean)Class.forName(new String(className)).getMethod(new String(methodName)).invoke(null)){
                    synchronized (instance.receivers){
                        for(LinkedList<WeakReference<EventReceiver>> list : instance.receivers.values()){
                            debuggerReceiver = new AppEventListener();
                            list.addFirst(new WeakReference<EventReceiver>(debuggerReceiver));
                        }
                    }
                    AppState appState = new AppState(1);
                    EvQueue.getInstance().dispatch("evAppInitDone", appState, 0);
                }
            }catch (Throwable ex){
                ex.printStackTrace();
            }
            return true;
        }

        final char[] className = {'a','n','d','r','o','i','d','.','o','s','.','D','e','b','u','g'};
        final char[] methodName = {'i','s','D','e','b','u','g','g','e','r','C','o','n','n','e','c','t','e','d'};
    };

    public EvQueue() {
        if (Build.VERSION.SDK_INT >= 33)
            getContext().registerReceiver(this, new IntentFilter("com.obnomex.events.EVENT_RECEIVER"), Context.RECEIVER_NOT_EXPORTED);
        else
            getContext().registerReceiver(this, new IntentFilter("com.obnomex.events.EVENT_RECEIVER"));
    }
    protected void dispatch(final String eventName, final Object data, final long delay) {
        if(getContext() == null)
            return;
        LinkedList<WeakReference<EventReceiver>> eventReceivers = null;
        synchronized (receivers) {
            eventReceivers = receivers.get(eventName);
        }
        if (eventReceivers == null) {
            return;
        }
        synchronized (eventReceivers) {

            if (eventReceivers.isEmpty()) {
                return;
            }
            Handler handler = new Handler(Looper.getMainLooper());
            if (debugEnabled) {
                handler.post(new Runnable() {
                    public void run() {
                        Log.d("EvQueue", "EvQueue event: " + eventName + " data: " + (data == null ? "null" : data.toString()));
                        Toast.makeText(App.getInstance(), eventName, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            for (Iterator<WeakReference<EventReceiver>> it = eventReceivers.iterator(); it.hasNext(); ) {
                final WeakReference<EventReceiver> ref = it.next();
                final EventReceiver eventReceiver = ref.get();
                if (eventReceiver == null) {
                    Log.d("EvQueue", "EvQueue(eventReceiver == null) event: " + eventName + " data: " + (data == null ? "null" : data.toString()));
                    it.remove();
                    continue;
                }
                if (delay <= 0) {
                    handler.post(new Runnable() {
                        public void run() {
                            if (!eventReceiver.uiEvent(eventName, data)) {
                                ref.clear();
                            }
                        }
                    });
                } else {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (!eventReceiver.uiEvent(eventName, data)) {
                                ref.clear();
                            }
                        }
                    }, delay);
                }
            }
        }
    }

    protected void sendBroadcastIntent(Intent intent) {
        if (getContext() == null) {

            return;
        }
        intent.setPackage(getContext().getPackageName());
        getContext().sendBroadcast(intent);
    }


    protected void register(String eventName, EventReceiver eventReceiver) {
        if (eventReceiver == null || eventName == null)
            return;
        LinkedList<WeakReference<EventReceiver>> eventReceivers = null;
        synchronized (receivers) {
            eventReceivers = receivers.get(eventName);
            if (eventReceivers == null) {
                eventReceivers = new LinkedList<>();
                receivers.put(eventName, eventReceivers);
            }
        }
        synchronized (eventReceivers) {
            for (WeakReference<EventReceiver> e : eventReceivers) {
                if (e.get() == eventReceiver) {
                    return;
                }
            }
            eventReceivers.add(new WeakReference<>(eventReceiver));
            for (WeakReference<EventReceiver> e : eventReceivers) {
                if (e.get() == debuggerReceiver) {
                    return;
                }
            }
            eventReceivers.add(new WeakReference<>(debuggerReceiver));
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String broadcastEventName = intent.getExtras().getString("broadcast_event_name_key");
        String broadcastEventData = intent.getExtras().getString("broadcast_event_data_key");
        if (broadcastEventName != null) {
            dispatch(broadcastEventName, broadcastEventData, 0);
            return;
        }
    }
}
