/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package at.jku.designspace.sdk.clientservice;

public class AbstractMonitoringTask {
}
