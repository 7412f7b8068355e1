/*
 * Holds one music set's artist, title, start and end instants, built from the API's JSON and
 * passed between Android components as a Parcelable. The JSON constructor reads each date as a
 * nested object holding a local date-time string and a zone ID, and turns it into an absolute
 * Date. writeToParcel packs the fields into a Bundle with dates as epoch milliseconds, and the
 * private Parcel constructor, reached through CREATOR, reads that Bundle back.
 */
package com.melbetra.operatorradio.api.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicSet implements Parcelable {
    /**
     * The same key names serve both the JSON fields and the Bundle entries written to a parcel.
     */
    private static final String KEY_ARTIST = "artist";
    private static final String KEY_TITLE = "title";
    private static final String KEY_START_DATE = "start_date";
    private static final String KEY_END_DATE = "end_date";

    /**
     * Keys inside each nested start_date and end_date object.
     */
    private static final String KEY_DATE = "date";
    private static final String KEY_TIMEZONE = "timezone";

    private String artist;
    private String title;
    private Date startDate;
    private Date endDate;

    public MusicSet(JSONObject jsonObject) throws JSONException {
        artist = jsonObject.getString(KEY_ARTIST);
        title = jsonObject.getString(KEY_TITLE);
        // Each date object is looked up twice, once per field, and getJSONObject throws if the key
        // is missing or is not an object.
        startDate = parseDate(jsonObject.getJSONObject(KEY_START_DATE).getString(KEY_DATE),
                jsonObject.getJSONObject(KEY_START_DATE).getString(KEY_TIMEZONE));
        endDate = parseDate(jsonObject.getJSONObject(KEY_END_DATE).getString(KEY_DATE),
                jsonObject.getJSONObject(KEY_END_DATE).getString(KEY_TIMEZONE));
    }

    private MusicSet(Parcel parcel) {
        Bundle data = parcel.readBundle(getClass().getClassLoader());

        artist = data.getString(KEY_ARTIST);
        title = data.getString(KEY_TITLE);

        // A missing key leaves the date null, which mirrors writeToParcel leaving out null dates.
        if (data.containsKey(KEY_START_DATE)) {
            startDate = new Date(data.getLong(KEY_START_DATE));
        }
        if (data.containsKey(KEY_END_DATE)) {
            endDate = new Date(data.getLong(KEY_END_DATE));
        }
    }

    public String getArtist() {
        return artist;
    }

    public String getTitle() {
        return title;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * Throws JSONException when the string doesn't match the pattern. The fraction of a second
     * after the pattern is left unread. An unknown zone ID falls back to GMT.
     */
    private Date parseDate(String date, String timeZone) throws JSONException {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // The wall-clock time is read in this zone, so 20:00:00 in Europe/Amsterdam during summer
        // time becomes 18:00 UTC in the Date.
        formatter.setTimeZone(TimeZone.getTimeZone(timeZone));

        try {
            return formatter.parse(date);
        } catch (ParseException e) {
            // Wrapping the ParseException lets callers handle a bad date like any other malformed
            // JSON.
            throw new JSONException(e.getMessage());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Putting the fields in one Bundle lets the read side look values up by key instead of
        // depending on write order.
        Bundle data = new Bundle();
        data.putString(KEY_ARTIST, getArtist());
        data.putString(KEY_TITLE, getTitle());

        if (getStartDate() != null) {
            data.putLong(KEY_START_DATE, getStartDate().getTime());
        }
        if (getEndDate() != null) {
            data.putLong(KEY_END_DATE, getEndDate().getTime());
        }

        dest.writeBundle(data);
    }

    public static final Parcelable.Creator<MusicSet> CREATOR = new Parcelable.Creator<MusicSet>() {
        @Override
        public MusicSet createFromParcel(Parcel parcel) {
            return new MusicSet(parcel);
        }

        @Override
        public MusicSet[] newArray(int size) {
            return new MusicSet[size];
        }
    };
}
