package com.obnomex.events;

import android.content.Intent;
import android.util.Log;

public class EventPoster {
    public static void post(String event, Object data){
        try{
            EvQueue.getInstance().dispatch(event, data,0);
        }catch (Throwable ex ){
            Log.e("EV", "EV.post(..) error!", ex);
        }
    }
    /** Several values for one event; the receivers get them as one Object[]. */
    public static void post(String event, Object... data){
        post(event, (Object) data);
    }
    public static void postDelayed(String event, Object data, long delay){
        try{
            EvQueue.getInstance().dispatch(event, data,delay);
        }catch (Throwable ex ){
            Log.e("EV", "EV.post(..) error!", ex);
        }
    }

    public static void postBroadcast(String event, String data){
        try{
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.obnomex.events.EVENT_RECEIVER");
            broadcastIntent.putExtra("broadcast_event_name_key", event);
            if(data != null){
                broadcastIntent.putExtra("broadcast_event_data_key", data);
            }
            EvQueue.getInstance().sendBroadcastIntent(broadcastIntent);
        }catch (Throwable ex ){
            Log.e("EV", "EV.post(..) error!", ex);
        }
    }

    public static void register(String event, EventReceiver eventReceiver){
        try{
            EvQueue.getInstance().register(event,eventReceiver);
        }catch (Exception e){
            Log.e("EV", "EV.register(..) Exception!", e);
        }
    }
}
