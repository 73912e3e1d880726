package util;

import java.util.ArrayList;

/**
 * Turns a number into the names of the prompt files that speak it. Language 1 (English) composes
 * it from 0-20, the tens, "hundred", "thousand" and "million"; the other languages have one file
 * for each number below a hundred. The media node adds the language suffix to each name.
 */
public class NumberPlay {

	public static void convertNumberToFileNames(int number, byte languageId, ArrayList<String> fileList) {
		// A negative number adds nothing to the list.
		if (number == 0) {
			fileList.add("0");
			return;
		}
		// Millions and thousands recurse on their group. E.g. 1234 in English gives 1, thousand,
		// 2, hundred, 30, 4.
		if (number >= 1000000) {
			convertNumberToFileNames(number / 1000000, languageId, fileList);
			fileList.add("million");
			number %= 1000000;
		}
		if (number >= 1000) {
			convertNumberToFileNames(number / 1000, languageId, fileList);
			fileList.add("thousand");
			number %= 1000;
		}
		if (number >= 100) {
			fileList.add(String.valueOf(number / 100));
			fileList.add("hundred");
			number %= 100;
		}
		// Only English splits 21-99 into tens and units; exact tens and 1-20 stay one file.
		if (languageId == 1 && number > 20 && number % 10 != 0) {
			fileList.add(String.valueOf(number - number % 10));
			number %= 10;
		}
		if (number > 0) {
			fileList.add(String.valueOf(number));
		}
	}
}
