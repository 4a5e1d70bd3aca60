/*
 * Unchecked exception with only the implicit no-argument constructor, hence no message.
 */
package error;

public class ApiException extends RuntimeException{
}
