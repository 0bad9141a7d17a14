/*
 * Creates passive engines and sets the shared user-ID length.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.core.IRapidPassiveEngine;

public class RapidPassiveEngineCreator {

    public static IRapidPassiveEngine CreatePassiveEngine() {

        return new RapidPassiveEngine();
    }

    public static void SetMaxLengthOfUserID(byte maxLen) {
        // Stores maxLen + 2, so 10 becomes 12; above 125 the byte cast wraps, so 126 gives -128.
        ClientConfig.getSingleton().setMaxLengthOfUserId((byte) (maxLen + 2));
    }

}
