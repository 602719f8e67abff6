package com.melvato.movecoachlib.model;

/**
 * The rules an invited e-mail address must meet (GET invite/validations).
 */
public class InviteEmailValidation {
}
