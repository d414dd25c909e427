/*
 * Checked exception thrown by ArgParser.getValue for missing or blank arguments.
 */
package com.renrolio.phl.cli.args;

public class ArgumentException extends Exception {
    public ArgumentException(String key) {
        super(key);
    }
}
