// Stand-in for Realm Java's RealmObject (see Realm in this folder). Models extend it; it holds
// no state of its own, so Gson sends only the models' fields.
package io.realm;

import java.io.Serializable;

public abstract class RealmObject implements Serializable {
}
