package com.renrolio.testing;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Shows modal windows the way the program does (on a thread of its own) and works them as a
 * person would: reads what they say and presses their buttons. Robot methods reach the windows
 * of a starter running in another process on the same display.
 */
public class Dialogs {

    private static final ExecutorService shows = Executors.newCachedThreadPool();

    /** Starts show, which blocks while its modal window is open, and returns its result later. */
    public static <T> Future<T> show(Callable<T> show) {
        return shows.submit(show);
    }

    public static Future<Object> show(final Runnable show) {
        return show(new Callable<Object>() {
            public Object call() {
                show.run();
                return null;
            }
        });
    }

    /** Waits for a showing modal dialog opened after the others given, and returns it. */
    public static Dialog await(Window... before) throws InterruptedException {
        List<Window> old = Arrays.asList(before);
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof Dialog && ((Dialog) window).isModal() && window.isShowing()
                        && !old.contains(window)) {
                    Thread.sleep(200);
                    return (Dialog) window;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog shown");
    }

    /** All texts of the labels, text components and buttons in the container, one a line. */
    public static String text(Container container) {
        StringBuilder text = new StringBuilder();
        for (Component component : all(container, Component.class)) {
            if (component instanceof JLabel) text.append(((JLabel) component).getText()).append('\n');
            if (component instanceof JTextComponent) text.append(((JTextComponent) component).getText()).append('\n');
            if (component instanceof AbstractButton) text.append(((AbstractButton) component).getText()).append('\n');
        }
        return text.toString();
    }

    public static <T extends Component> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) found.add(type.cast(component));
            if (component instanceof Container) found.addAll(all((Container) component, type));
        }
        return found;
    }

    /** Presses the button whose label, trimmed, is text. */
    public static void press(Container container, String text) throws Exception {
        for (final AbstractButton button : all(container, AbstractButton.class)) {
            if (text.equals(button.getText().trim())) {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        button.doClick();
                    }
                });
                return;
            }
        }
        throw new AssertionError("no button '" + text + "' in:\n" + text(container));
    }

    /** Clicks the screen at x, y, as seen from the middle of the screen, and types the keys. */
    public static void clickAndType(int fromMiddleX, int fromMiddleY, int... keys) throws AWTException {
        Robot robot = new Robot();
        robot.setAutoDelay(50);
        java.awt.Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        robot.mouseMove(screen.width / 2 + fromMiddleX, screen.height / 2 + fromMiddleY);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        for (int key : keys) {
            robot.keyPress(key);
            robot.keyRelease(key);
        }
        robot.waitForIdle();
    }

    /** Presses the focused button of a notice shown in the middle of the screen. */
    public static void confirmNoticeInTheMiddle() throws AWTException {
        clickAndType(0, 0, KeyEvent.VK_SPACE);
    }
}
