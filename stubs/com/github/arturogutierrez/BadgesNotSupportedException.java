// Stand-in for the launcher badge library's exception (outside code that no registry serves).
package com.github.arturogutierrez;

public class BadgesNotSupportedException extends Exception {
    public BadgesNotSupportedException(String message) {
        super(message);
    }
}
