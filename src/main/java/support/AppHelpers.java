/*
 * Gives activities a ViewModelProvider.Factory that builds LoginViewModel and DashBoardViewModel
 * with their dependencies and hands every other class to the delegate factory.
 */
package support;

import android.content.Context;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.dordefen.printerutility.data.FirmwareRepository;
import com.dordefen.printerutility.ui.dashboard.DashBoardViewModel;
import com.dordefen.printerutility.ui.login.LoginViewModel;

import app.core.PrefsStore;
import app.network.NetworkChecker;

public final class AppHelpers {

    /**
     * The activities' view-model factory: builds LoginViewModel and DashBoardViewModel with their
     * dependencies and leaves every other view model to the default factory.
     */
    public static ViewModelProvider.Factory wrapViewModelFactory(ComponentActivity activity, ViewModelProvider.Factory delegate) {
        // The application context is taken once here, so view models, which can outlive the
        // activity, never hold the activity itself.
        Context context = activity.getApplicationContext();
        return new ViewModelProvider.Factory() {
            @Override
            public <T extends ViewModel> T create(Class<T> modelClass) {
                // Only an exact class match is handled here; a subclass of either view model goes
                // to the delegate.
                if (modelClass == LoginViewModel.class) {
                    return modelClass.cast(new LoginViewModel(new NetworkChecker(context)));
                }
                if (modelClass == DashBoardViewModel.class) {
                    // Each view model gets its own new FirmwareRepository, NetworkChecker and
                    // PrefsStore, so nothing is shared between view models built by this factory.
                    return modelClass.cast(new DashBoardViewModel(new FirmwareRepository(), new NetworkChecker(context), new PrefsStore(context), context));
                }
                // The delegate's own rules, including any exception for an unknown class, apply to
                // every other view model.
                return delegate.create(modelClass);
            }
        };
    }

    private AppHelpers() {
    }
}
