/*
 * Callback type with a single no-argument, no-result run method.
 */
package app.catalog;

public interface Task2 {void run();}
