/*
 * Checks RuleParser against server answers parsed with Gson, covering several areas: which JSON
 * keys become which numbered rules, how push action codes resolve, how the least-weighted entry is
 * handed out and remembered in SdkPref, how entries are removed under the parser's lock, how
 * message placeholders are filled, and how rules merge and persist as JSON files. Each test feeds
 * data through addServerData or addRule, then reads rules back by their string ids.
 */
package com.syvitia.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The push rules, built from the server's data through the application's RuleParser. */
@RunWith(RobolectricTestRunner.class)
public class RuleParserTest {
    private RuleParser parser;

    @Before
    public void setUp() {
        // Clears every stored preference, so keys such as "1_100" that record handed-out books
        // start empty in each test.
        SdkPref.removeValuesForKeys(SdkPref.getAllKeys());
        parser = GlobalApplication.ruleParser;
    }

    /** The server's answer, read with Gson as the game reads it. */
    private boolean addServerData(String json) {
        // Wraps the fragment in the full envelope, e.g. "{\"resume_keys\":1}" becomes
        // {"code":0,"msg":"ok","data":{"resume_keys":1}}, and passes only its data part on.
        DataObject data = new Gson().fromJson("{\"code\":0,\"msg\":\"ok\",\"data\":" + json + "}", RuleSvrData.class).data;
        return parser.AddRuleSvrData(data);
    }

    /**
     * Keeps list order, so the assertions also check the order of the entries.
     */
    private static List<Integer> bookIds(RuleData rule) {
        List<Integer> ids = new ArrayList<>();
        rule.datalist.forEach(info -> ids.add(info.getBookId()));
        return ids;
    }

    @Test
    public void serverDataBuildsEveryRule() {
        assertTrue(addServerData("{\"date_time\":\"d1\",\"new_books\":[{\"id\":1,\"bookname\":\"Dune\"},{\"id\":2,\"bookname\":\"Emma\"}],"
                + "\"update_books\":[{\"id\":3,\"bookname\":\"Ulysses\"}],\"key_free\":[{\"id\":4,\"bookname\":\"Kim\"}],"
                + "\"diamond_expiring_soon\":1,\"leaf_turntable_num\":{\"leaf_turntable_num\":2},\"resume_keys\":1,"
                + "\"push_action\":[801,850],\"last_book_id\":9,\"book_wallpaper\":14,"
                + "\"my_book_update\":{\"id\":5,\"bookname\":\"Ivanhoe\",\"chapter_info\":{\"chapter\":12,\"chapter_name\":\"The Joust\"}},"
                + "\"my_book_finish\":{\"id\":6,\"bookname\":\"Beloved\",\"role_name\":\"Sethe\"},"
                + "\"no_my_book\":{\"id\":7,\"bookname\":\"Walden\"}}"));
        // new_books maps to rule "100", update_books to "101" and key_free to "104", one entry per
        // JSON object in the same order.
        assertEquals(List.of(1, 2), bookIds(parser.getRule("100")));
        assertEquals("Emma", parser.getRule("100").datalist.get(1).getBookName());
        assertEquals(List.of(3), bookIds(parser.getRule("101")));
        assertEquals(List.of(4), bookIds(parser.getRule("104")));
        // Each of these five rules comes from one of the scalar or object keys above and holds
        // exactly one entry whose rule field equals its id.
        for (String single : new String[]{"102", "103", "105", "107", "108"}) {
            assertEquals(single, parser.getRule(single).rule);
            assertEquals(1, parser.getRule(single).datalist.size());
        }
        // Scalar values become the book id of a single entry: last_book_id 9 gives rule "109", and
        // book_wallpaper 14 gives rule "114".
        assertEquals(List.of(9), bookIds(parser.getRule("109")));
        DataInfo chapter = parser.getRule("110").datalist.get(0);
        // The chapter number 12 from chapter_info is read back through getChatpeId.
        assertEquals(List.of(5, 12, "Ivanhoe", "The Joust"),
                List.of(chapter.getBookId(), chapter.getChatpeId(), chapter.getBookName(), chapter.getChapterName()));
        assertEquals("Sethe", parser.getRule("111").datalist.get(0).getMcName());
        assertEquals(List.of(7), bookIds(parser.getRule("113")));
        assertEquals(List.of(14), bookIds(parser.getRule("114")));
        assertEquals(List.of(801, 850), bookIds(parser.getRule("PUSH_ACTION")));
    }

