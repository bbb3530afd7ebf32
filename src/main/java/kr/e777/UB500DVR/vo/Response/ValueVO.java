/*
 * Holds one ArrayVO, the step between ParamVO and the data list.
 */
package kr.e777.UB500DVR.vo.Response;

public class ValueVO {
    private ArrayVO array;

    public ArrayVO getArray() {
        return array;
    }

    public void setArray(ArrayVO array) {
        this.array = array;
    }
}
