package com.obnomex.util.download;

public interface ProgressListener {
    /**
     * Progress is reported as a value out of max; onStep reports a stage number.
     */
    public void onProgress(Download handle, int progress, int max);
    
    public void onStep(Download handle, int stage);
}
