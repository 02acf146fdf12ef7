package dispatch;

import channel.ResultCallback;

/**
 * Answers the callback with the value when run, for posting to a Handler.
 */
public final class ResultMessage implements Runnable {
    public final ResultCallback result;
    public final Object value;

    public ResultMessage(ResultCallback resultCallback, Object value) {
        this.result = resultCallback;
        this.value = value;
    }

    @Override
    public final void run() {
        result.success(value);
    }
}
