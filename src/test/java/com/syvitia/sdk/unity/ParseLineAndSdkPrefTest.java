/*
 * Checks GlobalApplication.parseLine, which splits one line into fields on a separator and keeps
 * separators that fall inside quotes. Also checks the SdkPref rules that the settings depend on:
 * empty or null keys store nothing and read back the default, a value read under the wrong type
 * gives the default, and keys can be removed by prefix.
 */
package com.syvitia.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** GlobalApplication.parseLine, and the rules of SdkPref that the settings rest on. */
@RunWith(RobolectricTestRunner.class)
public class ParseLineAndSdkPrefTest {

    @Test
    public void parseLineSplitsOnTheSeparatorOutsideQuotes() {
        // The default separator is '|' and the default quote is '"'. Quotes around a field are
        // removed and a separator inside them stays. A trailing separator gives an empty last
        // field, and an empty line gives no fields.
        assertEquals(List.of("a", "b|c", "d"), GlobalApplication.parseLine("\"a\"|\"b|c\"|d"));
        assertEquals(List.of("a", "b", ""), GlobalApplication.parseLine("a|b|"));
        assertEquals(List.of("a", "b|c"), GlobalApplication.parseLine("a,b|c", ','));
        // A space passed as the separator is not used; the line still splits on '|'.
        assertEquals(List.of("a", "b"), GlobalApplication.parseLine("a|b", ' '));
        // The third argument sets the quote character.
        assertEquals(List.of("a", "b,c"), GlobalApplication.parseLine("a,'b,c'", ',', '\''));
        assertTrue(GlobalApplication.parseLine("").isEmpty());
    }

    @Test
    public void parseLineKeepsQuotesAsWrittenAndStopsAtTheLineEnd() {
        // Two quotes in a row inside a quoted field give one quote character.
        assertEquals(List.of("a\"b", "c"), GlobalApplication.parseLine("\"a\"\"b\"|c"));
        assertEquals(List.of("a", "\"b"), GlobalApplication.parseLine("a|\"b\""));
        // Parsing stops at the end of the first line, CR LF included, while a line break inside
        // quotes stays part of the field.
        assertEquals(List.of("a", "b"), GlobalApplication.parseLine("a|b\r\nc|d"));
        assertEquals(List.of("a\nb", "c"), GlobalApplication.parseLine("\"a\nb\"|c"));
    }

    @Test
    public void emptyKeysGiveDefaultsAndStoreNothing() {
        // An empty or null key is rejected with false and reads back as the default; getString
        // with no default then gives the empty string.
        assertFalse(SdkPref.putString("", "x"));
        assertFalse(SdkPref.putLong(null, 1));
        assertFalse(SdkPref.contains(""));
        assertEquals(5, SdkPref.getInt("", 5));
        assertEquals("", SdkPref.getString(null));
        assertTrue(SdkPref.putFloat("ratio", 1.5f));
        assertEquals(1.5f, SdkPref.getFloat("ratio", 0f), 0f);
        assertTrue(SdkPref.putStringSet("tags", Set.of("a")));
        assertEquals(Set.of("a"), SdkPref.getStringSet("tags", null));
        // ratio holds a float, so reading it as an int returns the default, 9.
        assertEquals(9, SdkPref.getInt("ratio", 9));
    }

    @Test
    public void removeKeysWithPrefixKeepsTheOthers() {
        SdkPref.putString("100_1", "d1");
        SdkPref.putString("100_2", "d1");
        SdkPref.putBoolean("other", true);
        // The prefix "100_" removes both keys that start with it; the empty prefix removes
        // nothing, since "other" is still there.
        SdkPref.removeKeysWithPrefix("100_");
        SdkPref.removeKeysWithPrefix("");
        assertFalse(SdkPref.contains("100_1"));
        assertFalse(SdkPref.contains("100_2"));
        assertTrue(SdkPref.getBoolean("other", false));
        assertFalse(Arrays.asList(SdkPref.getAllKeys()).contains("100_1"));
    }
}
