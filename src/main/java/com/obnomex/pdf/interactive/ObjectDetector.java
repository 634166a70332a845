package com.obnomex.pdf.interactive;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Finds interactive objects in a grey-level page image ([row][column]).
 */
public abstract class ObjectDetector {
    /** The settings this detector reads its parameters from. */
    protected final DetectorSettings type;

    public ObjectDetector(DetectorSettings settings) {
        this.type = settings;
    }

    /**
     * Returns the objects already detected plus the ones found here, or null on failure.
     */
    public abstract List<InteractiveObject> detect(int[][] image, List<InteractiveObject> detected);

    /**
     * Rebuilds an object of this detector's kind from its JSON (InteractiveObject.toJson), or
     * returns null for another kind.
     */
    public InteractiveObject fromJson(JSONObject json) throws JSONException {
        return null;
    }
}
