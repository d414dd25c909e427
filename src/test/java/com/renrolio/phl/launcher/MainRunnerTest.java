/*
 * Checks that MainRunner.runMain loads a class by name through the given loader and passes the
 * array to its public static main unchanged, empty string included, and throws LinkageError when
 * that method is missing.
 */
package com.renrolio.phl.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class MainRunnerTest {

    public static class Editor {
        /**
         * Static, as main is static; read right after runMain returns.
         */
        static String[] received;

        public static void main(String[] args) {
            received = args;
        }
    }

    public static class NoMain {
        /**
         * An instance main does not count; Object below has no main at all, and both must give
         * LinkageError.
         */
        public void main(String[] args) {
        }
    }

    @Test
    void mainGetsTheArgumentsUnchanged() {
        String[] args = {"--path", "/data/PHOTUX", "--starter-sync-main", "no update", ""};
        MainRunner.runMain(Editor.class.getName(), args, getClass().getClassLoader());
        assertArrayEquals(new String[] {"--path", "/data/PHOTUX", "--starter-sync-main", "no update", ""}, Editor.received);
    }

    @Test
    void aClassWithoutPublicStaticMainIsALinkageError() {
        ClassLoader loader = getClass().getClassLoader();
        assertThrows(LinkageError.class, () -> MainRunner.runMain(NoMain.class.getName(), new String[0], loader));
        assertThrows(LinkageError.class, () -> MainRunner.runMain(Object.class.getName(), new String[0], loader));
    }
}
