package kd.bos.exception;

/** Stand-in for the host platform: a business rule failure whose message is meant for the user. */
public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
