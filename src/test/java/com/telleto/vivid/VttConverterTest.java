/*
 * Checks SRT to WebVTT conversion: a WEBVTT header is added, cue numbers and extra blank lines are
 * dropped, and commas in timings become dots while commas in text stay.
 */
package com.telleto.vivid;

import static org.junit.Assert.assertEquals;

import java.io.*;
import org.junit.Test;

public class VttConverterTest {
  @Test
  public void srtBecomesVtt() throws Exception {
    String srt = "\n1\n00:00:01,000 --> 00:00:02,500\nHello, you\n\n\n2\n00:00:03,000 --> 00:00:04,250\nBye\n";
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    VttConverter.convertToVtt(new ByteArrayInputStream(srt.getBytes("UTF-8")), out);
    assertEquals("WEBVTT\n\n00:00:01.000 --> 00:00:02.500\nHello, you\n\n"
        + "00:00:03.000 --> 00:00:04.250\nBye\n", out.toString("UTF-8"));
  }
}
