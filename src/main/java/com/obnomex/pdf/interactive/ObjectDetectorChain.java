package com.obnomex.pdf.interactive;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs detectors one after another; each gets the objects found so far. A detector that fails
 * leaves the list as it was.
 */
public class ObjectDetectorChain {
    protected final ObjectDetector[] detectors;

    public ObjectDetectorChain(ObjectDetector... detectors) {
        this.detectors = detectors;
    }

    public List<InteractiveObject> detect(int[][] image) {
        List<InteractiveObject> result = new ArrayList<InteractiveObject>();
        for (ObjectDetector d : detectors) {
            List<InteractiveObject> found = d.detect(image, result);
            if (found != null)
                result = found;
        }
        return result;
    }
}
