package channel;

/**
 * The caller's answer channel: success and error answer the app.prompt tasks, and onResult answers
 * MainActivity's permission request.
 */
public interface ResultCallback {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void onResult(boolean granted);
}
