package com.ibm.dbb.groovy;

/**
 * Loads any Groovy file, class or script, as it is written.
 */
public class ScriptLoader extends AbstractLoader {

    @Override
    public Object run() {
        return null;
    }
}
