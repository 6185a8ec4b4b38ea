/*
 * Maps a character typed in a non-ASCII keyboard layout to the ASCII character on the same
 * physical key, keeping its case. A concurrent map is checked first. When that map misses and is
 * empty, or on Linux, a fixed table of 33 pairs is used instead. That table is built once in a
 * nested holder class.
 */
package com.intellij.util.text.matching;

import com.intellij.openapi.util.SystemInfoRt;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public final class KeyboardLayoutUtil {
  private static final Map<Character, Character> ourLLtoASCII = new ConcurrentHashMap<>();

  @Nullable
  public static Character getAsciiForChar(char c) {
    final Character ascii = ourLLtoASCII.get(c);
    if (ascii != null) return ascii;
    // A non-empty map on other systems is treated as complete, so a miss there ends the lookup
    // without using the fixed table.
    if (!ourLLtoASCII.isEmpty() && !SystemInfoRt.isLinux) {
      return null;
    }
    final char lowerLetter = Character.toLowerCase(c);
    final Character lowerAscii = HardCoded.LL.get(lowerLetter);
    if (lowerAscii == null) {
      return null;
    }
    // For example, 'Й' lowers to 'й', which maps to 'q', and 'Q' is returned. 'Х' gives '['
    // because upper-casing leaves punctuation unchanged.
    return (lowerLetter == c) ? lowerAscii : Character.toUpperCase(lowerAscii);
  }

  /**
   * The JVM initializes a nested class only on first use, so the table is built the first time the
   * fixed-table fallback is reached.
   */
  private static class HardCoded {
    private static final Map<Character, Character> LL = new HashMap<>(33);

    static {
      // pairs of (layout character, ASCII character on the same key)
      final char[] ll = {
        'й','q' ,'ц','w' ,'у','e' ,'к','r' ,'е','t' ,'н','y' ,'г','u' ,'ш','i' ,'щ','o' ,'з','p' ,
        'х','[' ,'ъ',']' ,'ф','a' ,'ы','s' ,'в','d' ,'а','f' ,'п','g' ,'р','h' ,'о','j' ,'л','k' ,
        'д','l' ,'ж',';' ,'э','\'' ,'я','z' ,'ч','x' ,'с','c' ,'м','v' ,'и','b' ,'т','n' ,'ь','m' ,
        'б',',' ,'ю','.' ,'.','/'
      };
      int i = 0;
      // Each pass consumes two array entries, a layout character then its ASCII key, so the array
      // length must stay even or the second read overruns.
      while (i < ll.length) {
        LL.put(ll[i++], ll[i++]);
      }
    }
  }
}
