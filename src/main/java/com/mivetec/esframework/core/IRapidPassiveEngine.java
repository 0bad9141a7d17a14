package com.mivetec.esframework.core;

import android.content.Context;

import com.mivetec.esframework.common.AgileIPE;
import com.mivetec.esframework.common.LogonResponse;

/**
 * Heartbeat span and response wait are whole seconds, unlike the millisecond Consts.OVERTIME. Each
 * feature area is reached through its own getter. In the sendMessage overload with a
 * ResultHandler, state is the caller's own value and comes back to onResult. dotNetCompatible
 * selects a mode that works with .NET servers.
 */
public interface IRapidPassiveEngine {

	/**
	 * 获取服务器地址
	 * @return
	 */
	AgileIPE getServerAddress();

	/**
	 * 网络连接是否成功
	 * @return
	 */
	boolean connected();
	
	/**
	 * 通道是否繁忙
	 * @return
	 */
    boolean channelIsBusy();

	/**
	 * 获取系统令牌
	 * 
	 * @return
	 */
	String getSystemToken();

	/**
	 * 设置系统令牌
	 * 
	 * @param value
	 */
	void setSystemToken(String value);

	/**
	 * 获取用户当前的标识
	 * 
	 * @return
	 */
	String getCurrentUserID();

	/** 
	 * 获取心跳的间隔（秒）
	 * @return
	 */
	int getHeartBeatSpanInSecs();

	/**
	 * 设置心跳的间隔
	 * 
	 * @param value
	 */
	void setHeartBeatSpanInSecs(int value);

	/**
	 * 设置引擎事件响应器
	 * 
	 * @param engineEventListener
	 */
	void setEngineEventListener(EngineEventListener engineEventListener);

	/**
	 * 获取同步等待超时的秒数
	 * 
	 * @return
	 */
	int getWaitResponseTimeoutInSecs();

	/**
	 * 设置同步等待超时的秒数
	 * 
	 * @param value
	 */
	void setWaitResponseTimeoutInSecs(int value);

	/**
	 * 获取联系人接口
	 *
	 * @return
	 */
	IContactsOutter getContactsOutter();

	/**
	 * 获取基础功能接口
	 *
	 * @return
	 */
	IBasicOutter getBasicOutter();

	/**
	 * 获取自定义消息发送接口
	 *
	 * @return
	 */
	ICustomizeOutter getCustomizeOutter();

	/**
	 * 获取自定义消息处理器
	 *
	 * @return ICustomizeHandler
	 */
	ICustomizeHandler getCustomizeHandler();

	/**
	 * 获取文件传输接口
	 *
	 */
	IFileOutter getFileOutter();

	/**
	 * 获取动态组接口
	 * 
	 */
	IDynamicGroupOutter getDynamicGroupOutter();

	/**
	 * 获取好友接口
	 *
	 */
	IFriendsOutter getFriendsOutter();

	/**
	 * 获取组接口
	 *
	 */
	IGroupOutter getGroupOutter();

	/**
	 * Logs on with user ID and password at serverIP:port and returns the outcome as a
	 * LogonResponse. customizeHandler receives custom messages and queries, and context is an
	 * Android Context.
	 */
	LogonResponse initialize(String userID, String password, String serverIP, int port,
                                    ICustomizeHandler customizeHandler, Context context);

	/**
	 * 关闭连接
	 */
	void close();

	/**
	 * 发送消息给目前用户
	 *
	 * @param to     接受方ID
	 * @param type   数据的应用类型
	 * @param sent   发送的数据
	 * @param str 辅助信息
	 * @param timeoutInSecs 超时时间
	 * @param resultHandler 回调结果
	 * @param state  状态值
	 * @param dotNetCompatible 与dotNet端服务模式是否兼容
	 */
	void sendMessage(String to, int type, byte[] sent, String str, int timeoutInSecs, ResultHandler resultHandler, Object state,boolean dotNetCompatible);

	/**
	 * 发送消息给目前用户
	 *
	 * @param to     接受方ID
	 * @param type   数据的应用类型
	 * @param sent   发送的数据
	 * @param str 辅助信息
	 * @param dotNetCompatible 与dotNet端服务模式是否兼容
	 */
	void sendMessage(String to, int type, byte[] sent, String str, boolean dotNetCompatible);

	/**
	 * 发送消息给目前在线用户的指定操作系统端
	 *
	 * @param to     接受方ID
	 * @param type   数据的应用类型
	 * @param sent   发送的数据
	 * @param str 辅助信息
	 * @param targetType 目标客户端类型
	 */
	void sendMessage(String to, ClientType targetType, int type, byte[] sent, String str);

	/**
	 * 发送消息给目前用户
	 *
	 * @param to     接受方ID
	 * @param type   数据的应用类型
	 * @param sent   发送的数据
	 * @param str 辅助信息
	 * @param timeoutInSecs 超时时间
	 * @param dotNetCompatible 与dotNet端服务模式是否兼容
	 */
	void sendMessage(String to, int type, byte[] sent, String str, int timeoutInSecs, boolean dotNetCompatible);
}
