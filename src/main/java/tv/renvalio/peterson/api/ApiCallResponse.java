/*
 * The outcome of one API call: the call itself, whether it succeeded and the data it answered.
 */
package tv.renvalio.peterson.api;

public class ApiCallResponse<T> {
    private final AbsApi<T> api;
    private final boolean succeeded;
    private final T data;
    private final String error;

    public ApiCallResponse(AbsApi<T> api, boolean succeeded, T data, String error) {
        this.api = api;
        this.succeeded = succeeded;
        this.data = data;
        this.error = error;
    }

    public AbsApi<T> getApi() {
        return api;
    }

    public T getData() {
        return data;
    }

    public String getError() {
        return error;
    }

    public boolean isSucceeded() {
        return succeeded;
    }
}
