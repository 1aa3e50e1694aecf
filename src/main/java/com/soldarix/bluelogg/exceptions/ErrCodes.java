/*
 * Three string constants labelled as error codes for null context, view and string.
 */
package com.soldarix.bluelogg.exceptions;

public class ErrCodes {

    public static final String CONTEXT_NULL  ="ERR 1";
    public static final String VIEW_NULL     ="ERR 2";
    public static final String STRING_NULL   ="ERR 3";
}
