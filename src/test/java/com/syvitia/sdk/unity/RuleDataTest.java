/*
 * Checks the three RuleData calls that decide, per rule code, whether an entry in datalist is due:
 * isConditionMet, removeConditionMetDataInfo and removeAndformatContent. Depending on the code,
 * they look at an entry's time window, weight or book id. Entries are built with info and rules
 * with rule, and every time is counted in epoch seconds from the single NOW.
 */
package com.syvitia.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules' conditions: time windows, weights and book ids. */
@RunWith(RobolectricTestRunner.class)
public class RuleDataTest {
    /**
     * Epoch seconds, the unit in which updateTime and diffTime are given here.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;

    /**
     * The book name is built from the id, for example book1 for id 1, which the formatting test
     * relies on.
     */
    private static DataInfo info(int bookId, long weight, long updateTime, long diffTime) {
        DataInfo info = new DataInfo();
        info.setBookId(bookId);
        info.setBookName("book" + bookId);
        info.setWeight(weight);
        info.setUpdateTime(updateTime);
        info.setDiffTime(diffTime);
        return info;
    }

    /**
     * A mutable copy of the entries, so calls that remove entries can change the list.
     */
    private static RuleData rule(String code, DataInfo... entries) {
        RuleData rule = new RuleData();
        rule.rule = code;
        rule.datalist = new ArrayList<>(List.of(entries));
        return rule;
    }

    @Test
    public void newBookIsMetInsideItsWindowOnly() {
        // Code 100 is met when updateTime lies in the last diffTime seconds: 100 s ago with a 600
        // s window is inside. For code 101, 700 s ago is outside.
        assertTrue(rule("100", info(1, 0, NOW - 100, 600)).isConditionMet(""));
        assertFalse(rule("101", info(1, 0, NOW - 700, 600)).isConditionMet(""));
        // An entry dated in the future is not met but stays in the list; forceShow makes it count
        // anyway.
        RuleData future = rule("100", info(1, 0, NOW + 100, 600));
        assertFalse(future.isConditionMet(""));
        assertEquals(1, future.datalist.size());
        DataInfo forced = info(1, 0, NOW + 100, 600);
        forced.setForceShow(true);
        assertTrue(rule("100", forced).isConditionMet(""));
        // With weight 2 the entry is not counted, and it is removed from the list.
        RuleData pushed = rule("100", info(1, 2, NOW, 600));
        assertFalse(pushed.isConditionMet(""));
        assertTrue(pushed.datalist.isEmpty());
    }

    @Test
    public void newKeyIsMetOnceItsDelayHasPassed() {
        // Code 102 is met once updateTime plus diffTime has passed: 600 s ago with a 600 s delay
        // is met, while 100 s ago is not and the entry is kept.
        assertTrue(rule("102", info(0, 0, NOW - 600, 600)).isConditionMet(""));
        RuleData early = rule("102", info(0, 0, NOW - 100, 600));
        assertFalse(early.isConditionMet(""));
        assertEquals(1, early.datalist.size());
    }

    @Test
    public void weightZeroMeetsTheSingleEntryRulesAndOthersAreCleared() {
        for (String code : new String[]{"103", "104", "105", "107", "108", "109"}) {
            // For these codes, one entry with weight 0 is enough to meet the rule; a list holding
            // only a weighted entry fails and is emptied.
            assertTrue(code, rule(code, info(0, 1, 0, 0), info(0, 0, 0, 0)).isConditionMet(""));
            RuleData done = rule(code, info(0, 1, 0, 0));
            assertFalse(code, done.isConditionMet(""));
            assertTrue(code, done.datalist.isEmpty());
            // A rule whose entries were never set is not met.
            done.datalist = null;
            assertFalse(code, done.isConditionMet(""));
        }
        // Codes 110, 111, 113 and 114 need a nonzero book id, and 106 is not met even with one.
        for (String code : new String[]{"110", "111", "113", "114"}) {
            assertTrue(code, rule(code, info(5, 0, 0, 0)).isConditionMet(""));
            assertFalse(code, rule(code, info(0, 0, 0, 0)).isConditionMet(""));
        }
        assertFalse(rule("106", info(5, 0, 0, 0)).isConditionMet(""));
    }

    @Test
    public void pushActionIsMetByItsActionCode() {
        RuleData actions = rule("PUSH_ACTION", info(801, 1, 0, 0), info(850, 0, 0, 0));
        // PUSH_ACTION is met when the argument names the book id of entry 850; an unknown id or
        // non-numeric text is not, and these calls leave both entries in place.
        assertTrue(actions.isConditionMet("850"));
        assertFalse(actions.isConditionMet("802"));
        assertFalse(actions.isConditionMet("x"));
        assertEquals(2, actions.datalist.size());
        RuleData pushed = rule("PUSH_ACTION", info(801, 1, 0, 0));
        // A list holding only a weighted entry is not met, and it is emptied.
        assertFalse(pushed.isConditionMet("802"));
        assertTrue(pushed.datalist.isEmpty());
    }

    @Test
    public void removeConditionMetTakesTheEntryThatIsDue() {
        // For code 100 the future entry is skipped, and the due entry, book 2, is removed and
        // returned; afterwards nothing is due, so the call gives null.
        RuleData books = rule("100", info(1, 0, NOW + 100, 600), info(2, 0, NOW - 10, 600));
        assertEquals(2, books.removeConditionMetDataInfo().getBookId());
        assertNull(books.removeConditionMetDataInfo());
        // Codes 104 and 105 return the first entry whatever its weight.
        assertEquals(1, rule("104", info(1, 5, 0, 0), info(2, 0, 0, 0)).removeConditionMetDataInfo().getBookId());
        assertEquals(1, rule("105", info(1, 5, 0, 0)).removeConditionMetDataInfo().getBookId());
        // For codes 102 and 107 nothing is returned, and the 102 list keeps both entries.
        RuleData keys = rule("102", info(1, 0, NOW, 600), info(2, 0, NOW - 700, 600));
        assertNull(keys.removeConditionMetDataInfo());
        assertEquals(2, keys.datalist.size());
        assertNull(rule("107", info(1, 0, 0, 0)).removeConditionMetDataInfo());
    }

    @Test
    public void removeAndFormatPutsTheBookNameIn() {
        RuleData books = rule("101", info(1, 0, NOW + 100, 600), info(2, 0, NOW - 10, 600));
        // Each {0} is replaced with the removed entry's book name; once no entry is due, the
        // template comes back unchanged.
        assertEquals("book2 and book2 updated", books.removeAndformatContent("{0} and {0} updated"));
        assertEquals(1, books.datalist.size());
        // Code 104 takes its entry even though it is dated in the future, while 105 returns its
        // template unchanged.
        assertEquals("book1 is free", rule("104", info(1, 0, NOW + 100, 600)).removeAndformatContent("{0} is free"));
        assertEquals("{0} is out", books.removeAndformatContent("{0} is out"));
        assertEquals("{0} spins", rule("105", info(1, 0, 0, 0)).removeAndformatContent("{0} spins"));
    }
}
