/*
 * Holds one ValueVO; ParamsVO points here, and this points on toward the array.
 */
package kr.e777.UB500DVR.vo.Response;

public class ParamVO {
    private ValueVO value;

    public ValueVO getValue() {
        return value;
    }

    public void setValue(ValueVO value) {
        this.value = value;
    }
}
