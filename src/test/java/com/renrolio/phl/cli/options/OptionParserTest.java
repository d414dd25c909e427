/*
 * Checks how OptionParser reads a value for an option from its list of value flags: after ":",
 * after "=" or as the next argument. Options outside that list are plain switches, and a missing,
 * blank or absent value throws ArgumentException.
 */
package com.renrolio.phl.cli.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrolio.phl.cli.args.ArgumentException;

import org.junit.jupiter.api.Test;

/** The starter's options, parsed with the value flags it names. */
class OptionParserTest {

    private static OptionParser parse(String... args) {
        // Comma-separated options that take a value; any other dash argument, such as -d, is a
        // switch.
        return new OptionParser(args, "-p,--path,-f,--firewall,--drop,--image,--directory,--product");
    }

    @Test
    void valuesFollowColonEqualsOrTheNextArgument() throws Exception {
        // "--image=a=b.jpg" splits at the first "=" only; the URL after -f is its value and not an
        // option; of the two --drop values the first is returned.
        OptionParser argv = parse("-p:/data/PHOTUX", "--image=a=b.jpg", "-f", "http://127.0.0.1:8080", "-d",
                "--drop", "one.jpg", "--drop", "two.jpg");
        assertEquals("/data/PHOTUX", argv.getValue("-p"));
        assertEquals("a=b.jpg", argv.getValue("--image"));
        assertEquals("http://127.0.0.1:8080", argv.getValue("-f"));
        assertTrue(argv.hasOption("-d"));
        assertFalse(argv.hasOption("http://127.0.0.1:8080"));
        assertEquals("one.jpg", argv.getValue("--drop"));
    }

    @Test
    void missingBlankOrTrailingValuesThrow() {
        // "--product=  " has only blanks, -d is not a value flag, and --path is last with nothing
        // after it, so each getValue throws while hasOption still finds --path.
        OptionParser argv = parse("--product=  ", "-d", "--path");
        assertThrows(ArgumentException.class, () -> argv.getValue("--firewall"));
        assertThrows(ArgumentException.class, () -> argv.getValue("--product"));
        assertThrows(ArgumentException.class, () -> argv.getValue("-d"));
        assertTrue(argv.hasOption("--path"));
        assertThrows(ArgumentException.class, () -> argv.getValue("--path"));
    }
}
