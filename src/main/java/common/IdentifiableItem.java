/*
 * Declares one key accessor, which the code using these items compares across them.
 */
package common;

/**
 * An item that can tell whether another item stands for the same thing.
 */
public interface IdentifiableItem {
    Object getIsSameCheckKey();
}
