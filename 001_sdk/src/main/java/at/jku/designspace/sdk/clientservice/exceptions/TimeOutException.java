/*
 * Checked exception carrying only a message; createServerRequest declares it among its failures.
 */
package at.jku.designspace.sdk.clientservice.exceptions;

public class TimeOutException extends Exception{

    public TimeOutException(String msg){
        super(msg);
    }
}
