/*
 * Wraps a single DataVO one level below ValueVO in the nested response holders.
 */
package kr.e777.UB500DVR.vo.Response;

public class ArrayVO {
    private DataVO data;

    public DataVO getData() {
        return data;
    }

    public void setData(DataVO data) {
        this.data = data;
    }
}
