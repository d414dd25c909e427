package com.renrolio.phl.config;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

public class PropertyFiles {

    /**
     * Loads properties text, in the format of Properties.load, into the given Properties.
     */
    public static void loadInto(String text, Properties into) throws IOException {
        into.load(new StringReader(text));
    }
}
