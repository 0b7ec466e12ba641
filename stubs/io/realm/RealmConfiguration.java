// Stand-in for Realm Java's RealmConfiguration (see Realm): the one default store.
package io.realm;

public class RealmConfiguration {
}
