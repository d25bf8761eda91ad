/*
 * Checked exception that only passes a message string to its superclass.
 */
package com.sydelix.lcm.naming;

public class InvalidNameException extends Exception {
    public InvalidNameException(String msg){
        super(msg);
    }
}
