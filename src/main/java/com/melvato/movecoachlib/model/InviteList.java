package com.melvato.movecoachlib.model;

/**
 * The people who can be invited to a challenge.
 */
public class InviteList {
}
