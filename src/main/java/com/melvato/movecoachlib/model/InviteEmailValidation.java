package com.melvato.movecoachlib.model;

/**
 * The rules an invited e-mail address must meet (GET invite/validations).
 */
public class InviteEmailValidation {

    /** A regular expression the whole address must match, and the message when it does not. */
    public String pattern;
    public String message;
}
