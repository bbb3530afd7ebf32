/*
 * Holds a single ParamVO, not a list, between MethodResponseVO and ParamVO.
 */
package kr.e777.UB500DVR.vo.Response;

public class ParamsVO {
    private ParamVO param;

    public ParamVO getParam() {
        return param;
    }

    public void setParam(ParamVO param) {
        this.param = param;
    }
}
