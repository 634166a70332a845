package com.obnomex.pdf.crossword;

import com.obnomex.pdf.interactive.DetectorSettings;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.ObjectDetector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for detectors of puzzle elements; it passes the settings up and rebuilds saved crosswords.
 */
abstract public class PuzzleElement extends ObjectDetector {

    public PuzzleElement(DetectorSettings settings) {

        super(settings);
    }

    @Override
    public InteractiveObject fromJson(JSONObject json) throws JSONException {
        if (InteractiveObject.ObjectType.valueOf(json.getString("type")) == InteractiveObject.ObjectType.CROSSWORD)
            return new Crossword(json);
        return null;
    }


}
