/*
 * Binds the Bluetooth-settings panel's arrow and the part that opens, looking both up from this
 * panel's LinearLayout root through ActivityDashboardBinding.require. Searching from the panel's
 * own root keeps these ids apart from the same ids in the other two panels.
 */
package databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;

import com.dordefen.printerutility.R;

import static databinding.ActivityDashboardBinding.require;

/**
 * The views of section, the Bluetooth-settings panel: its arrow and the part that opens.
 */
public final class SectionBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final AppCompatImageView arrowIcon;
    public final LinearLayout expandedView;

    private SectionBinding(LinearLayout rootView) {
        this.rootView = rootView;
        arrowIcon = require(rootView, R.id.arrow_icon);
        // A missing id throws NullPointerException with the resource name when the dashboard is
        // bound.
        expandedView = require(rootView, R.id.expanded_view);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static SectionBinding bind(View rootView) {
        // Throws ClassCastException if the view is not a LinearLayout.
        return new SectionBinding((LinearLayout) rootView);
    }
}
