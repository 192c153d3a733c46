/*
 * Immutable description of an alarm sound, built from one of three sources: a compact org.json
 * object with one-letter keys, a Gson object read through Feature's setting helpers, or a Parcel.
 * toJson writes the same one-letter keys that the org.json constructor reads, so those two
 * round-trip. Instances sort by name but compare equal by id and stream flag.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmAudio implements Parcelable, Comparable<AlarmAudio> {

    public final int id;
    public final String name;
    public final String link;
    public final boolean isStream;

    public AlarmAudio(int id, String name, String link, boolean isStream) {
        this.id = id;
        this.name = name;
        this.link = link;
        this.isStream = isStream;
    }

    /**
     * Every key is required, so a missing or mistyped one throws JSONException from its get call.
     */
    public AlarmAudio(JSONObject json) throws JSONException {
        this(
            json.getInt("i"),
            json.getString("n"),
            json.getString("l"),
            json.getBoolean("s")
        );
    }

    /**
     * Reads the keys id, name and source and always sets isStream to false, so an instance built
     * here never equals one with the same id whose stream flag is true.
     */
    public AlarmAudio(JsonObject json) {
        this(
            Feature.getSettingInt("id", json),
            Feature.getSettingString("name", json),
            Feature.getSettingString("source", json),
            false
        );
    }

    private AlarmAudio(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.link = in.readString();
        // writeToParcel stores the flag as 1 or 0, and any non-zero int reads back as true.
        this.isStream = (in.readInt() != 0);
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("i", id);
        json.put("n", name);
        json.put("l", link);
        json.put("s", isStream);
        return json;
    }

    @Override
    public int compareTo(AlarmAudio another) {
        // A null name sorts before any non-null name and two nulls tie; otherwise case is ignored,
        // so "alarm" against "Alarm" returns 0.
        if (name == null) {
            return (another.name == null) ? 0 : -1;

        } else {
            return (another.name == null) ? 1 : name.compareToIgnoreCase(another.name);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(link);
        dest.writeInt(isStream ? 1 : 0);
    }

    /**
     * Only id and isStream take part, matching equals, so two instances with different names or
     * links can still be equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        result = prime * result + (isStream ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AlarmAudio other = (AlarmAudio) obj;
        if (id != other.id)
            return false;
        if (isStream != other.isStream)
            return false;
        return true;
    }

    public static final Creator<AlarmAudio> CREATOR = new Creator<AlarmAudio>() {

        @Override
        public AlarmAudio[] newArray(int size) {
            return new AlarmAudio[size];
        }

        @Override
        public AlarmAudio createFromParcel(Parcel source) {
            return new AlarmAudio(source);
        }
    };
}
