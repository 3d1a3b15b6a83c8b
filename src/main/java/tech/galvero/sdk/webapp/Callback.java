/*
 * Single-method callback that receives a string, such as a finished page URL.
 */
package tech.galvero.sdk.webapp;

public interface Callback {
    void execute(String value);
}
