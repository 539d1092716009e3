/*
 * Clears static state held by Evaluate through Evaluate.staticReset.
 */
package com.ibm.dbb.task.internal;

import com.ibm.dbb.task.framework.Evaluate;

public class StaticMemoryReset {

    public static void reset() {
        Evaluate.staticReset();
    }
}
