/*
 * Mutable holder that RequestDataUtil fills in place for each request.
 */
package com.rensavan.joke.data;

/**
 * 一次请求的结果：status 为 1 表示成功，msg 为服务器的提示，obj 为返回的数据
 */
public class ResponseMessage {
	public int status;
	public String msg;
	public Object obj;
}
