package com.lorrirex.common.log;

/**
 * Logging entry points, one group per level: v, d, i, w, e and wtf, the last mapped to level F by
 * AbstractLogger. Each level has four overloads. Object messages are converted with
 * String.valueOf, so a null message object becomes "null". Overloads with a Throwable append a
 * newline and the full stack trace to the message; a null Throwable leaves the message unchanged.
 * Whether a call reaches logcat, a file or both, and which levels and tags are kept, is decided by
 * the implementation, not by this interface.
 */
public interface ILogger {

	/**
	 * 输出日志信息(级别: Verbose)
	 * 
	 * @param tag
	 *            标签
	 * @param msg
	 *            日志信息
	 */
	public void v(String tag, String msg);

	/**
	 * 输出日志信息(级别: Verbose)
	 * 
	 * @param tag
	 *            标签
	 * @param msg
	 *            日志信息
	 */
	public void v(String tag, Object msg);

	/**
	 * 输出日志信息(级别: Verbose)
	 * 
	 * @param tag
	 *            标签
	 * @param msg
	 *            日志信息
	 * @param tr
	 *            异常对象
	 */
	public void v(String tag, String msg, Throwable tr);

	/**
	 * 输出日志信息(级别: Verbose)
	 * 
	 * @param tag
	 *            标签
	 * @param msg
	 *            日志信息
	 * @param tr
	 *            异常对象
	 */
	public void v(String tag, Object msg, Throwable tr);

	/**
	 * 输出日志信息(级别: Debug)
	 * 
	 * @param tag
	 *            标签
	 * @param msg
	 *            日志信息
	 */
	public void d(String tag, String msg);

	/**
	 * 输出日志信息(级别: Debug)
	 * 
	 * @param tag
	 *            标签
	 * @param msg
	 *            日志信息
	 */
	public void d(String tag, Object msg);

	/**
	 * 输出日志信息(级别: Debug)
	 * 
	 * @param tag
	 *            标签
	 * @param msg
	 *            日志信息
	 * @param tr
	 *            异常对象
	 */
	public void d(String tag, String msg, Throwable tr);

	/**
	 * 输出日志信息(级别: Debug)
	 * 
	 * @param tag
	 *            标签
	 * @param msg
	 *            日志信息
	 * @param tr
	 *            异常对象
	 */
	public void d(String tag, Object msg, Throwable tr);

	/**
	 * 输出日志信息(级别: Information)
	 * 
	 * @param tag
	 *            标签
	 * @param msg
	 *            日志信息
	 */
	public void i(String tag, String msg);

	/**
	 * 输出日志信息(级别: Information)
	 * 
	 * @param tag
	 *            标签
	 * @param msg
	 *            日志信息
	 */
	public void i(String tag, Object msg);

	/**
	 * 输出日志信息(级别: Information)
	 * 
	 * @param tag
	 *            标签
	 * @param msg
	 *            日志信息
	 * @param tr
	 *            异常对象
	 */
	public void i(String tag, String msg, Throwable tr);

	/**
	 * 输出日志信息(级别: Information)
	 * 
	 * @param tag
	 *            标签
	 * @param msg
	 *            日志信息
	 * @param tr
	 *            异常对象
	 */
	public void i(String tag, Object msg, Throwable tr);

	/**
	 * 输出日志信息(级别: Warning)
	 * 
	 * @param tag
	 *            标签
	 * @param msg
	 *            日志信息
	 */
	public void w(String tag, String msg);

	/**
	 * 输出日志信息(级别: Warning)
	 * 
	 * @param tag
	 *            标签
	 * @param msg
	 *            日志信息
	 */
	public void w(String tag, Object msg);

	/**
	 * 输出日志信息(级别: Warning)
	 * 
	 * @param tag
	 *            标签
	 * @param msg
	 *            日志信息
	 * @param tr
	 *            异常对象
	 */
	public void w(String tag, String msg, Throwable tr);

	/**
	 * 输出日志信息(级别: Warning)
	 * 
	 * @param tag
	 *            标签
	 * @param msg
	 *            日志信息
	 * @param tr
	 *            异常对象
	 */
	public void w(String tag, Object msg, Throwable tr);

	/**
	 * 输出日志信息(级别: Error)
	 * 
	 * @param tag
	 *            标签
	 * @param msg
	 *            日志信息
	 */
	public void e(String tag, String msg);

	/**
	 * 输出日志信息(级别: Error)
	 * 
	 * @param tag
	 *            标签
	 * @param msg
	 *            日志信息
	 */
	public void e(String tag, Object msg);

	/**
	 * 输出日志信息(级别: Error)
	 * 
	 * @param tag
	 *            标签
	 * @param msg
	 *            日志信息
	 * @param tr
	 *            异常对象
	 */
	public void e(String tag, String msg, Throwable tr);

	/**
	 * 输出日志信息(级别: Error)
	 * 
	 * @param tag
	 *            标签
	 * @param msg
	 *            日志信息
	 * @param tr
	 *            异常对象
	 */
	public void e(String tag, Object msg, Throwable tr);

	/**
	 * 输出日志信息(级别: Fatal)
	 * 
	 * @param tag
	 *            标签
	 * @param msg
	 *            日志信息
	 */
	public void wtf(String tag, String msg);

	/**
	 * 输出日志信息(级别: Fatal)
	 * 
	 * @param tag
	 *            标签
	 * @param msg
	 *            日志信息
	 */
	public void wtf(String tag, Object msg);

	/**
	 * 输出日志信息(级别: Fatal)
	 * 
	 * @param tag
	 *            标签
	 * @param msg
	 *            日志信息
	 * @param tr
	 *            异常对象
	 */
	public void wtf(String tag, String msg, Throwable tr);

	/**
	 * 输出日志信息(级别: Fatal)
	 * 
	 * @param tag
	 *            标签
	 * @param msg
	 *            日志信息
	 * @param tr
	 *            异常对象
	 */
	public void wtf(String tag, Object msg, Throwable tr);
}
