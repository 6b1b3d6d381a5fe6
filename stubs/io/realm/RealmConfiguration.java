// Stands in for io.realm.RealmConfiguration: where a store lives, its schema version and migration.
package io.realm;

import java.io.File;

public class RealmConfiguration {
    final File file;
    final long schemaVersion;
    final RealmMigration migration;

    private RealmConfiguration(Builder b) {
        file = new File(b.directory, b.name);
        schemaVersion = b.schemaVersion;
        migration = b.migration;
    }

    public static class Builder {
        private File directory = Realm.defaultDirectory;
        private String name = "default.realm";
        private long schemaVersion;
        private RealmMigration migration;

        public Builder directory(File directory) {
            this.directory = directory;
            return this;
        }

        /**
         * A null or empty name is accepted here, whereas Realm's Builder throws
         * IllegalArgumentException for it.
         */
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
