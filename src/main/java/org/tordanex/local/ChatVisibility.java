/*
 * Reports whether the text after a JID's last '@' is "newsletter", ignoring case; null gives
 * false.
 */
package org.tordanex.local;

final class ChatVisibility {
  static boolean isNewsChannel(String jid) {
    if (jid == null) return false;
    int separator = jid.lastIndexOf('@');
    return separator >= 0 && "newsletter".equalsIgnoreCase(jid.substring(separator + 1));
  }

  private ChatVisibility() {}
}
