package com.ralvenex.itw.commonlib.protocol.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The frame rules of the game connection. */
public class CommandCodecTest {
    @Test
    public void framesKeepEmptyFieldsAndFramesWithoutFieldsHaveNoSeparator() {
        String frame = CommandCodec.frame(2004, "", "note");
        assertEquals("2004\u001f\u0001note", frame);
        assertEquals(2004, CommandCodec.decodeId(frame));
        assertArrayEquals(new String[] {"", "note"}, CommandCodec.fields(frame));

        assertEquals("1013", CommandCodec.frame(1013));
        assertEquals(1013, CommandCodec.decodeId("1013"));
        assertEquals(0, CommandCodec.fields("1013").length);
        assertEquals(-1, CommandCodec.decodeId("hello\u001f1"));
    }
}
