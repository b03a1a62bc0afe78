// Stand-in for io.realm.RealmConfiguration (Realm Java): names the store. The in-memory store has
// no schema on disk, so there is nothing to migrate or version.
package io.realm;

import java.io.File;

public class RealmConfiguration {
    final String path;

    RealmConfiguration(String path) {
        this.path = path;
    }

    public static class Builder {
        private final File dir;
        private String name = "default.realm";

        public Builder() {
            dir = Realm.filesDir;
            if (dir == null) throw new IllegalStateException("Call Realm.init(Context) first");
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public Builder schemaVersion(long version) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(dir, name).getPath());
        }
    }
}
