package com.galrato.yiweibo.util;

/**
 * 管理JSON结构类型
 */
enum JsonScope {

	/**
	 * An array with no elements requires no separators or newlines before it is closed.
	 */
	EMPTY_ARRAY,
	/**
	 * NONEMPTY_ARRAY: an array already holding an element, so the next one needs a separator.
	 */
	NONEMPTY_ARRAY,
	EMPTY_OBJECT,
	DANGLING_NAME,
	NONEMPTY_OBJECT,
	EMPTY_DOCUMENT,
	NONEMPTY_DOCUMENT,
	CLOSED;

}
