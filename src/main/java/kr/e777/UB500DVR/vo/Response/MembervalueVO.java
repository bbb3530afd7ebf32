package kr.e777.UB500DVR.vo.Response;

/**
 * The value node of the response tree that MemberVO pairs with a name.
 */
public class MembervalueVO {
}
