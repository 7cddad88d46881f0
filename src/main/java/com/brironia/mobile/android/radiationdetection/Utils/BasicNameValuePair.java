/*
 * Immutable name and value pair; RadResponderManager builds lists of these as the parameters of
 * its token and upload requests.
 */
package com.brironia.mobile.android.radiationdetection.Utils;

public class BasicNameValuePair {

    private final String name;
    private final String value;

    public BasicNameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
