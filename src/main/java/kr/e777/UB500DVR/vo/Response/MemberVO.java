/*
 * Pairs a name string with a MembervalueVO; both are null until set and neither is checked.
 */
package kr.e777.UB500DVR.vo.Response;

public class MemberVO {
    private String name;
    private MembervalueVO value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MembervalueVO getValue() {
        return value;
    }

    public void setValue(MembervalueVO value) {
        this.value = value;
    }
}
