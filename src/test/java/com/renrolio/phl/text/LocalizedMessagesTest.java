package com.renrolio.phl.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Bundle: LocalizedMessagesTest.properties beside this class. */
class LocalizedMessagesTest {

    private final LocalizedMessages messages = new LocalizedMessages(LocalizedMessagesTest.class);

    @Test
    void citationsAreFollowedAndACycleEndsAsTheKey() {
        assertEquals("Install Photux in C:/PHOTUX", messages.getMessage("cited", "C:/PHOTUX"));
        assertEquals("Install Photux in C:/PHOTUX", messages.getMessage("citedTwice", "C:/PHOTUX"));
        assertEquals("{loop.a}", messages.getMessage("loop.a"));
        assertEquals("{absent}", messages.getMessage("absent"));
    }
}
