/*
 * Takes a loaded result; returning true keeps it, leaving its release to the callback.
 */
package com.bravovio.script;

import android.os.Bundle;

public interface ScriptCallback {
    boolean onResult(ScriptResult scriptResult, Bundle bundle);
}
