/*
 * Plain child loader delegating to its parent, giving each generated class its own defining
 * loader.
 */
package kd.swc.hscs.business.formula;

class MyClassLoader extends ClassLoader {
	public MyClassLoader(ClassLoader parent) {
		super(parent);
	}
}
