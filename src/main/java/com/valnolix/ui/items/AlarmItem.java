/*
 * Each kind of alarm is an enum constant that carries its icon, sound resource, title and message.
 * It also holds mutable timing state and a "new" flag that callers set and read. Enum constants
 * are single shared instances, so this state is shared by everything that uses the constant,
 * including both notification classes.
 */
package com.valnolix.ui.items;

import android.net.Uri;

import com.valnolix.R;

public enum AlarmItem {

    PROXIMITY( R.drawable.proximity_settings, R.raw.proximity, "PROXIMITY", "Device is disconnected");

    private final int mDrawableId;
    private final int mSoundId;
    private final String mTitle;
    private final String mMessage;
    private boolean mNew;
    private long mStartTimestamp;
    private long mTimestamp;
    private long lastTimeUpdate;
    private long mPlaySoundDelay;

    AlarmItem(int drawableId, int soundId, String title, String message) {
        mDrawableId = drawableId;
        mSoundId = soundId;
        mTitle = title;
        mMessage = message;
        // Every constant starts flagged new, and only setNew changes the flag.
        mNew = true;
    }

    public int getDrawableId() {
        return mDrawableId;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * The URI ends with the numeric raw resource id rather than a resource name; both the
     * notification sound and MediaPlayer read it.
     */
    public Uri getSoundUri() {
        return Uri.parse("android.resource://com.monbaby001/" + mSoundId);
    }

    public boolean isNew() {
        return mNew;
    }

    public void setNew(boolean status) {
        mNew = status;
    }

    public void setStartTimeStamp(long time) {
        mStartTimestamp = time;
    }

    public long getStartTimestamp() {
        return mStartTimestamp;
    }

    public void setLastTimeUpdate(long lastTimeUpdate) {
        this.lastTimeUpdate = lastTimeUpdate;
    }

    /**
     * This is an Android vibration pattern: the first entry is the wait before starting, then on
     * and off durations alternate, so it vibrates four times for one second each with half-second
     * gaps.
     */
    public static final long[] VIBRATE_ALARM = new long[] {0, 1000, 500, 1000, 500, 1000, 500, 1000};

    public long getPlaySoundDelay() {
        return mPlaySoundDelay;
    }

    public void setPlaySoundDelay(long mPlaySoundDelay) {
        this.mPlaySoundDelay = mPlaySoundDelay;
    }
}
