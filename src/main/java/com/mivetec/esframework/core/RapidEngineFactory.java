/*
 * Static entry point that returns the engine RapidPassiveEngineCreator.CreatePassiveEngine builds,
 * typed as IRapidPassiveEngine.
 */
package com.mivetec.esframework.core;

import com.mivetec.esframework.core.Basic.RapidPassiveEngineCreator;

/**
 *  ESF被动引擎工厂。
 */
public class RapidEngineFactory {
	/**
	 * 创建一个被动引擎
	 */
	public static IRapidPassiveEngine CreatePassiveEngine() {
		return RapidPassiveEngineCreator.CreatePassiveEngine();
	}
}
