/*
 * Checks PinyinUtils.getMatchedResult, which reports the matched span of a nick as inclusive
 * character indexes, whether the key is the characters, full pinyin, a pinyin prefix, initials, or
 * Latin letters in another case.
 */
package com.branovo.jiecaone;

import static org.junit.Assert.assertEquals;

import com.branovo.jiecaone.utils.PinyinUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A nick matched by its characters, its full pinyin, its initials, or not at all. */
@RunWith(RobolectricTestRunner.class)
public class PinyinUtilsTest {

    private static String match(String nick, String key) {
        PinyinUtils.MatchedResult r = PinyinUtils.getInstance(RuntimeEnvironment.getApplication())
                .getMatchedResult(nick, key);
        // No match reports -1 for both ends, printed as "-1--1".
        return r.start + "-" + r.end;
    }

    @Test
    public void matchesByCharactersPinyinAndInitials() {
        assertEquals("1-2", match("李小龙", "小龙"));
        assertEquals("1-2", match("李小龙", "xiaolong"));
        assertEquals("1-2", match("李小龙", "xiaol"));
        assertEquals("0-1", match("李小龙", "lx"));
        assertEquals("0-1", match("Tom猫", "TO"));
        assertEquals("-1--1", match("李小龙", "wang"));
    }
}
