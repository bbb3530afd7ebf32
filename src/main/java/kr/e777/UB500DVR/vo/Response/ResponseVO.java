/*
 * Root of the response holders: a ResponseVO leads through methodResponse, params, param, value,
 * array and data to a list of struct-bearing entries.
 */
package kr.e777.UB500DVR.vo.Response;

public class ResponseVO {
    private MethodResponseVO methodResponse;

    public MethodResponseVO getMethodResponse() {
        return methodResponse;
    }

    public void setMethodResponse(MethodResponseVO methodResponse) {
        this.methodResponse = methodResponse;
    }
}
