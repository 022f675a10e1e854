/*
 * Cleans text from message files by stripping byte-order marks, attempting to repair text that was
 * decoded with the wrong charset, and replacing characters YAML cannot hold. The repair step
 * encodes the text as windows-1251, decodes the resulting bytes as UTF-8, and keeps the result
 * only if it decodes without error and scores lower on a fixed character-pattern count.
 */
package me.yourname.dragonbuff.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class TextSanitizer {
    private static final Charset WINDOWS_1251 = Charset.forName("windows-1251");

    private TextSanitizer() {
    }

    /**
     * Replaces each character outside the YAML printable set with a space, so the length is
     * unchanged. Checks run on single UTF-16 units, so a character stored as a surrogate pair
     * becomes two spaces.
     */
    public static String sanitizeYamlText(String value) {
        if (value == null || value.isEmpty()) return "";
        String normalized = normalizeText(value);
        StringBuilder sanitized = new StringBuilder(normalized.length());
        for (int i = 0; i < normalized.length(); i++) {
            char current = normalized.charAt(i);
            sanitized.append(isYamlPrintable(current) ? current : ' ');
        }
        return sanitized.toString();
    }

    public static String normalizeText(String value) {
        if (value == null || value.isEmpty()) return "";

        String withoutBom = value.replace("\uFEFF", "");
        String repaired = repairMojibake(withoutBom);
        // When repair is rejected, the text is returned with only the byte-order mark removed.
        return repaired == null ? withoutBom : repaired;
    }

    private static String repairMojibake(String value) {
        byte[] bytes = value.getBytes(WINDOWS_1251);
        // The loop runs only when encoding produced one byte per char. It then writes byte 0x98
        // back at every position that held U+0098.
        for (int i = 0; i < bytes.length && bytes.length == value.length(); i++) {
            if (value.charAt(i) == '\u0098') bytes[i] = (byte) 0x98;
        }
        String repaired = new String(bytes, StandardCharsets.UTF_8);
        // A replacement character means the bytes were not valid UTF-8, so the text was probably
        // not mis-decoded and is left as it is.
        if (repaired.contains("\uFFFD")) return null;

        int originalScore = mojibakeScore(value);
        int repairedScore = mojibakeScore(repaired);
        return repairedScore < originalScore ? repaired : null;
    }

    /**
     * Counts single characters from a fixed set plus four fixed two-character tokens. A lower
     * score means fewer of these patterns.
     */
    private static int mojibakeScore(String value) {
        int score = 0;
        String lowered = value.toLowerCase();
        for (int i = 0; i < lowered.length(); i++) {
            char current = lowered.charAt(i);
            if (current == '\u0440' || current == '\u0441' || current == '\u0452' || current == '\u0453' ||
                    current == '\u0454' || current == '\u045c' || current == '\u045e') {
                score++;
            }
        }
        score += count(lowered, "\u0432\u0452") + count(lowered, "\u0440 ") + count(lowered, "\u0441\u045a")
                + count(lowered, "\u0441\u201a");
        return score;
    }

    /**
     * Counts non-overlapping matches by jumping past each hit; for example, "aaaa" with token "aa"
     * gives 2.
     */
    private static int count(String value, String token) {
        int total = 0;
        int index = 0;
        while ((index = value.indexOf(token, index)) >= 0) {
            total++;
            index += token.length();
        }
        return total;
    }

    private static boolean isYamlPrintable(char ch) {
        return ch == '\t'
                || ch == '\n'
                || ch == '\r'
                || (ch >= 0x20 && ch <= 0x7E)
                || ch == 0x85
                || (ch >= 0xA0 && ch <= 0xD7FF)
                || (ch >= 0xE000 && ch <= 0xFFFD);
    }
}
