/*
 * Holds the list of DataValueVO entries; the setter keeps the list reference it is given and the
 * getter returns that same reference.
 */
package kr.e777.UB500DVR.vo.Response;

import java.util.ArrayList;

public class DataVO {
    private ArrayList<DataValueVO> value;

    public ArrayList<DataValueVO> getValue() {
        return value;
    }

    public void setValue(ArrayList<DataValueVO> value) {
        this.value = value;
    }
}
