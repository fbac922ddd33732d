// Stand-in for the AWS Android SDK (aws-android-sdk-core), which no registry serves.
// Written from the app's callers only; it talks to no AWS service.
package com.amazonaws.regions;

/** AWS regions the app names. */
public enum Regions {
    US_EAST_1("us-east-1");

    private final String name;

    Regions(String name) {
        this.name = name;
    }

    /** The region's id, e.g. "us-east-1". */
    public String getName() {
        return name;
    }
}
