// Stand-in for Google Tag Manager's container: its id and its resource (tags, rules, macros), as the
// raw resource's JSON holds them.
package com.google.android.gms.tagmanager;

import org.json.JSONObject;

public class Container {
    private final String containerId;
    private final JSONObject resource;

    /**
     * Only holds the resource. Google Maps' container also gives values read from it.
     */
    Container(String containerId, JSONObject resource) {
        this.containerId = containerId;
        this.resource = resource;
    }
}
