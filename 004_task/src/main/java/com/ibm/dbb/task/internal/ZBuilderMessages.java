/*
 * Looks up user-facing message text by key and can format it with arguments.
 */
package com.ibm.dbb.task.internal;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ZBuilderMessages {

    private static final String DOC_CENTER_BUNDLE_NAME = "com.ibm.dbb.task.internal.docCenterMessages";
    /**
     * Both bundles are loaded when the class initialises, so a missing bundle makes the first use
     * of this class fail.
     */
    static final ResourceBundle docCenterResourceBundle = ResourceBundle.getBundle(DOC_CENTER_BUNDLE_NAME);

    private static final String MESSAGES_BUNDLE_NAME = "com.ibm.dbb.task.internal.messages";
    static final ResourceBundle messageResourceBundle = ResourceBundle.getBundle(MESSAGES_BUNDLE_NAME);

    private ZBuilderMessages() {}

    // Looks the key up in the doc center bundle first, then in the general bundle
    public static String getMessage(String message) {
        if (docCenterResourceBundle.containsKey(message)) {
            return docCenterResourceBundle.getString(message);
        }

        // If the key is in neither bundle, getString throws MissingResourceException.
        return messageResourceBundle.getString(message);
    }

    public static String getMessage(String message, Object... args) {
        String msg = getMessage(message);
        // Placeholders such as {0} are filled in order from args, for example {0} with "a.cbl"
        // becomes "a.cbl".
        return MessageFormat.format(msg, args);
    }

}
