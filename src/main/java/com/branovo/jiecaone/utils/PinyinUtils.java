/*
 * Matches a search key against a nickname in three tries: a case-insensitive substring, then a
 * string made of each character's first pinyin letter, then full pinyin starting at each
 * character, where only the last character may be typed in part. pinyin4j supplies the pinyin in
 * lowercase, without tones and with ü written as v. Results are cached per character in the shared
 * instance.
 */
package com.branovo.jiecaone.utils;

import android.content.Context;

import java.util.HashMap;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 昵称搜索：关键字按字、全拼或首字母匹配昵称
 */
public class PinyinUtils {

	/** 匹配到的昵称字符范围，end包含在内；不匹配时都是-1 */
	public static class MatchedResult {
		public int start = -1;
		public int end = -1;
	}

	private static PinyinUtils instance;
	private final HashMap<Character, String> mCache = new HashMap<Character, String>();
	private final HanyuPinyinOutputFormat mFormat = new HanyuPinyinOutputFormat();

	private PinyinUtils() {
		mFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		mFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static synchronized PinyinUtils getInstance(Context context) {
		if (instance == null) {
			instance = new PinyinUtils();
		}
		return instance;
	}

	public synchronized void clear() {
		mCache.clear();
	}

	private synchronized String pinyin(char c) {
		String py = mCache.get(c);
		if (py == null) {
			// A character with no pinyin reading, such as a Latin letter or a digit, stands for
			// itself in lower case.
			py = String.valueOf(Character.toLowerCase(c));
			try {
				String[] all = PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
				if (all != null && all.length > 0) {
					// For a character with several readings only the first is used, so its other
					// readings never match.
					py = all[0];
				}
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				LogUtil.w(e);
			}
			mCache.put(c, py);
		}
		return py;
	}

	public MatchedResult getMatchedResult(String nick, String key) {
		MatchedResult result = new MatchedResult();
		if (nick == null || key == null || key.length() == 0) {
			return result;
		}
		String k = key.toLowerCase();
		int index = nick.toLowerCase().indexOf(k);
		if (index < 0) {
			StringBuilder initials = new StringBuilder();
			for (int i = 0; i < nick.length(); i++) {
				initials.append(pinyin(nick.charAt(i)).charAt(0));
			}
			// The initials string holds one letter per nick character, so its index is also an
			// index into nick. For example, nick 张三 with key zs gives start 0 and end 1.
			index = initials.indexOf(k);
		}
		if (index >= 0) {
			result.start = index;
			result.end = index + k.length() - 1;
			return result;
		}
		// Example: 张三 with key zhangs fails both earlier tries. Starting at index 0, zhang
		// consumes five letters and san matches only s, giving start 0 and end 1.
		for (int i = 0; i < nick.length(); i++) {
			int end = matchPinyin(nick, i, k);
			if (end >= 0) {
				result.start = i;
				result.end = end;
				return result;
			}
		}
		return result;
	}

	/** 从第start个字起按全拼匹配key，最后一个字可以只拼一部分；返回最后匹配的字，不匹配返回-1 */
	private int matchPinyin(String nick, int start, String key) {
		int pos = 0;
		for (int i = start; i < nick.length(); i++) {
			String py = pinyin(nick.charAt(i));
			// Before the last character, len is the whole syllable, so earlier characters must
			// match completely. Only the tail of the key may be a prefix of a syllable.
			int len = Math.min(py.length(), key.length() - pos);
			if (!key.regionMatches(pos, py, 0, len)) {
				return -1;
			}
			pos += len;
			if (pos == key.length()) {
				return i;
			}
		}
		return -1;
	}
}
