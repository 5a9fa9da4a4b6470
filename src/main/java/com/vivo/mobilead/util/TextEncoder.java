/*
 * Form-style encoding through URLEncoder; for example, a space becomes '+' and '&' becomes '%26'.
 */
package com.vivo.mobilead.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class TextEncoder {

  /**
   * 以UTF-8做百分号编码，空文本原样返回
   */
  public static String encode(String text) {
    if (text == null || text.isEmpty()) {
      return text;
    }
    return URLEncoder.encode(text, StandardCharsets.UTF_8);
  }
}
