/*
 * Typed references to the dashboard screen's views, resolved once through require in the private
 * constructor. inflate builds the layout and bind wraps an existing root, which must be a
 * LinearLayout. The included content_dashboard subtree is handed to ContentDashboardBinding, which
 * binds its own panels in turn, and all of these bindings use this class's require. A missing id
 * fails at bind time with a NullPointerException, so renaming or removing an id in a layout breaks
 * here and not at first use.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

import com.dordefen.printerutility.R;

/**
 * The views of activity_dashboard: the user header, the printer's connect / disconnect area, the
 * no-printer hint, and the scrolling panels (included) with the printer actions.
 */
public final class ActivityDashboardBinding implements ViewBinding {
    /**
     * Must be a LinearLayout; bind throws ClassCastException for any other root type.
     */
    private final LinearLayout rootView;
    public final AppCompatTextView tvName;
    public final AppCompatTextView tvEmail;
    public final AppCompatImageView ivAbout;
    public final AppCompatButton btnLogout;
    public final AppCompatImageView printerImage;
    public final View printerImageOverlay;
    // "Connect to a device", or "Connected to <printer>"; its tag is -1 while no printer is
    // connected
    public final AppCompatTextView connectedT;
    // "No printer connected", or "Connected"
    public final AppCompatTextView connectedToTxt;
    // Connect Now, or Disconnect
    public final AppCompatButton disconnectBtn;
    public final LinearLayout llNoPrinter;
    public final NestedScrollView nestedScrollView2;
    public final ContentDashboardBinding included;
    public final AppCompatButton btnUpdatePrinter;
    public final AppCompatButton btnUpdateFont;
    public final AppCompatButton btnPrintTestPage;
    public final AppCompatButton btnPrintText;

    private ActivityDashboardBinding(LinearLayout rootView) {
        this.rootView = rootView;
        tvName = require(rootView, R.id.tv_name);
        tvEmail = require(rootView, R.id.tv_email);
        ivAbout = require(rootView, R.id.iv_about);
        btnLogout = require(rootView, R.id.btn_logout);
        printerImage = require(rootView, R.id.printer_image);
        printerImageOverlay = require(rootView, R.id.printer_image_overlay);
        connectedT = require(rootView, R.id.connected_t);
        connectedToTxt = require(rootView, R.id.connected_to_txt);
        disconnectBtn = require(rootView, R.id.disconnect_btn);
        llNoPrinter = require(rootView, R.id.ll_no_printer);
        nestedScrollView2 = require(rootView, R.id.nested_scroll_view2);
        // The included view is the root of content_dashboard, and the nested binding looks up its
        // views starting from there.
        included = ContentDashboardBinding.bind(require(rootView, R.id.included));
        btnUpdatePrinter = require(rootView, R.id.btn_update_printer);
        btnUpdateFont = require(rootView, R.id.btn_update_font);
        btnPrintTestPage = require(rootView, R.id.btn_print_test_page);
        btnPrintText = require(rootView, R.id.btn_print_text);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityDashboardBinding inflate(LayoutInflater inflater) {
        // With no parent, the root's layout_* attributes have nothing to apply to and are ignored
        // until the view is added somewhere.
        return inflate(inflater, null, false);
    }

    public static ActivityDashboardBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The layout is always inflated without attaching, so the returned view is the layout's
        // own root; it is then added by hand. attachToParent with a null parent throws at addView.
        View root = inflater.inflate(R.layout.activity_dashboard, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityDashboardBinding bind(View rootView) {
        return new ActivityDashboardBinding((LinearLayout) rootView);
    }

    /**
     * Finds a view of the binding's layout; a missing one throws with its resource name, e.g.
     * "Missing required view with ID: com.dordefen.printerutility:id/connected_t".
     */
    @SuppressWarnings("unchecked")
    static <T extends View> T require(View rootView, int id) {
        // findViewById searches the whole subtree and returns the first match, so ids that repeat
        // across panels (arrow_icon, expanded_view) are told apart only because each panel binding
        // passes its own root.
        View view = rootView.findViewById(id);
        if (view == null) {
            // getResourceName gives the full package:type/entry form of the id, as in the example
            // above.
            throw new NullPointerException("Missing required view with ID: "
                    .concat(rootView.getResources().getResourceName(id)));
        }
        // The cast is unchecked here; a field whose declared type differs from the view's real
        // type throws ClassCastException at the assignment in the constructor.
        return (T) view;
    }
}
