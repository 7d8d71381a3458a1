/*
 * Matches a keyword against the start of a target, letting Hangul input be incomplete: a bare
 * initial-consonant jamo matches any syllable with that initial, and a syllable without a final
 * consonant ignores the target's final. Syllables in U+AC00..U+D7A3 are split arithmetically as
 * initial*588 + medial*28 + final.
 */
package com.ss.utils;

public class HangulMatcher {

	private static final int BEGIN = 0xAC00;
	private static final int END = 0xD7A3;

	/**
	 * The 19 initial-consonant compatibility jamo, in syllable-initial order, so an array index
	 * equals an initial index.
	 */
	private static final char[] START_CODES =  {0x3131, 0x3132, 0x3134,
		0x3137, 0x3138, 0x3139, 0x3141, 0x3142, 0x3143, 0x3145, 0x3146,
		0x3147, 0x3148, 0x3149, 0x314A, 0x314B, 0x314C, 0x314D, 0x314E };

	private static int startCodeIndex(char startCode) {
		if (startCode >= START_CODES[0] && startCode <= START_CODES[START_CODES.length - 1]) {
			for (int i = 0; i < START_CODES.length; i++) {
				if (START_CODES[i] == startCode) {
					return i;
				}
			}
		}
		return -1;
	}

	public static char getStartCodeChar(char ch) {
		if (isHangul(ch)) {
			int code = getStartCode(ch);
			if (code >= 0 && code < START_CODES.length) {
				ch = START_CODES[code];
			}
		}
		return ch;
	}

	/**
	 * Prefix match only, e.g. "ㄱ" matches "가나"; a keyword longer than the target returns false.
	 */
	public static boolean isMatched(String keyword, String target) {
		if (keyword.length() > target.length()) return false;
		final int length = keyword.length();
		for (int i = 0; i < length; i++) {
			if (isMatched(keyword.charAt(i), target.charAt(i)) == false)
				return false;
		}
		return true;
	}

	public static boolean isMatched(char partial, char target) {

		if (isHangul(partial)) {
			// 검색어가 한글인경우
			if (getStartCode(partial) != getStartCode(target)) return false;
			if (getMiddleCode(partial) != getMiddleCode(target)) return false;
			int endCode = getEndCode(partial);
			// A final of 0 means none, so keyword 가 also matches target 각.
			if (endCode > 0 && endCode != getEndCode(target)) return false;

		} else {

			int code = startCodeIndex(partial);
			if (code >= 0) {
				if (getStartCode(target) != code) return false;
			} else {
				// Characters that are neither syllables nor initial jamo compare
				// case-insensitively.
				if (Character.toLowerCase(partial) != Character.toLowerCase(target)) return false;
			}

		}

		return true;
	}

	public static int getStartCode(char ch) {
		// E.g. 한 is 0xD55C, offset 10588: 10588/588 = 18 (ㅎ), remainder 4 gives medial 0 (ㅏ) and
		// final 4 (ㄴ).
		return (ch - BEGIN) / (21 * 28);
	}

	private static int getMiddleCode(char ch) {
		return ((ch - BEGIN) % (21 * 28)) / 28;
	}

	private static int getEndCode(char ch) {
		return (ch - BEGIN) % 28;
	}

	public static char startCodeToChar(int code) {
		return START_CODES[code];
	}

	public static boolean isHangul(char ch) {
		return BEGIN <= ch && ch <= END;
	}
}
