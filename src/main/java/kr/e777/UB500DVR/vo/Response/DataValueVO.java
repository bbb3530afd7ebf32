/*
 * One entry of the DataVO list, carrying a single StructVO reference.
 */
package kr.e777.UB500DVR.vo.Response;

public class DataValueVO {
    private StructVO struct;

    public StructVO getStruct() {
        return struct;
    }

    public void setStruct(StructVO struct) {
        this.struct = struct;
    }
}
