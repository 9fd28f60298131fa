/*
 * Scripts the configuration-entry and audit-scheme forms through the command lines of
 * JobTestSupport's run, then checks the printed output and the static "cadm" app cache. The cache
 * is shared by every test in the class, so a BeforeEach hook resets it first: notice.tpl is
 * removed and old.tpl is seeded with v0. A save or delete must then move or drop that entry. A
 * later run call with no "load" line keeps working on the forms already open, so the audit-scheme
 * tests chain commands across calls.
 */
package kd.tdc.cadm.formplugin.web.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.HRAppCacheImpl;
import kd.tdc.cadm.formplugin.web.JobTestSupport;

/** Jobs CFG-01..CFG-04: config entries with their app cache, audit schemes with their items. */
class DatabaseJobsTest extends JobTestSupport {

    /**
     * Static, so its entries outlive a single test; only the BeforeEach hook puts it back into a
     * known state.
     */
    private static final HRAppCacheImpl CACHE = (HRAppCacheImpl) HRAppCache.get("cadm");

    /**
     * old.tpl is the key that row 1 of cadm_config holds (see the empty-editor test), so seeding
     * it lets a save or delete show that the old key's entry is gone. Removing notice.tpl means
     * the new key can only hold a value if the save wrote it.
     */
    @BeforeEach
    void cachedOldKey() {
        CACHE.remove(":cadm_config:notice.tpl");
        CACHE.put(":cadm_config:old.tpl", "v0");
    }

    @Test
    void cfg01SaveStoresEditorTextAndUploadAndMovesTheCache() {
        // The key is renamed from old.tpl to notice.tpl, and two upload paths are given; the
        // stored value is the first, /files/n.pdf.
        String out = run("user 1", "load database.json", "open cadm_config 1", "set key notice.tpl",
                "set richtext <p>b</p>", "upload value /files/n.pdf /files/m.pdf", "op save", "query cadm_config");
        assertTrue(out.contains("save result: success"), out);
        assertTrue(out.contains("cadm_config{id=1, key=notice.tpl, value=/files/n.pdf, content_tag=<p>b</p>}"), out);
        // After a key change the entry under the old key must be gone, and the new key must hold
        // the uploaded value.
        assertNull(CACHE.get(":cadm_config:old.tpl"));
        assertEquals("/files/n.pdf", CACHE.get(":cadm_config:notice.tpl"));
    }

    @Test
    void cfg01EmptyEditorKeepsStoredContent() {
        // "set richtext" with no value blanks the editor; the stored content_tag <p>a</p> must
        // still be there after the save.
        String out = run("user 1", "load database.json", "open cadm_config 1", "set richtext", "op save",
                "query cadm_config");
        assertTrue(out.contains("cadm_config{id=1, key=old.tpl, value=v0, content_tag=<p>a</p>}"), out);
    }

    @Test
    void cfg02DeleteRemovesTheCacheEntry() {
        String out = run("user 1", "load database.json", "list cadm_config", "select 1", "op delete", "query cadm_config id");
        assertTrue(out.contains("delete result: success"), out);
        // The output ends right after the echoed query command, so the query printed no rows and
        // row 1 is gone.
        assertTrue(out.endsWith("> query cadm_config id\n"), out);
        assertNull(CACHE.get(":cadm_config:old.tpl"));
    }

    @Test
    void cfg03PickedItemsRebuildTheEntryAndRowDeletesResyncTheField() {
        // donothing_addentry opens the audititems F7, and picking 11 and 12 rebuilds the entry as
        // rows with seq 1 and 2, each with id 0.
        String out = run("user 1", "load database.json", "open cadm_auditscheme 1", "op donothing_addentry",
                "f7 audititems -1 11 12", "show");
        assertTrue(out.contains("audititems: F7 opened"), out);
        assertTrue(out.contains("audititementry=[audititementry{id=0, seq=1, audititem_id=11}, "
                + "audititementry{id=0, seq=2, audititem_id=12}]"), out);
        // Deleting entry row 0 (item 11) must also drop 11 from the audititems field, leaving only
        // 12; the second delete then empties both.
        out = run("row audititementry 0", "op deleteentry", "show");
        assertTrue(out.contains("audititems=[audititems{id=0, fbasedataid_id=12}]"), out);
        out = run("row audititementry 0", "op deleteentry", "show");
        assertTrue(out.contains("audititems=[], audititementry=[]"), out);
    }

    @Test
    void cfg04SaveRefusesDuplicateItemNumbers() {
        // Both entry rows point at item 11, so their item number repeats and the save is refused.
        // The query prints nothing after its echo, so no S2 scheme is stored. Setting row 1 to
        // item 12 then lets the same form save, with rows seq 1 and 2.
        String out = run("user 1", "load database.json", "open cadm_auditscheme", "set number S2", "f7 audititems -1 11 12",
                "entry audititementry 1 audititem 11", "op save", "query cadm_auditscheme id number=S2");
        assertTrue(out.contains("审查方案中存在相同的审查项编码A001。"), out);
        assertTrue(out.endsWith("number=S2\n"), out);
        out = run("entry audititementry 1 audititem 12", "op save", "query cadm_auditscheme number=S2");
        assertTrue(out.contains("seq=1, audititem_id=11}") && out.contains("seq=2, audititem_id=12}]}"), out);
    }
}
