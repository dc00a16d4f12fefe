/*
 * Holds two fixed integer constants, _all and custom_resources.
 */
package com.github.gcacace.signaturepad;

public class BR
{
    public static final int _all = 0;
    public static final int custom_resources = 1;
}
