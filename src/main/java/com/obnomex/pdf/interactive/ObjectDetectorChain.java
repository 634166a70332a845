package com.obnomex.pdf.interactive;

import org.json.JSONException;
import org.json.JSONObject;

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

    /** The object that the first detector of its kind rebuilds from json; null when none does. */
    public InteractiveObject fromJson(JSONObject json) throws JSONException {
        for (ObjectDetector d : detectors) {
            InteractiveObject obj = d.fromJson(json);
            if (obj != null)
                return obj;
        }
        return null;
    }
}
