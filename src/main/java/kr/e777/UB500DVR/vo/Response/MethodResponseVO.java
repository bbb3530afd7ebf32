/*
 * Second level of the response nesting, between ResponseVO and ParamsVO, holding one ParamsVO.
 */
package kr.e777.UB500DVR.vo.Response;

public class MethodResponseVO {
    private ParamsVO params;

    public ParamsVO getParams() {
        return params;
    }

    public void setParams(ParamsVO params) {
        this.params = params;
    }
}
