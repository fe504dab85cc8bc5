/*
 * Stand-in for the Emojione library, which no registry serves. It hands on to emoji-java, which
 * turns the same :shortnames: into emoji.
 */
package com.emojione;

import com.vdurmont.emoji.EmojiParser;

public class Emojione {

  public static String shortnameToUnicode(String input, boolean unicodeAlt) {
    return EmojiParser.parseToUnicode(input);
  }
}