    @Test
    public void flagsAndMissingPartsLeaveRulesOut() {
        // The two finished flags, an empty new_books list and a my_book_update without
        // chapter_info together leave every listed rule out; "110" is absent because chapter_info
        // is missing, and "100" because the list is empty.
        assertTrue(addServerData("{\"task_finished\":1,\"ad_activity_finished\":1,\"new_books\":[],"
                + "\"my_book_update\":{\"id\":5,\"bookname\":\"Ivanhoe\"}}"));
        for (String absent : new String[]{"100", "102", "103", "105", "107", "108", "109", "110", "114"}) {
            assertNull(absent, parser.getRule(absent));
        }
    }

    @Test
    public void actionCodesShareThePushActionRule() {
        addServerData("{\"push_action\":[801,850]}");
        RuleData actions = parser.getRule("PUSH_ACTION");
        // Numeric ids in the 800s, as 850 and 899 show, resolve to the same PUSH_ACTION rule
        // object, while 799, 900 and a non-number give null.
        assertSame(actions, parser.getRule("850"));
        assertSame(actions, parser.getRule("899"));
        assertNull(parser.getRule("799"));
        assertNull(parser.getRule("900"));
        assertNull(parser.getRule("abc"));
        // Finds the entry whose book id equals the code, so 851 is in range but gives null because
        // the server did not list it.
        assertEquals(850, parser.GetPushingDataInfo("850").getBookId());
        assertNull(parser.GetPushingDataInfo("851"));
    }

    @Test
    public void leastWeightIsHandedOutInTurnAndSkippedForTheSameBatch() {
        addServerData("{\"date_time\":\"d1\",\"new_books\":[{\"id\":1,\"bookname\":\"Dune\"},{\"id\":2,\"bookname\":\"Emma\"}]}");
        // Both weights start at 0, so the first entry wins the tie; its weight rises to 1, and the
        // batch's date_time is stored under bookId_rule.
        DataInfo first = parser.GetMinWeightDataInfo("100");
        assertEquals(1, first.getBookId());
        assertEquals(1, first.getWeight());
        assertEquals("d1", SdkPref.getString("1_100"));
        assertEquals(2, parser.GetMinWeightDataInfo("100").getBookId());
        // Book 2 then has the lower weight; after that both weights are 1, so the tie goes to book
        // 1 again.
        assertEquals(1, parser.GetMinWeightDataInfo("100").getBookId());

        // The same batch again: both books were handed out under d1.
        addServerData("{\"date_time\":\"d1\",\"new_books\":[{\"id\":1,\"bookname\":\"Dune\"},{\"id\":2,\"bookname\":\"Emma\"}]}");
        // Each book already has "d1" stored under its key, so re-adding the same batch drops both
        // entries.
        assertTrue(parser.getRule("100").datalist.isEmpty());

        // A new batch brings them back; the weights are carried over by book id.
        addServerData("{\"date_time\":\"d2\",\"new_books\":[{\"id\":2,\"bookname\":\"Emma\"},{\"id\":3,\"bookname\":\"Kim\"}]}");
        // The list was emptied, so books 2 and 3 both start at weight 0; book 2 comes first and
        // rises to 1.
        parser.GetMinWeightDataInfo("100");
        addServerData("{\"date_time\":\"d3\",\"new_books\":[{\"id\":3,\"bookname\":\"Kim\"},{\"id\":2,\"bookname\":\"Emma\"}]}");
        // In batch d3 the order flips to 3, 2, but the weights stay with their books and read 0
        // and 1.
        assertEquals(List.of(0L, 1L), List.of(parser.getRule("100").datalist.get(0).getWeight(),
                parser.getRule("100").datalist.get(1).getWeight()));
        assertNull(parser.GetMinWeightDataInfo("999"));
    }

