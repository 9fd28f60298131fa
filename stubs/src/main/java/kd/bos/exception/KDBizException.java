// Stand-in for the platform class kd.bos.exception.KDBizException.
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(ErrorCode errorCode) {
        super(errorCode);
    }
}
