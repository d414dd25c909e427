/*
 * Runs the starter once with each help spelling, each in its own folder under base. Each run must
 * exit with 0 and print every listed option line.
 */
package com.renrolio.apps.Photux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HelpJobTest {

    @TempDir
    File base;

    @Test
    void helpPrintsTheOptionListAndEndsWithZero() throws Exception {
        for (String option : new String[] {"--help", "-h"}) {
            StarterProcess starter = new StarterProcess(new File(base, option), option);
            assertEquals(0, starter.waitFor(60));
            String out = starter.output();
            for (String line : new String[] {"-h, --help", "-p, --path", "-d, --debug", "-f, --firewall",
                    "--drop", "--image", "--directory", "--product"}) {
                assertTrue(out.contains(line), line + " missing in:\n" + out);
            }
        }
    }
}
