package com.obnomex.pdf.interactive;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object found on a page image (for now crosswords). Its bounds are in the pixels of the image
 * it was detected in (imageWidth x imageHeight); scaleX/scaleY map them to the page as shown.
 */
public abstract class InteractiveObject {

    public enum ObjectType {
        CROSSWORD,
        BOX
    }

    protected final ObjectType type;
    protected int imageWidth, imageHeight;
    protected int left, top, right, bottom;
    protected float scaleX = 1, scaleY = 1;
    protected Object tag;
    protected String id;

    protected InteractiveObject(ObjectType type) {
        this.type = type;
    }

    /**
     * Reads the common part written by toJson; subclasses read their "spec" themselves.
     */
    protected InteractiveObject(JSONObject json) throws JSONException {
        type = ObjectType.valueOf(json.getString("type"));
        imageWidth = json.getInt("imageWidth");
        imageHeight = json.getInt("imageHeight");
        left = json.getInt("left");
        top = json.getInt("top");
        right = json.getInt("right");
        bottom = json.getInt("bottom");
    }

    public static String typeToString(ObjectType type) {
        return type.name();
    }

    public ObjectType getType() {
        return type;
    }

    /**
     * Sets the detection image size and the object's bounds in it.
     */
    protected void setCells(int imageWidth, int imageHeight, int left, int top, int right, int bottom) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Scales the object to a page shown at width x height.
     */
    public void updateScale(int width, int height) {
        if (imageWidth > 0 && imageHeight > 0) {
            scaleX = (float) width / imageWidth;
            scaleY = (float) height / imageHeight;
        }
    }

    public JSONObject getSpecData(JSONObject json) throws JSONException {
        return json.getJSONObject("spec");
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", typeToString(type));
        json.put("id", getId());
        json.put("imageWidth", imageWidth);
        json.put("imageHeight", imageHeight);
        json.put("left", left);
        json.put("top", top);
        json.put("right", right);
        json.put("bottom", bottom);
        json.put("spec", buildSpecData());
        return json;
    }

    /**
     * A key that stays the same when the object is detected again; names its state file.
     */
    public String getId() {
        if (id == null)
            id = buildHash();
        return id;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * With swapSides the point is on the right page of a spread and is moved back by one page
     * width first.
     */
    public boolean containsPointWithOffset(float x, float y, boolean swapSides) {
        if (swapSides)
            x -= imageWidth * scaleX;
        return x >= getScaledLeft() && x <= getScaledRight() && y >= getScaledTop() && y <= getScaledBottom();
    }

    /**
     * Objects are not selected as a whole; the overlay marks the selected cell instead.
     */
    public boolean isSelected() {
        return false;
    }

    public int getCol() {
        return left;
    }

    public int getRow() {
        return top;
    }

    public int getColSpan() {
        return right - left;
    }

    public int getRowSpan() {
        return bottom - top;
    }

    public float getScaledLeft() {
        return left * scaleX;
    }

    public float getScaledTop() {
        return top * scaleY;
    }

    public float getScaledRight() {
        return right * scaleX;
    }

    public float getScaledBottom() {
        return bottom * scaleY;
    }

    public float getScaledWidth() {
        return (right - left) * scaleX;
    }

    public int getCenterX() {
        return Math.round((left + right) * 0.5f * scaleX);
    }

    public int getCenterY() {
        return Math.round((top + bottom) * 0.5f * scaleY);
    }

    protected abstract JSONObject buildSpecData() throws JSONException;

    public abstract String buildHash();

    /**
     * Applies saved user state (as written by buildExportJson); true on success.
     */
    public abstract boolean validateSpec(JSONObject state);

    public abstract JSONObject buildExportJson() throws JSONException;
}
