// Stand-in for Sina's Weibo SDK: the exception a Weibo authorisation can end with.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
}
