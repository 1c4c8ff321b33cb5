/*
 * Base64 encoder whose line suffix is one newline byte instead of the inherited line ending.
 */
package svc.common.tools;

import java.io.IOException;
import java.io.OutputStream;

import sun.misc.BASE64Encoder;

public class NoCarriageReturnBase64Encoder extends BASE64Encoder {

  protected void encodeLineSuffix(OutputStream aStream) throws IOException {
    aStream.write("\n".getBytes());
  }

}
