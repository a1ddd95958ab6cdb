/*
 * Abstract callbacks with zero to four typed arguments and no result; as non-static inner classes,
 * each needs an enclosing Action instance to be created.
 */
package com.lorrirex.common.core;

/**
 * 无返回值委托，最多可含四个参数
 *
 */
public class Action {
	public abstract class Void{
		public abstract void invoke();
	}
	
	public abstract class One<T>{
		public abstract void invoke(T t);
	}
	
	public abstract class Two<T1, T2>{
		public abstract void invoke(T1 t1, T2 t2);
	}
	
	public abstract class Three<T1, T2, T3>{
		public abstract void invoke(T1 t1, T2 t2, T3 t3);
	}
	
	public abstract class Four<T1, T2, T3, T4>{
		public abstract void invoke(T1 t1, T2 t2, T3 t3, T4 t4);
	}
}
