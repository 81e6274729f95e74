package com.fenvevo.reader.sdk.api;

import android.content.Context;

/**
 * Stand-in for the card-reader SDK's start-up: the stand-in reader has nothing to start.
 */
public class SumUpState {
    public static void init(Context context) {
    }
}
