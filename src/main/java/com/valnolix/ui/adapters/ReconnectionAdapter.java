/*
 * Backs a list holding one alarm entry, the proximity alarm, stamped with the current time when
 * the adapter is built. Binding a row flashes its background when the item is new and shows a
 * start-to-latest time range. playSound and stopPlaySound drive a looping alarm tone. Each
 * completion waits on the shared five-second timer before restarting the same player. stopFlag and
 * cancelling the timer together end the loop.
 */
package com.valnolix.ui.adapters;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnolix.R;
import com.valnolix.ui.items.AlarmItem;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReconnectionAdapter extends BaseAdapter {
    private LayoutInflater mLayoutInflater;
    private List<AlarmItem> mEvents;
    private Context mContext;
    private MediaPlayer mediaPlayer;
    // Restarts the sound five seconds after it finished playing
    private final CountDownTimer timer = new CountDownTimer(5000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            mediaPlayer.start();
        }
    };
    /**
     * Set by stopPlaySound and cleared by playSound; checked on each completion so that a stopped
     * loop schedules no further restart.
     */
    private boolean stopFlag;

    public ReconnectionAdapter(Context context) {
        mLayoutInflater = LayoutInflater.from(context);
        mContext = context;

        mEvents = new ArrayList<>();
        AlarmItem proximity = AlarmItem.PROXIMITY;
        proximity.setTimestamp(Calendar.getInstance().getTimeInMillis());

        mEvents.add(proximity);
    }

    @Override
    public int getCount() {
        return mEvents.size();
    }

    @Override
    public AlarmItem getItem(int position) {
        return mEvents.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id. The list is only filled in the constructor, so the ids
        // stay stable.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AlarmItem alarmItem = mEvents.get(position);
        ViewHolder holder;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_alarm, parent, false);
            holder = new ViewHolder();

            holder.icon = (ImageView) convertView.findViewById(R.id.item_alarm_iv_icon);
            holder.title = (TextView) convertView.findViewById(R.id.item_alarm_tv_title);
            holder.message = (TextView) convertView.findViewById(R.id.item_alarm_tv_message);
            holder.timeStamp = (TextView) convertView.findViewById(R.id.item_alarm_tv_timestamp);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.icon.setImageResource(alarmItem.getDrawableId());
        holder.title.setText(alarmItem.getTitle());
        holder.message.setText(alarmItem.getMessage());

        // isNew is cleared right after, so the flash runs once each time the item is marked new
        // rather than on every rebind. The start time is fixed to the timestamp at that moment.
        if (alarmItem.isNew()) {
            View vBackground = convertView.findViewById(R.id.item_alarm_background);

            AnimatorSet anim = (AnimatorSet) AnimatorInflater.loadAnimator(mContext, R.animator.flashing);
            anim.setTarget(vBackground);
            anim.start();

            alarmItem.setStartTimeStamp(alarmItem.getTimestamp());
            alarmItem.setNew(false);
        }

        String timeStamp = getTimeStamp(alarmItem);
        holder.timeStamp.setText(timeStamp);

        return convertView;
    }

    public void playSound() {
        stopFlag = false;

        // A new player is created on every call, using the sound of the first, and only, item;
        // the previous one is released first.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // getItem(0) needs a non-empty list, which the constructor ensures by adding the proximity
        // item.
        mediaPlayer = MediaPlayer.create(mContext, getItem(0).getSoundUri());
        mediaPlayer.start();

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            // REPEAT caps restarts at 600 for each playSound call. The count lives in this
            // listener, so each new call starts again from zero.
            static final int REPEAT = 600;
            int repeatCount = 0;

            @Override
            public void onCompletion(MediaPlayer mp) {

                if (repeatCount < REPEAT && !stopFlag) {
                    timer.start();
                    repeatCount++;
                }

            }
        });
    }

    public void stopPlaySound() {
        if (mediaPlayer != null) {
            // The timer is cancelled before release so that a pending onFinish cannot call start
            // on a released player. stopFlag keeps a completion callback that is already queued
            // from scheduling it again.
            timer.cancel();
            stopFlag = true;
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @SuppressLint("SimpleDateFormat")
    private String getTimeStamp(AlarmItem alarmItem) {
        Date date = new Date(alarmItem.getTimestamp());
        Format dateFormat = new SimpleDateFormat("HH:mm");

        Date startDate = new Date(alarmItem.getStartTimestamp());

        StringBuilder builder = new StringBuilder();
        builder.append(dateFormat.format(startDate)).append(" - ").append(dateFormat.format(date));

        return builder.toString();
    }

    static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView message;
        TextView timeStamp;
    }
}
