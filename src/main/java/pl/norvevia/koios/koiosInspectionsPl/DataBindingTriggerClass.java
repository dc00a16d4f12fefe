/*
 * Declares an empty class with no members or behaviour.
 */
package pl.norvevia.koios.koiosInspectionsPl;

public class DataBindingTriggerClass {}
