package app.dashboard.tasks;

/** Dependency component of DashboardActivity; its view model is built by AppHelpers.wrapViewModelFactory. */
public final class DashboardActivityComponent {
}
