package com.telleto.vivid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public class VttConverter {

    enum ParseState {
        Number,
        TimeStamp,
        Text
    };

    /**
     * Reads numbered cues, in and out as UTF-8. Blank lines before a number are skipped, the number
     * line is dropped, commas in the next line become dots (00:00:01,500 becomes 00:00:01.500),
     * and text lines are copied through the blank line ending the cue.
     */
    public static void convertToVtt(InputStream srcStream, OutputStream dstStream) throws IOException {
        InputStreamReader inputStream = new InputStreamReader(srcStream, StandardCharsets.UTF_8);
        OutputStreamWriter outputStream = new OutputStreamWriter(dstStream, StandardCharsets.UTF_8);

        BufferedReader br = new BufferedReader(inputStream);

        ParseState state = ParseState.Number;

        outputStream.write("WEBVTT\n\n");

        String s;
        while((s = br.readLine()) != null) {
            switch(state) {
                case Number: {
                    if (s.trim().length() == 0) {
                        break;
                    }
                    state = ParseState.TimeStamp;
                    break;
                }
                case TimeStamp: {
                    s = s.replace(',','.');
                    outputStream.write(s + "\n");
                    state = ParseState.Text;
                    break;
                }
                case Text: {
                    outputStream.write(s + "\n");
                    // The blank line is written before returning to Number, keeping cues separated
                    // in the output.
                    if(s.length() == 0) {
                        state = ParseState.Number;
                    }
                }
            }
        }

        // Closing both closes the caller's srcStream and dstStream too.
        outputStream.close();
        inputStream.close();
    }
}
