/*
 * Stand-in for the outside sign-in SDK's dictionary of sign-in data.
 */
package com.jalnoza.android.engage.types;

import java.util.HashMap;

public class JRDictionary extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public String getAsString(String key) {
        return (String) get(key);
    }

    public JRDictionary getAsDictionary(String key) {
        return (JRDictionary) get(key);
    }
}
