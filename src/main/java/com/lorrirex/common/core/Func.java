/*
 * Abstract callbacks with zero to four typed arguments that return a TResult; as non-static inner
 * classes they are created through a Func instance, e.g. new Func().new Void<String>() {...}.
 */
package com.lorrirex.common.core;

/**
 * 有返回值的委托，最多可含四个参数
 *
 */
public class Func {
	public abstract class Void<TResult>{
		public abstract TResult invoke();
	}
	
	public abstract class One<T, TResult>{
		public abstract TResult invoke(T t);
	}
	
	public abstract class Two<T1, T2, TResult>{
		public abstract TResult invoke(T1 t1, T2 t2);
	}
	
	public abstract class Three<T1, T2, T3, TResult>{
		public abstract TResult invoke(T1 t1,T2 t2, T3 t3);
	}
	
	public abstract class Four<T1, T2, T3, T4, TResult>{
		public abstract TResult invoke(T1 t1, T2 t2, T3 t3, T4 t4);
	}
}
