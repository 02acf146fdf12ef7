/*
 * Answers the prompt's Cancel button with authenticated false and reason cancelled, but only if
 * the AuthState shows no earlier outcome. It marks the state completed first, so a biometric
 * callback holding the same state cannot reply a second time.
 */
package app.prompt;

import channel.ResultCallback;

import collections.PairMaps;

import android.content.DialogInterface;

import runtime.AuthState;

import tuples.KeyValue;

public final class CancelClickListener implements DialogInterface.OnClickListener {
    public final AuthState state;
    public final ResultCallback result;

    public CancelClickListener(AuthState authState, ResultCallback resultCallback) {
        this.state = authState;
        this.result = resultCallback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AuthState authState = this.state;
        ResultCallback result = this.result;

        if (!authState.completed) {
            authState.completed = true;
            result.success(PairMaps.toMap(new KeyValue[]{new KeyValue("authenticated", Boolean.FALSE), new KeyValue("reason", "cancelled")}));
        }
    }
}
