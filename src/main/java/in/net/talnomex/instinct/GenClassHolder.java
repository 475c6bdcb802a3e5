/*
 * Pairs a loaded class with its javassist CtClass counterpart, exposed through plain getters.
 */
package in.net.talnomex.instinct;

import javassist.CtClass;

/**
 * 
 * Class level details about the enhanced bytecode.
 * 
 *
 */
public class GenClassHolder {

	Class clazz;
	CtClass genClass;

	public GenClassHolder(Class clazz, CtClass genClass) {
		this.clazz = clazz;
		this.genClass = genClass;
	}

	public Class getClazz() {
		return clazz;
	}

	public CtClass getGenClass() {
		return genClass;
	}

	@Override
	public String toString() {
		return "GenClassHolder [clazz=" + clazz + ", genClass=" + genClass + "]";
	}








}
