package com.obnomex.pdf.interactive;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes detected objects (JSON arrays of InteractiveObject.toJson) and their user
 * state (buildExportJson).
 */
public class ObjectFileIo {

    /**
     * The objects stored in file, or null when it cannot be read. Objects of the detector's kinds
     * are rebuilt from their JSON.
     */
    public static List<InteractiveObject> readObjects(File file, ObjectDetectorChain detector) {
        try {
            JSONArray array = new JSONArray(readText(file));
            List<InteractiveObject> result = new ArrayList<InteractiveObject>();
            for (int i = 0; i < array.length(); i++) {
                InteractiveObject obj = detector.fromJson(array.getJSONObject(i));
                if (obj != null)
                    result.add(obj);
            }
            return result;
        } catch (Throwable t) {
            return null;
        }
    }

    public static boolean writeObjects(File file, List<InteractiveObject> objects) {
        try {
            JSONArray array = new JSONArray();
            for (InteractiveObject obj : objects)
                array.put(obj.toJson());
            writeText(file, array.toString());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * One JSON object keyed by page number, each holding that page's objects.
     */
    public static boolean writeObjectsByPage(File file, Map<Integer, List<InteractiveObject>> objectsByPage) {
        try {
            JSONObject root = new JSONObject();
            synchronized (objectsByPage) {
                for (Map.Entry<Integer, List<InteractiveObject>> e : objectsByPage.entrySet()) {
                    JSONArray array = new JSONArray();
                    for (InteractiveObject obj : e.getValue())
                        array.put(obj.toJson());
                    root.put(Integer.toString(e.getKey()), array);
                }
            }
            writeText(file, root.toString());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static JSONObject readJsonObject(File file) {
        try {
            return new JSONObject(readText(file));
        } catch (Throwable t) {
            return null;
        }
    }

    public static boolean writeSpecJson(File file, InteractiveObject obj) {
        try {
            writeText(file, obj.buildExportJson().toString());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    protected static String readText(File file) throws Exception {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    protected static void writeText(File file, String text) throws Exception {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
