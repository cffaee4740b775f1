package org.eltano.type;

/**
 *  An InstanceFactory is an abstraction of a "constructor" ---
 *  something that can be used to construct new things,
 *  to get instances of a class T.
 *
 */
public interface InstanceFactory<T> {
	/**
	 Return a new instance of <code>T</code>
	
	 <code>@return</code>	a new  <code>T</code>
	 */
	public T newInstance();
}