    @Test
    public void entriesAreRemovedFromTheHead() {
        addServerData("{\"key_free\":[{\"id\":4,\"bookname\":\"Kim\"},{\"id\":8,\"bookname\":\"Nana\"}]}");
        // Both removal methods take the head entry: 4 first and then 8. After that the empty rule
        // and the absent rule "101" give null.
        assertEquals(4, parser.removeConditionMetDataInfo("104").getBookId());
        assertEquals(8, parser.removeRule("104").getBookId());
        assertNull(parser.removeRule("104"));
        assertNull(parser.removeConditionMetDataInfo("101"));
    }

    @Test
    public void removeRuleWaitsForTheLockThatGuardsTheRules() throws Exception {
        addServerData("{\"key_free\":[{\"id\":4,\"bookname\":\"Kim\"}]}");
        AtomicReference<DataInfo> removed = new AtomicReference<>();
        Thread remover = new Thread(() -> removed.set(parser.removeRule("104")));
        // While this thread holds parser.object, removeRule has to block on it. The loop waits
        // until the remover has blocked or ended, and an ended thread would fail the assertion.
        synchronized (parser.object) {
            remover.start();
            while (remover.getState() != Thread.State.BLOCKED && remover.getState() != Thread.State.TERMINATED) {
                Thread.sleep(1);
            }
            assertEquals(Thread.State.BLOCKED, remover.getState());
        }
        // Once the monitor is released, the remover finishes and returns the head entry.
        remover.join();
        assertEquals(4, removed.get().getBookId());
    }

    @Test
    public void formatContentFillsPlaceholdersByRule() {
        DataInfo info = new DataInfo();
        info.setBookName("Dune");
        info.setChapterName("Arrakis");
        info.setMcName("Paul");
        // Only rule "104" leaves {1} untouched; "110" fills both book and chapter name, "111" uses
        // the main character's name, and "109" replaces nothing.
        assertEquals("New: Dune {1}", parser.formatContent("104", "New: {0} {1}", info));
        assertEquals("Dune, Arrakis", parser.formatContent("110", "{0}, {1}", info));
        assertEquals("Paul misses you", parser.formatContent("111", "{0} misses you", info));
        assertEquals("{0} waits", parser.formatContent("109", "{0} waits", info));
    }

    @Test
    public void addRuleMergesByBookIdAndRulesAreSavedAsJson() throws Exception {
        // Entries merge by bookId: book 1 takes the new name and chapter but keeps its weight of
        // 3, and book 5 is appended.
        assertTrue(parser.addRule("101", "{\"rule\":\"101\",\"datalist\":[{\"bookId\":1,\"bookName\":\"Old\",\"weight\":3}]}", true));
        assertTrue(parser.addRule("101", "{\"rule\":\"101\",\"datalist\":[{\"bookId\":1,\"bookName\":\"New\",\"chatpeId\":2},"
                + "{\"bookId\":5,\"bookName\":\"Kim\"}]}", false));
        RuleData merged = parser.getRule("101");
        assertEquals(List.of(1, 5), bookIds(merged));
        assertEquals(List.of("New", 2, 3L), List.of(merged.datalist.get(0).getBookName(),
                merged.datalist.get(0).getChatpeId(), merged.datalist.get(0).getWeight()));
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "101.json");
        // The merged rule is written to 101.json in the app's files directory, which is why the
        // entry from the second call is found there.
        assertTrue(new String(Files.readAllBytes(saved.toPath())).contains("\"bookName\":\"Kim\""));

        addServerData("{\"resume_keys\":1}");
        assertTrue(parser.saveRule("102"));
        // saveRule also returns true for an id that has no rule.
        assertTrue(parser.saveRule("missing"));
        // A new RuleParser over the same application sees rule "102" with its forceShow entry, so
        // the saved state outlives the instance.
        RuleData reread = new RuleParser(RuntimeEnvironment.getApplication()).getRule("102");
        assertEquals("102", reread.rule);
        assertTrue(reread.datalist.get(0).getForceShow());
    }
}
