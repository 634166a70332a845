package com.obnomex.pdf.interactive;

import java.util.HashMap;
import java.util.Map;

/**
 * Named numbers that tune the object detectors. Sizes are fractions of the page image width;
 * coverages are fractions of the scanned area; tolerances are grey-level distances.
 */
public class DetectorSettings {
    protected final Map<String, Number> values = new HashMap<String, Number>();

    public static DetectorSettings defaults() {
        DetectorSettings s = new DetectorSettings();
        s.values.put("numScanPointsHorizontal", 8);
        s.values.put("numScanPointsVertical", 12);
        s.values.put("divide", 3);
        s.values.put("scanRadius", 0.02);
        s.values.put("minBoxWidth", 0.01);
        s.values.put("startCellMinBgMainColorCoverage", 0.6);
        s.values.put("startCellMinBgColorTotalCoverage", 0.8);
        s.values.put("startCellMainBgColorTolerance", 24);
        s.values.put("startCellMinStepBgCoverage", 0.9);
        s.values.put("startCellMinTotalBgCoverage", 0.8);
        s.values.put("nextCellMinBgMainColorCoverage", 0.5);
        s.values.put("nextCellMinBgColorTotalCoverage", 0.7);
        s.values.put("nextCellMainBgColorTolerance", 32);
        s.values.put("nextCellMinStepBgCoverage", 0.85);
        s.values.put("nextCellMinTotalBgCoverage", 0.7);
        return s;
    }

    /**
     * Throws IllegalArgumentException for an unknown name.
     */
    public int getInt(String name) {
        return get(name).intValue();
    }

    public double getDouble(String name) {
        return get(name).doubleValue();
    }

    protected Number get(String name) {
        Number n = values.get(name);
        if (n == null)
            throw new IllegalArgumentException(name);
        return n;
    }
}
