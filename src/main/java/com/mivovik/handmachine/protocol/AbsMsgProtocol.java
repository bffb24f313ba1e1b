package com.mivovik.handmachine.protocol;

/**
 * 数据传输协议基类协议以byte流为基础，最终会在存储到缓冲区时转换成byte
 * 
 */
public abstract class AbsMsgProtocol {
	

}
