/*
 * A compound header view that inflates its own layout and shows a device's name, battery
 * percentage, an RSSI-based signal level and an optional Wi-Fi level. setName, setBattery and
 * setSignal return the view so calls can be chained; the Wi-Fi setters do not. setSignal turns one
 * RSSI into both a five-step icon and a percentage text.
 */
package com.valnolix.ui.customviews.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnolix.R;
import com.valnolix.utils.Fonts;

public final class TabIndicator extends LinearLayout {
    public enum Signal {SIGNAL0, SIGNAL1, SIGNAL2, SIGNAL3, SIGNAL4}

    private final TextView tvName;
    private final TextView tvBattery;

    private final TextView tvWifi;
    private final ImageView ivWifi;

    private final ImageView ivSignal;
    private final TextView tvSignal;

    public TabIndicator(Context context) {
        this(context, null);
    }

    public TabIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_dashboard_tab_indicator, this);

        tvName = findViewById(R.id.item_dashboard_tab_indicator_tv_name);
        tvBattery = findViewById(R.id.item_dashboard_tab_indicator_tv_battery);

        tvWifi = findViewById(R.id.tv_item_dashboard_tab_indicator_wifi_signal);
        ivWifi = findViewById(R.id.iv_item_dashboard_tab_indicator_wifi_signal);

        ivSignal = findViewById(R.id.item_dashboard_tab_indicator_iv_signal);
        tvSignal = findViewById(R.id.item_dashboard_tab_indicator_tv_signal);

        Fonts.setCustomFont(tvName, Fonts.MONTSERRAT_BOLD);
        Fonts.setCustomFont(tvBattery, Fonts.MONTSERRAT_REGULAR);
        Fonts.setCustomFont(tvSignal, Fonts.MONTSERRAT_REGULAR);
        Fonts.setCustomFont(tvWifi, Fonts.MONTSERRAT_REGULAR);
    }

    public TabIndicator setName(String name) {
        // The name is upper-cased using the default locale; a null name throws
        // NullPointerException.
        tvName.setText(name.toUpperCase());
        return this;
    }

    public TabIndicator setBattery(float battery) {
        // Fractions map to a percentage, so 0.42 gives 42. A value already given in percent, such
        // as 42, becomes 4200 and is divided back to 42.
        int percent = (int) (100 * battery);

        if (percent > 100) {
            percent /= 100;
        }

        tvBattery.setText(String.format("%d%%", percent));
        return this;
    }

    public void enableWifiIndicator() {
        // The Wi-Fi views are only made visible here; setWifi changes their content without
        // touching visibility.
        tvWifi.setVisibility(VISIBLE);
        ivWifi.setVisibility(VISIBLE);
    }

    public void setWifi(int level) {
        // Levels outside 0 to 4 match no case and leave the icon and text as they were.
        switch (level) {
            case 0:
                ivWifi.setImageResource(R.drawable.signal0);
                tvWifi.setText("0%");
                break;
            case 1:
                ivWifi.setImageResource(R.drawable.signal1);
                tvWifi.setText("25%");
                break;
            case 2:
                ivWifi.setImageResource(R.drawable.signal2);
                tvWifi.setText("50%");
                break;
            case 3:
                ivWifi.setImageResource(R.drawable.signal3);
                tvWifi.setText("75%");
                break;
            case 4:
                ivWifi.setImageResource(R.drawable.signal4);
                tvWifi.setText("100%");
        }


    }

    public TabIndicator setSignal(int rssi) {
        Signal signal;

        // The bounds are strict, so an RSSI of exactly -60 falls to SIGNAL3 and -95 falls to
        // SIGNAL0; -70 gives SIGNAL3.
        if (rssi > -60) {
            signal = Signal.SIGNAL4;
        } else if (rssi > -75) {
            signal = Signal.SIGNAL3;
        } else if (rssi > -85) {
            signal = Signal.SIGNAL2;
        } else if (rssi > -95) {
            signal = Signal.SIGNAL1;
        } else {
            signal = Signal.SIGNAL0;
        }

        setSignal(signal);
        // The percentage uses its own linear scale, so -70 shows the SIGNAL3 icon with 71%.
        signalLevel(rssi);

        return this;
    }

    private void setSignal(Signal signal) {
        switch (signal) {
            case SIGNAL1:
                ivSignal.setImageResource(R.drawable.signal1);
                break;
            case SIGNAL2:
                ivSignal.setImageResource(R.drawable.signal2);
                break;
            case SIGNAL3:
                ivSignal.setImageResource(R.drawable.signal3);
                break;
            case SIGNAL4:
                ivSignal.setImageResource(R.drawable.signal4);
                break;
            // SIGNAL0 is handled by the default branch.
            default:
                ivSignal.setImageResource(R.drawable.signal0);
                break;
        }
    }

    // Maps an RSSI clamped to [-120, -50] onto a percentage
    private void signalLevel(int signal) {
        if (signal > -50) {
            signal = -50;
        }
        if (signal < -120) {
            signal = -120;
        }
        // 1.42 stretches the clamped 70-point range to about 100, and the result is truncated: -50
        // gives 99, -85 gives 49 and -120 gives 0.
        final int newSignal = (int) ((signal + 120) * 1.42);
        tvSignal.setText(String.format("%d%%", newSignal));
    }
}
