// Stand-in for an XML-escaping helper (no registry here serves that library).
package org.c.b;

/** XML escaping. */
public class c_2 {
  /** Escapes text for XML; null stays null. */
  public static String a(String text) {
    if (text == null) {
      return null;
    }
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;");
  }
}
