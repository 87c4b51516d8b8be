/*
 * Ordinals: SUCCESS is 0, ERROR is 1, LOADING is 2.
 */
package app.network;

/**
 * State of a request's result. DashboardObserver switches on the ordinal, so the order stays.
 */
public enum ResultStatus {
    SUCCESS,
    ERROR,
    LOADING
}
