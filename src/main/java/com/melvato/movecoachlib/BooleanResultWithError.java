/*
 * Holds a boolean result and an error message in two public fields.
 */
package com.melvato.movecoachlib;

public class BooleanResultWithError {

    public boolean result;

    public String errorMessage;
}
