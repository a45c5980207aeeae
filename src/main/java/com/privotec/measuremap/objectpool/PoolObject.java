/*
 * Contract for pooled objects: hooks to initialize and finalize them.
 */
package com.privotec.measuremap.objectpool;

public interface PoolObject {

	public void finalizePoolObject( );
  public void initializePoolObject();

}
