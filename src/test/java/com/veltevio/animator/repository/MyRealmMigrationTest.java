/*
 * Writes a small Realm store at schema version 0 into a project's directory, then opens it through
 * ProjectRepo and checks what the rows read there. Both spines must still be found with the
 * expected example flags. The attachment's crop fields and every draw config's latest layer must
 * read -1.
 */
package com.veltevio.animator.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veltevio.animator.model.DrawConfig;
import com.veltevio.animator.model.spine.Attachment;
import com.veltevio.animator.model.spine.Spine;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyRealmMigrationTest {

    @Test
    public void storeWrittenAtVersion0OpensAtVersion3() {
        // getProjectDir("old") and ProjectRepo(repo, "old") use one project name, so the
        // database.realm written here is the file the test expects ProjectRepo to open.
        Repository repo = new Repository(RuntimeEnvironment.getApplication());
        // A project saved by an app whose schema was at version 0.
        Realm old = Realm.getInstance(new RealmConfiguration.Builder()
                .directory(repo.getProjectDir("old"))
                .name("database.realm")
                .schemaVersion(0)
                .build());
        old.beginTransaction();
        Spine.Companion.init(old, "Knight", false);
        Spine.Companion.init(old, "Bob", true);
        Attachment.Companion.init(old, "spine1_slot1");
        old.commitTransaction();
        // Closed before ProjectRepo opens the same file, since Realm will not open a still-open
        // file under a configuration with another schema version.
        old.close();

        ProjectRepo project = new ProjectRepo(repo, "old");
        Realm realm = project.getRealm();
        // The spine created with false must read as an example and the one created with true must
        // not; a lost row makes findFirst return null and fails the test.
        assertTrue(realm.where(Spine.class).equalTo("name", "Knight").findFirst().isExample());
        assertFalse(realm.where(Spine.class).equalTo("name", "Bob").findFirst().isExample());
        Attachment attachment = realm.where(Attachment.class).findFirst();
        assertEquals(-1, attachment.getCropX());
        assertEquals(-1, attachment.getCropY());
        // With no DrawConfig rows this loop checks nothing.
        for (DrawConfig config : realm.where(DrawConfig.class).findAll()) {
            assertEquals(-1, config.getLatestLayer());
        }
        project.close();
    }
}
