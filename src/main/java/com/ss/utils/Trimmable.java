package com.ss.utils;

import android.content.Context;

/**
 * Something that holds loaded content it can give back to save memory, loading it again when it
 * is needed.
 */
public interface Trimmable {
    void trim(Context context);
}
