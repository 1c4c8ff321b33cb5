package svc.clients;

import java.io.IOException;
import java.io.OutputStream;

import sun.misc.BASE64Encoder;

public class NoCarriageReturnBase64Encoder extends BASE64Encoder {
  protected void encodeLineSuffix(OutputStream aStream) throws IOException {
    aStream.write(new String("\n").getBytes());

  }
}
