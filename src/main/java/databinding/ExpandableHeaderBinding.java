/*
 * Binds the printer-settings panel: its arrow, the LinearLayout that opens, the media-type switch
 * and the Reset All and Reset Media buttons. Lookups start from this panel's root through
 * ActivityDashboardBinding.require, so its arrow_icon and expanded_view are kept apart from the
 * same ids in the other panels.
 */
package databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;

import com.dordefen.printerutility.R;

import static databinding.ActivityDashboardBinding.require;

/**
 * The views of expandable_header, the printer-settings panel: its arrow, the part that opens, the
 * media-type switch and the two reset buttons.
 */
public final class ExpandableHeaderBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final AppCompatImageView arrowIcon;
    public final LinearLayout expandedView;
    // the media type Reset Media sends: checked "1", unchecked "0"
    public final SwitchCompat checkBox;
    public final AppCompatButton resetAll;
    public final AppCompatButton resetMedia;

    private ExpandableHeaderBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // Resolved inside this include only; the same id exists in the device-info and Bluetooth
        // panels.
        arrowIcon = require(rootView, R.id.arrow_icon);
        expandedView = require(rootView, R.id.expanded_view);
        checkBox = require(rootView, R.id.check_box);
        resetAll = require(rootView, R.id.reset_all);
        resetMedia = require(rootView, R.id.reset_media);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ExpandableHeaderBinding bind(View rootView) {
        // Throws ClassCastException if the view is not a LinearLayout.
        return new ExpandableHeaderBinding((LinearLayout) rootView);
    }
}
