/*
 * Creates one ActivityComponentHolder per activity on first use, caches it, and hands out its
 * component for injection. The integer kind, fixed in the constructor, picks the code passed to
 * the context-available listener and, in inject, the component and activity types to cast to. Kind
 * 0 means the dashboard and any other value means login. The holder is created at most once, by
 * double-checked locking on componentLock with a volatile field. inject runs its body at most once
 * per instance because of the injected flag. The view-model factory comes from the superclass and
 * is wrapped through AppHelpers.
 */
package app.dashboard.tasks;

import androidx.lifecycle.ViewModelProvider;

import base.BaseActivity;

import com.dordefen.printerutility.ui.dashboard.DashboardActivity;
import com.dordefen.printerutility.ui.login.LoginActivity;

import app.receivers.ContextAvailableListener;
import generated.ComponentSource;
import injection.ActivityComponentHolder;
import login.LoginActivityComponent;
import support.AppHelpers;

public abstract class InjectableActivity extends BaseActivity implements ComponentSource {
    /**
     * Written only inside the synchronized block. It is volatile, so a thread that sees a non-null
     * value also sees a fully built holder.
     */
    public volatile ActivityComponentHolder componentManager;
    /**
     * 0 is for DashboardActivity subclasses and any other value for LoginActivity subclasses.
     * inject casts to the matching types, so a mismatched kind fails with ClassCastException.
     */
    public final int kind;
    public final Object componentLock = new Object();
    /**
     * Set before the component is fetched, so a second call to inject returns at once, even if the
     * first one threw during the casts.
     */
    public boolean injected = false;

    public InjectableActivity(int kind) {
        super();
        this.kind = kind;
        // Kind 1 passes code 2 to ContextAvailableListener, and every other kind passes code 1.
        // The listener is registered in the constructor, before any context exists.
        if (kind != 1) {
            this.addOnContextAvailableListener(new ContextAvailableListener(this, 1));
            return;
        }
        this.addOnContextAvailableListener(new ContextAvailableListener(this, 2));
    }

    private final ActivityComponentHolder createComponentManager() {
        // The unlocked first check keeps later calls free of locking. The second check inside the
        // lock stops two threads that both saw null from building two holders.
        if (this.componentManager == null) {
            Object lock = this.componentLock;
            synchronized (lock) {
                if (this.componentManager == null) {
                    ActivityComponentHolder created;
                    // Both kinds build the same holder from this activity.
                    switch (this.kind) {
                        case 0:
                            created = new ActivityComponentHolder(this);
                            break;
                        default:
                            created = new ActivityComponentHolder(this);
                    }

                    this.componentManager = created;
                }
            }
        }

        return this.componentManager;
    }

    @Override
    public final Object component() {
        Object result;
        ActivityComponentHolder manager;
        switch (this.kind) {
            case 0:
                // Each call fetches the holder lazily through getComponentManager and returns
                // whatever component it supplies.
                manager = this.getComponentManager();
                result = manager.component();
                break;
            default:
                manager = this.getComponentManager();
                result = manager.component();
        }

        return result;
    }

    public final void inject() {
        switch (this.kind) {
            case 0:
                if (this.injected) {
                    return;
                }

                this.injected = true;
                // If component() returned null, the getClass() call below throws a
                // NullPointerException; the injector is not used otherwise here.
                DashboardActivityComponent injector = (DashboardActivityComponent) this.component();
                DashboardActivity dashboardActivity = (DashboardActivity) this;
                injector.getClass();
                break;
            default:
                if (this.injected) {
                    return;
                }

                this.injected = true;
                LoginActivityComponent loginComponent = (LoginActivityComponent) this.component();
                LoginActivity loginActivity = (LoginActivity) this;
                loginComponent.getClass();
        }
    }

    @Override
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        ViewModelProvider.Factory result;
        switch (this.kind) {
            case 0:
                // Both kinds wrap the superclass's default factory in the same way.
                result = AppHelpers.wrapViewModelFactory(this, super.getDefaultViewModelProviderFactory());
                break;
            default:
                result = AppHelpers.wrapViewModelFactory(this, super.getDefaultViewModelProviderFactory());
        }

        return result;
    }

    public final ActivityComponentHolder getComponentManager() {
        ActivityComponentHolder result;
        switch (this.kind) {
            case 0:
                result = this.createComponentManager();
                break;
            default:
                // The same double-checked creation as createComponentManager, written out inline
                // for kinds other than 0.
                if (this.componentManager == null) {
                    Object lock = this.componentLock;
                    synchronized (lock) {
                        if (this.componentManager == null) {
                            ActivityComponentHolder created;
                            switch (this.kind) {
                                case 0:
                                    created = new ActivityComponentHolder(this);
                                    break;
                                default:
                                    created = new ActivityComponentHolder(this);
                            }

                            this.componentManager = created;
                        }
                    }
                }

                result = this.componentManager;
        }

        return result;
    }
}
