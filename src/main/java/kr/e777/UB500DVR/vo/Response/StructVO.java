package kr.e777.UB500DVR.vo.Response;

/**
 * The struct node of the response tree that DataValueVO wraps.
 */
public class StructVO {
}
