/*
 * Checked exception carrying only a message; createServerRequest declares it among its failures.
 */
package at.jku.designspace.sdk.clientservice.exceptions;

public class NotFoundException extends Exception{

    public NotFoundException(String msg){
        super(msg);
    }
}
