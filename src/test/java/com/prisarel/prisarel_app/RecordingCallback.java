package com.prisarel.prisarel_app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import channel.ResultCallback;

/** Keeps every answer in order: a success value, an error as [code, message, details], a boolean. */
final class RecordingCallback implements ResultCallback {
    final List<Object> answers = new ArrayList<>();

    @Override
    public synchronized void success(Object result) {
        answers.add(result);
    }

    @Override
    public synchronized void error(String errorCode, String errorMessage, Object errorDetails) {
        answers.add(Arrays.asList(errorCode, errorMessage, errorDetails));
    }

    @Override
    public synchronized void onResult(boolean granted) {
        answers.add(granted);
    }
}
