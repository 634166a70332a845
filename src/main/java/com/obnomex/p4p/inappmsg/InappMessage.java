/*
 * Holds one in-app message: its id, display text, format, type, confirmed and synced flags, and
 * the full server JSON when there is one. Instances travel as Parcelables and are persisted
 * through writeToStream and the DataInput constructor, which use the same field order. When JSON
 * is present, the whole object is written in place of the text and parsed back on reading, so
 * extras such as resend survive. Identity rests on messageId alone. getUrl links the message to
 * the index.html that the HTML download writes into getFolder.
 */
package com.obnomex.p4p.inappmsg;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class InappMessage implements Parcelable {

    private int messageId;
    private String messageText;
    private String format;
    private String type;
    private boolean confirmed;
    private boolean synced;
    private JSONObject json; /* Only if the text was in json format. */
    /**
     * Created lazily by getUrl and reused afterwards.
     */
    private File cachedFile;

    /*
     * Constructor for a message parsed from the server's JSON.
     */
    InappMessage(int id, String text, String format, String globalTextType,
                 JSONObject message) {
        this.messageId = id;
        this.messageText = text;
        this.format = format;
        this.type = globalTextType;
        this.confirmed = false;
        this.synced = false;

        this.json = message;
    }

    /*
     * Restores a message from a parcel.
     */
    InappMessage(Parcel in) {

        messageId = in.readInt();
        messageText = in.readString();
        // Text from a JSON message is the whole object; parsing restores json and takes the
        // display text from its msg field. Plain text fails to parse and is kept as it is.
        try {
            json = new JSONObject(messageText);
            messageText = json.getString("msg");
        } catch (Throwable t) {

        }

        format = in.readString();
        type = in.readString();
        confirmed = in.readByte() == 1;
        synced = in.readByte() == 1;
    }

    /*
     * Reads a message written by writeToStream.
     */
    InappMessage(DataInput in) throws IOException {

        messageId = in.readInt();
        messageText = in.readUTF();
        // Same JSON recovery as the parcel constructor, so both ways of storing the message keep
        // its extras.
        try {
            json = new JSONObject(messageText);
            messageText = json.getString("msg");
        } catch (Throwable t) {

        }

        format = in.readUTF();
        type = in.readUTF();
        confirmed = in.readBoolean();
        synced = in.readBoolean();
    }

    public static final Parcelable.Creator<InappMessage> CREATOR = new Parcelable.Creator<InappMessage>() {
        public InappMessage createFromParcel(Parcel in) {
            return new InappMessage(in);
        }

        public InappMessage[] newArray(int size) {
            return new InappMessage[size];
        }
    };

    /**
     * The per-message directory is the manager's directory plus the id, e.g. id 42 gives
     * <dir>/42/.
     */
    public File getFolder() {
        return new File(InappMessageManager.getInstance().getDirectory()
                .getAbsolutePath()
                + "/"
                + messageId + "/");
    }

    public Integer getId() {
        return messageId;
    }

    public String getText() {
        return messageText;
    }

    public String getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getResendAfterHours() {
        // -1 when the message has no JSON or the key is absent.
        if (this.json == null)
            return -1;
        else
            return json.optInt("resendAfterHours", -1);
    }

    public String getUrl() {


        if (cachedFile == null) {
            cachedFile = new File(InappMessageManager.getInstance().getDirectory()
                    .getAbsolutePath()
                    + "/"
                    + messageId
                    + "/index.html");
        }

        if (cachedFile.exists()) {
            return "file://" + cachedFile.getAbsolutePath();
        }

        if (this.getType().equals("HTML")) {
            new HtmlDownloadThread(this).execute(true);
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (null == obj)
            return false;
        if (this.getClass() != obj.getClass())
            return false;
        final InappMessage other = (InappMessage) obj;
        // Two messages are equal when their ids match, whatever their text or flags; the cache's
        // contains check relies on this.
        return this.messageId == other.messageId;
    }

    public String getExtra(String key, String def) {
        if (this.json == null)
            return def;
        else
            return json.optString(key, def);
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public boolean isSynced() {
        return synced;
    }

    public boolean isResend() {
        if (this.json != null)
            return json.optBoolean("resend", false);
        else
            return false;
    }

    void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public void setResend(boolean resend) {
        // Without JSON the put throws and is ignored, so the flag cannot be stored and isResend
        // stays false.
        try {
            this.json.put("resend", resend);
        } catch (Throwable t) {

        }
    }

    void setSynced(boolean synced) {
        this.synced = synced;
    }

    void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "InappMessage [mId=" + messageId + ", mMessgeText="
                + messageText + ", mFormat=" + format + ", mType=" + type
                + ", mConfirmed=" + confirmed + ", mSync=" + synced + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int arg1) {
        dest.writeInt(this.messageId);
        // The JSON text replaces the display text here; the parcel constructor reverses this.
        dest.writeString(json != null ? json.toString() : this.messageText);
        dest.writeString(this.format);
        dest.writeString(this.type);
        dest.writeByte((byte) (confirmed ? 1 : 0));
        dest.writeByte((byte) (synced ? 1 : 0));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Consistent with equals: only the id counts, e.g. id 7 gives 31 + 7 = 38.
        result = prime * result + messageId;
        return result;
    }

    void writeToStream(DataOutput out) throws IOException {
        // Field order must match the DataInput constructor exactly.
        out.writeInt(this.messageId);
        out.writeUTF(json != null ? json.toString() : this.messageText);
        out.writeUTF(this.format);
        out.writeUTF(this.type);
        out.writeBoolean(confirmed);
        out.writeBoolean(synced);
    }

}
