/*
 * Creates the new PoolObject instances that a pool hands out.
 */
package com.privotec.measuremap.objectpool;

public interface PoolObjectFactory {

  public PoolObject createPoolObject();

}
