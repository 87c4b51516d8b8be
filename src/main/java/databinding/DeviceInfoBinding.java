/*
 * Binds the device-info panel: a LinearLayout holding an arrow, a GridLayout that opens and
 * closes, and one text view for each printer detail. Every view is looked up from this panel's own
 * root through ActivityDashboardBinding.require, which matters because arrow_icon and
 * expanded_view also occur in the other panels. ClockUpdateRunnable writes into dateValue once a
 * second while a printer is connected, and the other value views hold printer details.
 */
package databinding;

import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.dordefen.printerutility.R;

import static databinding.ActivityDashboardBinding.require;

/**
 * The views of device_info, the device-info panel: its arrow, the part that opens, and the
 * printer's details ("-" until the printer reports them).
 */
public final class DeviceInfoBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final AppCompatImageView arrowIcon;
    /**
     * A GridLayout, unlike the LinearLayout expanded views of the other two panels.
     */
    public final GridLayout expandedView;
    public final AppCompatTextView serialValue;
    public final AppCompatTextView firmwareValue;
    public final AppCompatTextView bleValue;
    public final AppCompatTextView modelValue;
    public final AppCompatTextView macValue;
    public final AppCompatTextView ipValue;
    public final AppCompatTextView nameValue;
    public final AppCompatTextView ssidValue;
    /**
     * Rewritten by ClockUpdateRunnable with the current date and time every second while a printer
     * is connected.
     */
    public final AppCompatTextView dateValue;
    public final AppCompatTextView countValue;
    public final AppCompatTextView statusValue;
    public final AppCompatTextView batteryValue;
    public final AppCompatTextView lengthValue;
    public final AppCompatTextView temperatureValue;

    private DeviceInfoBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // Searched from this panel's root only, so the same id in the settings panels cannot be
        // matched by mistake.
        arrowIcon = require(rootView, R.id.arrow_icon);
        expandedView = require(rootView, R.id.expanded_view);
        serialValue = require(rootView, R.id.serial_value);
        firmwareValue = require(rootView, R.id.firmware_value);
        bleValue = require(rootView, R.id.ble_value);
        modelValue = require(rootView, R.id.model_value);
        macValue = require(rootView, R.id.mac_value);
        ipValue = require(rootView, R.id.ip_value);
        nameValue = require(rootView, R.id.name_value);
        ssidValue = require(rootView, R.id.ssid_value);
        dateValue = require(rootView, R.id.date_value);
        countValue = require(rootView, R.id.count_value);
        statusValue = require(rootView, R.id.status_value);
        batteryValue = require(rootView, R.id.battery_value);
        lengthValue = require(rootView, R.id.length_value);
        temperatureValue = require(rootView, R.id.temperature_value);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static DeviceInfoBinding bind(View rootView) {
        // Throws ClassCastException if the view is not a LinearLayout.
        return new DeviceInfoBinding((LinearLayout) rootView);
    }
}
