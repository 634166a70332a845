package com.obnomex.pdftest;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Properties;

/**
 * Runs a test class as the PDF demo app: Robolectric reads the demo app's manifest and resource apk
 * (com/android/tools/pdftest_config.properties, written by the build) instead of the news app's.
 */
public class PdfDemoRunner extends RobolectricTestRunner {

    public PdfDemoRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        try (InputStream in = PdfDemoRunner.class.getResourceAsStream("/com/android/tools/pdftest_config.properties")) {
            Properties p = new Properties();
            p.load(in);
            return p;
        } catch (Exception e) {
            throw new IllegalStateException("pdftest_config.properties not built", e);
        }
    }
}
