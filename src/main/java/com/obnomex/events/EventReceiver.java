package com.obnomex.events;

public interface EventReceiver {
    /**
     * Im Falle eines Events zu evtName wird diese Methode im UI mit den gegebenen Daten aufgerufen.
     * uiEvent() sollte als return true zurückgeben, ansonsten wird beim nächsten Aufruf des Producers diese Referenz aus der Liste entfernt.
     */
    boolean uiEvent(String evtName, Object data);
}
