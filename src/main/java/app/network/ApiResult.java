/*
 * An immutable holder. data is typed Object, so each observer casts it to what was posted, for
 * example a list of files or an IUser.
 */
package app.network;

/**
 * One result posted to a view model's LiveData: its status, the data on success and the message on
 * error.
 */
public final class ApiResult {
    public final ResultStatus status;
    public final Object data;
    public final String message;

    public ApiResult(ResultStatus status, Object data, String message) {
        this.status = status;
        this.data = data;
        this.message = message;
    }
}
