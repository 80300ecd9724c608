package com.st.microxplorer.plugins.ip.mdma;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Runs test steps on the event thread, as clicks run, and finds the components they use. */
public final class Ui {

    /** What a task queued on the event thread threw. */
    private static volatile Throwable queuedFailure;

    static {
        Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> queuedFailure = failure);
    }

    public interface Step {
        void run() throws Exception;
    }

    /** Runs the step, then what it queued; rethrows what either threw (a dialog throws HeadlessException here). */
    public static void run(Step step) throws Exception {
        Throwable[] failure = new Throwable[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                step.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        SwingUtilities.invokeAndWait(() -> { });
        if (failure[0] == null) {
            failure[0] = queuedFailure;
        }
        queuedFailure = null;
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        }
        if (failure[0] != null) {
            throw (Exception) failure[0];
        }
    }

    public static <T> T find(Component root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The button with that text or tooltip. */
    public static AbstractButton button(Component root, String text) {
        if (root instanceof AbstractButton
                && (text.equals(((AbstractButton) root).getText()) || text.equals(((AbstractButton) root).getToolTipText()))) {
            return (AbstractButton) root;
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                AbstractButton found = button(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
