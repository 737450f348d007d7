package com.galrato.yiweibo.util;

/**
 * 定义JSON支持的类型
1.一个对象以{开始，}结束。每个成员(key-value对)是用一个逗号分开
2.一个数组以[开始，]结束。数组元素间用逗号相隔
3.一个成员由“name”，”:”,value构成。
4.value项必须是TRUE or FALSE or NULL ，Object, Array,Number or String中的一种
 */
public enum JsonToken {

    BEGIN_ARRAY,

    END_ARRAY,

    BEGIN_OBJECT,

    END_OBJECT,
    /**
     * 属性的名称,如：一个对象中的key。
     */
    NAME,
    /**
     * 字符串值
     */
    STRING,

    NUMBER,

    BOOLEAN,

    NULL,

    /**
     * END_DOCUMENT: no further tokens follow the top-level value.
     */
    END_DOCUMENT

}
