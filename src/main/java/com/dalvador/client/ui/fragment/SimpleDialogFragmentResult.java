/*
 * Result codes 0, 1 and 2, which SimpleDialogFragment reports for its positive, negative and
 * neutral buttons, and which receivers compare as plain ints through getValue.
 */
package com.dalvador.client.ui.fragment;

public enum SimpleDialogFragmentResult
{
    POSITIVE(0),
    NEGATIVE(1),
    NEUTRAL(2);

    private final int myValue;

    private SimpleDialogFragmentResult(final int value)
    {
        myValue = value;
    }

    public int getValue()
    {
        return myValue;
    }
};
