package login;

/** Dependency component of LoginActivity; its view model is built by AppHelpers.wrapViewModelFactory. */
public final class LoginActivityComponent {
}
