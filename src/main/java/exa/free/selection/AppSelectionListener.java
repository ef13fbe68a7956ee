/*
 * Callback interface tracking which apps are selected, keyed by package name.
 */
package exa.free.selection;

public interface AppSelectionListener {
    void select(String packageName);

    void deselect(String packageName);

    boolean isSelected(String packageName);
}
