package com.ibm.dbb.build.internal;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Resolves the core's message keys from its resource bundle, loaded once when the class is initialized.
 */
public class Messages {

    private static final String BUNDLE_NAME = "com.ibm.dbb.build.internal.messages";
    static final ResourceBundle resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {}

    public static String getMessage(String key, Object... args) {
        // MessageFormat rules apply, so "{0}" is replaced by the first argument, and a literal
        // single quote in the message text must be doubled.
        return MessageFormat.format(resourceBundle.getString(key), args);
    }
}
