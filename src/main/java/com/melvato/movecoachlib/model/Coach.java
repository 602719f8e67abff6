package com.melvato.movecoachlib.model;

/**
 * The user's coach (GET coach).
 */
public class Coach {
}
