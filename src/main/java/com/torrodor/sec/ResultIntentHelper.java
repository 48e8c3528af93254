package com.torrodor.sec;

import android.content.Intent;

public abstract class ResultIntentHelper {
    /** API 33+: the typed read of the screen-capture permission data. */
    public static Intent getResultData(Intent intent) {
        return intent.getParcelableExtra("extra_result_data", Intent.class);
    }
}
