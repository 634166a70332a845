package com.obnomex.pdf.crossword;

import com.obnomex.pdf.interactive.DetectorSettings;
import com.obnomex.pdf.interactive.ObjectDetector;

/**
 * Base for detectors of puzzle elements; it adds nothing beyond passing the settings up.
 */
abstract public class PuzzleElement extends ObjectDetector {

    public PuzzleElement(DetectorSettings settings) {

        super(settings);
    }


}
