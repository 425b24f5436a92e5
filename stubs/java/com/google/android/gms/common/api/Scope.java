// Stand-in for Google Play services' OAuth Scope (the services can't be had here).
package com.google.android.gms.common.api;

public final class Scope {
    private final String uri;

    /**
     * Takes a null or empty URI; the SDK's Scope rejects both.
     */
    public Scope(String uri) {
        this.uri = uri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Scope && ((Scope) o).uri.equals(uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }
}
