package svc.common.tools;

public final class XMLEncoder {
  
  private XMLEncoder() {
  }
  
  /**
   * Null comes back as null. The characters &, < and > are always escaped, and quotes are escaped
   * only when escapeQuotes is true. For example, a"b with true becomes a&quot;b.
   */
  public static String xmlEncode(String input, boolean escapeQuotes) {
    if (input == null) {
      return input;
    }
    int len = input.length();
    // The 50 spare characters leave room for a few entities before the buffer grows.
    StringBuffer output = new StringBuffer(len + 50);
    char ch;
    if (escapeQuotes) {
      for (int i = 0; i < len; i++) {
        ch = input.charAt(i);
        if (ch == '\"') {
          output.append("&quot;");
        } else if (ch == '\'') {
          output.append("&#039;");
        } else if (ch == '&') {
          output.append("&amp;");
        } else if (ch == '<') {
          output.append("&lt;");
        } else if (ch == '>') {
          output.append("&gt;");
        } else
          output.append(ch);
      }
    } else {
      for (int i = 0; i < len; i++) {
        ch = input.charAt(i);
        if (ch == '&') {
          output.append("&amp;");
        } else if (ch == '<') {
          output.append("&lt;");
        } else if (ch == '>') {
          output.append("&gt;");
        } else
          output.append(ch);
      }
    }
    return output.toString();
  }
  
  /***************************************************************************
   * utf2ascii remplace les caractères à partir de 177 par une séquence
   * \\uXXXX; en hexadécimal.
   **************************************************************************/
  
  public static String utf2ascii(String s) {
    StringBuffer buf = new StringBuffer(s);
    StringBuffer workBuffer = new StringBuffer();
    for (int i = 0; i < buf.length(); i++) {
      char ch = buf.charAt(i);
      
      if (ch < 177) {
        workBuffer.append(ch);
        
      } else {
        String newStr = Integer.toHexString(ch);
        
        workBuffer.append("\\u");
        
        for (int k = newStr.length(); k < 4; k++)
          workBuffer.append('0');
        workBuffer.append(newStr);
        workBuffer.append(";");
      }
    }
    return workBuffer.toString();
  }
  
  /***************************************************************************
   * utf2html retourne une chaine compatible HTML : les caractères spéciaux
   * sont échappés et ceux à partir de 160 sont remplacés par leur valeur
   * décimale Unicode (&#NNN;).
   **************************************************************************/
  
  public static String utf2html(String s) {
    // The single quote is not escaped. A newline becomes the escaped text &lt;br/&gt;, not a tag.
    StringBuffer buf = new StringBuffer(s);
    StringBuffer workBuffer = new StringBuffer();
    for (int i = 0; i < buf.length(); i++) {
      char ch = buf.charAt(i);
      
      if (ch == '\"')
        workBuffer.append("&quot;");
      else if (ch == '&')
        workBuffer.append("&amp;");
      else if (ch == '<')
        workBuffer.append("&lt;");
      else if (ch == '>')
        workBuffer.append("&gt;");
      else if (ch == '\n')
        workBuffer.append("&lt;br/&gt;");
      else {
        // A character outside the basic plane is read from its two halves and written as one
        // reference. For example, é (233) becomes "&#233;".
        int unicode = buf.codePointAt(i);
        if (unicode < 0xA0)
          workBuffer.append(ch);
        else {
          workBuffer.append("&#");
          workBuffer.append(Integer.toString(unicode));
          workBuffer.append(';');
          i += Character.charCount(unicode) - 1;
        }
      }
    }
    return workBuffer.toString();
  }
  
}
