package com.st.microxplorer.plugins.ip.mdma;

import java.awt.Component;
import java.awt.Container;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Runs test steps on the event thread, as clicks run, and finds the components they use. */
public final class Ui {

    /** What a task queued on the event thread threw. */
    private static volatile Throwable queuedFailure;

    static {
        // Exceptions thrown by tasks queued on the event thread land here, so run can rethrow
        // them. This replaces the JVM-wide default handler as soon as Ui is loaded.
        Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> queuedFailure = failure);
    }

    public interface Step {
        void run() throws Exception;
    }

    /** Runs the step, then what it queued; rethrows what either threw (a dialog throws HeadlessException here). */
    public static void run(Step step) throws Exception {
        // Array so the lambda can store the failure.
        Throwable[] failure = new Throwable[1];
        // Catching inside keeps the original exception type; otherwise invokeAndWait would wrap it
        // in InvocationTargetException, and assertThrows(HeadlessException) would miss it.
        SwingUtilities.invokeAndWait(() -> {
            try {
                step.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        // An empty task lets events the step queued run first, so their failures are recorded.
        // Tasks those events queue in turn are not waited for.
        SwingUtilities.invokeAndWait(() -> { });
        // The step's own failure wins; a queued failure is then dropped.
        if (failure[0] == null) {
            failure[0] = queuedFailure;
        }
        // Cleared so a failure can't surface in the next run.
        queuedFailure = null;
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        }
        if (failure[0] != null) {
            throw (Exception) failure[0];
        }
    }

    public static <T> T find(Component root, Class<T> type) {
        return find(root, type, component -> true);
    }

    /** The first component of that type, in the tree from root, that is wanted. */
    public static <T> T find(Component root, Class<T> type, Predicate<T> wanted) {
        // Depth-first: the root is tested before its children, and the first match in that order
        // is returned.
        if (type.isInstance(root) && wanted.test(type.cast(root))) {
            return type.cast(root);
        }
        for (Component child : root instanceof Container ? ((Container) root).getComponents() : new Component[0]) {
            T found = find(child, type, wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The button with that text or tooltip. */
    public static AbstractButton button(Component root, String text) {
        // Matching on the tooltip finds icon-only buttons; when several match, the first in tree
        // order is returned.
        return find(root, AbstractButton.class, button -> text.equals(button.getText()) || text.equals(button.getToolTipText()));
    }
}
