// Stand-in for Realm Java's Sort (see Realm in this folder).
package io.realm;

public enum Sort {
    DESCENDING
}
