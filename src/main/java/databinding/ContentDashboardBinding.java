/*
 * Binds content_dashboard, whose root is a MaterialCardView, and hands each of its three included
 * panels to the panel's own binding class. All lookups start from the card and go through
 * ActivityDashboardBinding.require, so a missing id throws with its resource name when the
 * dashboard is bound.
 */
package databinding;

import android.view.View;

import androidx.viewbinding.ViewBinding;

import com.dordefen.printerutility.R;
import com.google.android.material.card.MaterialCardView;

import static databinding.ActivityDashboardBinding.require;

/**
 * The views of content_dashboard (ActivityDashboardBinding.included): the card holding the three
 * panels, each panel's card that opens it, and the panels themselves.
 */
public final class ContentDashboardBinding implements ViewBinding {
    public final MaterialCardView card;
    public final MaterialCardView baseCardview;
    public final MaterialCardView printerSettingCardview;
    public final MaterialCardView bluetoothSettingCardview;
    public final DeviceInfoBinding includeInfo;
    public final ExpandableHeaderBinding includeSetting;
    public final SectionBinding section;

    /**
     * The card is both the root and the starting point for every lookup below.
     */
    private ContentDashboardBinding(MaterialCardView card) {
        this.card = card;
        baseCardview = require(card, R.id.base_cardview);
        printerSettingCardview = require(card, R.id.printer_setting_cardview);
        bluetoothSettingCardview = require(card, R.id.bluetooth_setting_cardview);
        // Each include's root goes to its panel binding, which searches only inside that include;
        // this keeps the three panels' matching arrow_icon and expanded_view ids apart.
        includeInfo = DeviceInfoBinding.bind(require(card, R.id.include_info));
        includeSetting = ExpandableHeaderBinding.bind(require(card, R.id.include_setting));
        section = SectionBinding.bind(require(card, R.id.section));
    }

    @Override
    public MaterialCardView getRoot() {
        return card;
    }

    public static ContentDashboardBinding bind(View rootView) {
        // Throws ClassCastException if the view is not a MaterialCardView.
        return new ContentDashboardBinding((MaterialCardView) rootView);
    }
}
