/*
 * Turns biometric prompt outcomes into one map result, holding an authenticated flag and a reason,
 * sent through the ResultCallback. The AuthState completed flag guards each reply so only the
 * first outcome is delivered. A CancelClickListener built with the same AuthState competes for
 * that single reply.
 */
package app.prompt;

import channel.ResultCallback;

import collections.PairMaps;

import android.hardware.biometrics.BiometricPrompt;

import runtime.Checks;
import runtime.AuthState;

import tuples.KeyValue;

public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final AuthState state;
    public final ResultCallback result;

    public BiometricAuthCallback(AuthState authState, ResultCallback resultCallback) {
        this.state = authState;
        this.result = resultCallback;
    }

    /**
     * The platform's error text becomes the reason string, sent with authenticated false.
     */
    public final void onAuthenticationError(int errorCode, CharSequence errString) {
        Checks.checkNotNull("errString", errString);
        AuthState authState = this.state;
        ResultCallback result = this.result;
        if (!authState.completed) {
            authState.completed = true;
            result.success(PairMaps.toMap(new KeyValue[]{new KeyValue("authenticated", Boolean.FALSE), new KeyValue("reason", errString.toString())}));
        }
    }

    /**
     * Left empty: a rejected attempt does not end the prompt, so nothing is sent and a later
     * success or error still answers.
     */
    public final void onAuthenticationFailed() {
    }

    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authResult) {
        Checks.checkNotNull("authResult", authResult);
        AuthState authState = this.state;
        ResultCallback result = this.result;
        if (!authState.completed) {
            authState.completed = true;
            result.success(PairMaps.toMap(new KeyValue[]{new KeyValue("authenticated", Boolean.TRUE), new KeyValue("reason", "succeeded")}));
        }
    }
}
