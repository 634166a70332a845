package com.obnomex.events;

public class EvQueueFactory {
    public EvQueue createQueue() {
        return new EvQueue();
    }
}
